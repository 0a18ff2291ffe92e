/*
 * Query that holds when an expression evaluated on the object yields null. The uncached fits
 * variants propagate any OmeaException. The cached ones map a nonexistent object to false, so a
 * missing object is never reported as having a null value.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

public class IsNull
    implements Query, Serializable
{
  static final long serialVersionUID = 8240255938520428643L;

  private final OmeaFunctionModel exp;

  public OmeaFunctionModel getExpression() { return exp; }

  public IsNull( final OmeaFunctionModel exp )
  {
  	this.exp = exp;
  }

  public OmeaPool getPool()
  {
    return exp.getPool();
  }

  public boolean fits(final OmeaContext context,
		                  final OmeaObjectId id)
    throws OmeaException
  {
    // Any non-null value, whatever its type, gives false.
    final Object a = exp.getResult(context, id);
    return a == null;
  }

  public boolean fitsCached(final OmeaContext      context,
			                      final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    // OmeaObjectDoesNotExistException is caught and yields false rather than true, while
    // OmeaObjectUnavailableException still reaches the caller.
    try
    {
      final Object a = exp.getCachedResult(context, id);
      return a == null;
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }
  }

  public boolean fits(final OmeaContext      context,
		                  final OmeaObjectId id,
		                  final AccessionTracer tracer)
    throws OmeaException
  {
    // Same test as the two-argument fits, with the tracer passed into the evaluation.
    final Object a = exp.getResult(context, id, tracer);
    return a == null;
  }

  public boolean fitsCached(final OmeaContext      context,
 			                      final OmeaObjectId id,
                            final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    try
    {
      // Same as the two-argument cached form, handing the tracer to the cached lookup.
      final Object a = exp.getCachedResult(context, id, tracer);
      return a == null;
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }
}
