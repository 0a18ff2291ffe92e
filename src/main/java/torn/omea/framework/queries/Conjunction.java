/*
 * Query that combines two sub-queries with logical AND, delegating each of the four fits variants
 * to the same variant on both operands. Evaluation short-circuits: b is consulted only after a
 * returns true, so b's lookups and exceptions are skipped whenever a rejects the object.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

/**
 * The result of this query is <i>true</i>, if all sub-queries give <i>true</i>
 * result.
 */
public class Conjunction
    implements Query, Serializable
{
  static final long serialVersionUID = 1963420492505612812L;

  /**
   * Operand order affects cost and which exception surfaces, but not the boolean result when both
   * complete.
   */
  private final Query a, b;

  public Query getA() { return a; }
  public Query getB() { return b; }

  /**
   * @param a - first query
   * @param b - second query
   */
  public Conjunction(final Query a,
                     final Query b)
  {
    this.a = a;
    this.b = b;
  }

  public OmeaPool getPool()
  {
    // Takes a's pool and falls back to b's only when a reports null. For example, a FixedQuery
    // built with a null pool defers to b.
    final OmeaPool a_pool = a.getPool();
    return a_pool!=null ? a_pool : b.getPool();
  }

  /**
   * The object will fit this query if all sub-queries give <i>true</i> results.
   */
  public boolean fits(final OmeaContext context,
	                    final OmeaObjectId id)
    throws OmeaException
  {
    return a.fits(context, id) && b.fits(context, id);
  }

  public boolean fitsCached(final OmeaContext      context,
       		                  final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    return a.fitsCached(context, id) && b.fitsCached(context, id);
  }

  public boolean fits(final OmeaContext      context,
		                  final OmeaObjectId id,
                      final AccessionTracer     tracer)
    throws OmeaException
  {
    return a.fits(context, id, tracer) && b.fits(context, id, tracer);
  }

  public boolean fitsCached(final OmeaContext      context,
		                        final OmeaObjectId id,
  		                      final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    // The tracer is handed to b only when a has matched.
    return a.fitsCached(context, id, tracer) && b.fitsCached(context, id, tracer);
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }
}
