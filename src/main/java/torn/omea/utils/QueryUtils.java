/*
 * Analyses and renders query trees. isAlwaysFalse and isAlwaysTrue recurse into each other through
 * negations to detect constant queries. The private string overloads walk a query, its object ids
 * and function models depth-first into one shared StringBuffer, printing pool names only where
 * asked, which is normally just the outermost node. The generateToString methods are the entry
 * points to that rendering, and parseId turns simple or colon-joined key text back into an id of a
 * given pool, reporting errors as ParseException with a position.
 */
package torn.omea.utils;

import java.text.ParseException;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.Alternative;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Conjunction;
import torn.omea.framework.queries.ExistsQuery;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IdentityBranching;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.IsNotNull;
import torn.omea.framework.queries.IsNull;
import torn.omea.framework.queries.Negative;
import torn.omea.framework.queries.NullReference;
import torn.omea.framework.queries.ObjectIdentities;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.RemoteQuery;
import torn.util.FormatHandlers;

public class QueryUtils {


    /**
     * Determines, if the specified query returns always false. This is detected
     * for fixed queries and their conjunctions, alternatives and negations.
     */
    public static boolean isAlwaysFalse(Query query) {
        // Any query type not handled below returns false, meaning only that a constant result was
        // not proven.
        if (query instanceof FixedQuery) {
            return !((FixedQuery)query).getResult();
        } else if (query instanceof Conjunction) {
            Conjunction conj = (Conjunction)query;
            return isAlwaysFalse(conj.getA()) || isAlwaysFalse(conj.getB());
        } else if (query instanceof Alternative) {
            Alternative alter = (Alternative)query;
            return isAlwaysFalse(alter.getA()) && isAlwaysFalse(alter.getB());
        } else if (query instanceof Negative) {
            // Negation swaps to the other test: the negation of FixedQuery(true) asks isAlwaysTrue
            // of the inner query, which gives true, so the negation is reported as always false.
            return isAlwaysTrue(((Negative)query).getA());
        } else {
            return false; 
        }
    }

    /**
     * Determines, if the specified query returns always true. This is detected
     * for fixed queries and their conjunctions, alternatives and negations.
     */
    public static boolean isAlwaysTrue(Query query) {
        if (query instanceof FixedQuery) {
            return ((FixedQuery)query).getResult();
        } else if (query instanceof Conjunction) {
            Conjunction conj = (Conjunction)query;
            // Mirror of isAlwaysFalse: a conjunction is proven true only if both sides are, an
            // alternative if either side is.
            return isAlwaysTrue(conj.getA()) && isAlwaysTrue(conj.getB());
        } else if (query instanceof Alternative) {
            Alternative alter = (Alternative)query;
            return isAlwaysTrue(alter.getA()) || isAlwaysTrue(alter.getB());
        } else if (query instanceof Negative) {
            return isAlwaysFalse(((Negative)query).getA());
        } else {
            return false;
        }
    }

    /**
     * Function models render as their own toString text, or "null" for null; the includePool flag
     * has no effect here.
     */
    private static StringBuffer string(StringBuffer buffer, OmeaFunctionModel query, boolean includePool) {
        return buffer.append(query);
    }

    /**
     * With includePool the key is wrapped as pool(key), e.g. pool(5), or pool(5:7) for a pair id
     * whose parts print through their own toString; unknown id kinds print ERROR and the class
     * name instead of throwing.
     */
    private static StringBuffer string(StringBuffer buffer, OmeaObjectId id, boolean includePool) {
        if (includePool) {
            buffer.append(id.getPool()).append('(');
        }
        if (id instanceof SimplePool.Id) {
            buffer.append(((SimplePool.Id) id).getKey());
        } else if (id instanceof PairPool.Id) {
            buffer.append(((PairPool.Id) id).getLeft()).
                    append(':').
                    append(((PairPool.Id) id).getRight());
        } else {
            buffer.append("ERROR: " + id.getClass().getName());
        }
        if (includePool) {
            buffer.append(')');
        }
        return buffer;
    }

