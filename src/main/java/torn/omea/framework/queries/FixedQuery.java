/*
 * Constant query that gives the same result, fixed at construction, for every object, ignoring
 * context, id and tracer in all four fits variants. It serves where a Query is required but the
 * outcome is already known.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

/**
 * Always returns the fixed result given at construction.
 */
public class FixedQuery implements Query, Serializable
{
  static final long serialVersionUID = -168130095367213690L;

  /**
   * The pool is returned as given and may be null. In that case a Conjunction with this query as
   * its first operand falls back to its second operand's pool.
   */
  private final OmeaPool pool;
  private final boolean result;

  public FixedQuery(final OmeaPool pool, final boolean result)
  {
    this.pool = pool;
    this.result = result;
  }

  public boolean getResult() { return result; }

  public OmeaPool getPool()
  {
    return pool;
  }

  public boolean fits(final OmeaContext context,
                      final OmeaObjectId id)
  {
    return result;
  }

  /**
   * No lookup happens here, so these methods never throw, despite the
   * OmeaObjectUnavailableException declared on the cached forms.
   */
  public boolean fitsCached(final OmeaContext context,
       		                  final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    return result;
  }

  public boolean fits(final OmeaContext context,
		                  final OmeaObjectId id,
                      final AccessionTracer tracer)
  {
    return result;
  }

  public boolean fitsCached(final OmeaContext      context,
		                        final OmeaObjectId id,
		                        final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    return result;
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }
}
