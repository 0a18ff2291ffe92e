/*
 * Builds query trees through static factory methods, each of which wraps its arguments in a query
 * node object without evaluating anything. Composite nodes (and, or, not, access) take other
 * queries, so callers nest calls to combine conditions. Overloads that take a string path first
 * turn it into a Reference with OmeaFunctions.path against a pool, then delegate to the Reference
 * form. The date comparisons wrap the date as a fixed function before building the node.
 */
package torn.omea.framework.queries;

import java.util.Collection;
import java.util.Date;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;

public class Queries {

    public static Query and(Query first, Query second) {
        return new Conjunction(first, second);
    }

    public static Query or(Query first, Query second) {
        return new Alternative(first, second);
    }

    public static Query not(Query query) {
        return new Negative(query);
    }

    /**
     * all and none build the same node class and differ only in the boolean passed with the pool.
     */
    public static Query all(OmeaPool pool) {
        return new FixedQuery(pool, true);
    }

    public static Query none(OmeaPool pool) {
        return new FixedQuery(pool, false);
    }

    public static Query isAccessed(Query query, Reference path) {
        return new ExistsQuery(query, path);
    }

    /**
     * The pool comes from the given query, so a null query throws NullPointerException here before
     * any node is built.
     */
    public static Query isAccessed(Query query, String path) {
        return isAccessed(query, OmeaFunctions.path(query.getPool(), path));
    }

    public static Query access(Reference path, Query query) {
        return new RemoteQuery(path, query);
    }

    public static Query access(OmeaPool pool, String path, Query query) {
        return access(OmeaFunctions.path(pool, path), query);
    }

    public static Query accessNull(Reference path) {
        return new NullReference(path);
    }

    public static Query accessNull(OmeaPool pool, String path) {
        return accessNull(OmeaFunctions.path(pool, path));
    }

    public static Query is(OmeaObjectId id) {
        return new ObjectIdentity(id);
    }

    public static Query oneOf(Collection ids) {
        return new ObjectIdentities(ids);
    }

    public static Query branches(Reference left, Reference right) {
        return new IdentityBranching(left, right);
    }

    public static Query branches(OmeaPool pool, String left, String right) {
        return branches(OmeaFunctions.path(pool, left), OmeaFunctions.path(pool, right));
    }

    /**
     * Shorthand for access(path, is(id)): a RemoteQuery wrapping an ObjectIdentity for the single
     * id.
     */
    public static Query refAccess(Reference path, OmeaObjectId id) {
        return access(path, is(id));
    }

    public static Query refAccess(OmeaPool pool, String path, OmeaObjectId id) {
        return access(OmeaFunctions.path(pool, path), is(id));
    }

    /**
     * Follows the refAccess pattern, but the inner node is built by oneOf over a collection of
     * ids.
     */
    public static Query refAccessOneOf(Reference path, Collection ids) {
        return access(path, oneOf(ids));
    }

    public static Query refAccessOneOf(OmeaPool pool, String path, Collection ids) {
        return access(pool, path, oneOf(ids));
    }

    public static Query isEqual(Attribute left, OmeaFunctionModel right) {
        return new IsEqual(left, right);
    }

    /**
     * The boolean passed to AfterDate and BeforeDate is false here and in isBefore, and true in
     * the OrEqual variants, so each node class serves both the strict and the inclusive
     * comparison.
     */
    public static Query isAfter(Attribute left, Date date) {
        return new AfterDate(left, OmeaFunctions.fixed(date), false);
    }

    public static Query isAfterOrEqual(Attribute left, Date date) {
        return new AfterDate(left, OmeaFunctions.fixed(date), true);
    }

    public static Query isBefore(Attribute left, Date date) {
        return new BeforeDate(left, OmeaFunctions.fixed(date), false);
    }

    public static Query isBeforeOrEqual(Attribute left, Date date) {
        return new BeforeDate(left, OmeaFunctions.fixed(date), true);
    }

    public static Query isNull(OmeaFunctionModel exp) {
        return new IsNull(exp);
    }

    public static Query isNotNull(OmeaFunctionModel exp) {
        return new IsNotNull(exp);
    }

    /**
     * The pattern and case flag are handed to IsLike unchanged, and IsLike decides how the pattern
     * is matched.
     */
    public static Query isLike(OmeaFunctionModel exp, String pattern, boolean caseSensitive) {
        return new IsLike(exp, pattern, caseSensitive);
    }

}