    /**
     * Only the node the caller marks with includePool gets its pool printed; children are rendered
     * with false, except the inner query of an ExistsQuery, so a top-level conjunction comes out
     * as pool[(A&B)].
     */
    private static StringBuffer string(StringBuffer buffer, Query query, boolean includePool) {
        if (query instanceof ObjectIdentity) {
            return string(buffer, ((ObjectIdentity) query).getId(), includePool);
        } else if (query instanceof ObjectIdentities) {
            ObjectIdentities ids = (ObjectIdentities) query;
            if (includePool) {
                buffer.append(ids.getPool());
            }
            buffer.append('{');
            boolean addComma = false;
            // addComma is false for the first id only, so ids are separated by ", " with none
            // leading, as in {1, 2, 3}.
            for (Iterator iterator = ids.getIds().iterator(); iterator.hasNext();) {
                if (addComma) {
                    buffer.append(", ");
                } else {
                    addComma = true;
                }
                string(buffer, (OmeaObjectId) iterator.next(), false);
            }
            return buffer.append('}');
        } else if (query instanceof FixedQuery) {
            FixedQuery fi = (FixedQuery) query;
            if (includePool) {
                // A constant query prints as its pool's id when true and EMPTY when false at the
                // top level, and as Y or N when nested.
                return buffer.append(fi.getResult() ? query.getPool().getId() : "EMPTY");
            } else {
                return buffer.append(fi.getResult() ? "Y" : "N");
            }
        } else {
            if (includePool) {
                buffer.append(query.getPool()).append('[');
            }
            if (query instanceof Alternative) {
                Alternative x = (Alternative) query;
                string(string(buffer.append('('), x.getA(), false).append('|'), x.getB(), false).append(')');
            } else if (query instanceof Conjunction) {
                Conjunction x = (Conjunction) query;
                string(string(buffer.append('('), x.getA(), false).append('&'), x.getB(), false).append(')');
            } else if (query instanceof IdentityBranching) {
                IdentityBranching x = (IdentityBranching) query;
                string(string(buffer, x.getLeft(), false).append('='), x.getRight(), false);
            } else if (query instanceof Negative) {
                string(buffer.append('!'), ((Negative) query).getA(), false);
            } else if (query instanceof IsLike) {
                IsLike x = (IsLike) query;
                string(buffer, x.getExp(), false).
                        append(" like '").
                        append(x.getTemplate()).append('\'');
            } else if (query instanceof IsNull) {
                IsNull x = (IsNull) query;
                // A null test prints as the expression followed by '!', while IsNotNull below
                // prints just the expression with no marker.
                string(buffer, x.getExpression(), false).append('!');
            } else if (query instanceof IsEqual) {
                IsEqual x = (IsEqual) query;
                string(string(buffer, x.getLeft(), false).append('='), x.getRight(), false);
            } else if (query instanceof BeforeDate) {
                BeforeDate x = (BeforeDate) query;
                string(string(buffer, x.getLeft(), false).append('<'), x.getRight(), false);
            } else if (query instanceof AfterDate) {
                AfterDate x = (AfterDate) query;
                string(string(buffer, x.getLeft(), false).append('>'), x.getRight(), false);
            } else if (query instanceof IsNotNull) {
                IsNotNull x = (IsNotNull) query;
                string(buffer, x.getExpression(), false);
            } else if (query instanceof ExistsQuery) {
                ExistsQuery x = (ExistsQuery) query;
                // The exists subquery is rendered with includePool true, so its pool appears,
                // followed by '.' and the path.
                string(string(buffer, x.getExistsQuery(), true).append('.'), x.getPath(), false);
            } else if (query instanceof RemoteQuery) {
                RemoteQuery x = (RemoteQuery) query;
                string(string(buffer, x.getPath(), false).append('['), x.getRemote(), false).append(']');
            } else if (query instanceof NullReference) {
                NullReference x = (NullReference) query;
                string(buffer, x.getPath(), false).append("[null]");
            } else {
                // Unrecognised query types print ERROR and the class rather than throwing.
                buffer.append("ERROR: ").append(query.getClass());
            }
            if (includePool) {
                buffer.append(']');
            }
        }
        return buffer;
    }

    public static String generateToString(Query query) {
        // Capacity 64 is only an initial size hint; StringBuffer grows for longer renderings.
        StringBuffer buffer = new StringBuffer(64);
        string(buffer, query, true);
        return buffer.toString();
    }

    public static String generateToString(OmeaFunctionModel function) {
        StringBuffer buffer = new StringBuffer(64);
        // Resolves to the OmeaFunctionModel overload, which appends the model's toString.
        string(buffer, function, true);
        return buffer.toString();
    }

    public static String generateToString(OmeaObjectId id) {
        StringBuffer buffer = new StringBuffer(64);
        // Ids are printed as pool(key).
        string(buffer, id, true);
        return buffer.toString();
    }

    public static OmeaObjectId parseId(OmeaPool targetPool, String key) throws ParseException {
        if (targetPool instanceof SimplePool) {
            SimplePool pool = (SimplePool) targetPool;
            // The key text is converted to the pool's key class by the format handler for that
            // class, and an exception it throws passes up unchanged.
            return pool.getObjectId(FormatHandlers.formatHandlerForClass(pool.getKeyClass()).parse(key));
        } else if (targetPool instanceof PairPool) {
            PairPool pool = (PairPool) targetPool;
            int index = key.indexOf(':');
            // Both checks run before the left side is parsed: no colon, or a colon at position 0
            // leaving an empty left key, fail with offset 0.
            if (index == -1) {
                throw new ParseException("Character ':' expected", 0);
            } else if (index == 0) {
                throw new ParseException("Character ':' unexpected", 0);
            }
            // The left text starts at offset 0 of key, so its error offsets already match the
            // whole key.
            OmeaObjectId leftId = parseId(pool.getLeftPool(), key.substring(0, index));
            // A colon in the last position leaves an empty right key; this is checked only after
            // the left side parsed, and the error offset is the key length.
            if (index == key.length() - 1) {
                throw new ParseException("End of expression expected", key.length());
            }
            try {
                return pool.getObjectId(leftId, parseId(pool.getRightPool(), key.substring(index + 1)));
            } catch (ParseException e) {
                // Right-side error offsets are relative to the substring, so they are shifted by
                // the colon's index before being re-thrown; the message is kept.
                throw new ParseException(e.getMessage(), e.getErrorOffset() + index);
            }
        }
        // Pools other than SimplePool and PairPool yield null rather than an error.
        return null;
    }
}
