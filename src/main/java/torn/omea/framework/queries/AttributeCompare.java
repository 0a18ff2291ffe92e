/*
 * Base for queries that compare an attribute of an object with a second expression evaluated on
 * the same object. Each of the four fits variants fetches the left value and then the right value
 * for one id, and passes both to the subclass's fitsGeneric, which alone decides the match. The
 * cached variants treat a nonexistent object as a non-match, while the uncached ones let every
 * OmeaException escape.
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
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

public abstract class AttributeCompare
    implements Query, Serializable
{
  private final Attribute       left;
  private final OmeaFunctionModel right;

  protected AttributeCompare(final Attribute    left,
			                       final OmeaFunctionModel right)
  {
    this.left  = left;
    this.right = right;
  }

  public Attribute       getLeft()  { return left; }
  public OmeaFunctionModel getRight() { return right; }

  public OmeaPool getPool()
  {
    // The left side's pool wins, and the right side's pool is used only when the left reports
    // null.
    final OmeaPool a_pool = left.getPool();
    return a_pool!=null ? a_pool : right.getPool();
  }

  /**
   * Receives the left value as a and the right value as b, and either may be null.
   */
  protected abstract boolean fitsGeneric(final Object a,
					                               final Object b);

  public boolean fitsCached(final OmeaContext      context,
			                      final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    final Object a;
    final Object b;

    // If the left lookup throws, the right side is never read. A nonexistent object then gives
    // false rather than an exception, though OmeaObjectUnavailableException still propagates.
    try
    {
      a = left.getCachedResult(context, id);
      b = right.getCachedResult(context, id);
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }

    return fitsGeneric(a, b);
  }

  public boolean fits(final OmeaContext context,
 		                  final OmeaObjectId id)
    throws OmeaException
  {
    final Object a = left.getResult(context, id);
    final Object b = right.getResult(context, id);
    return fitsGeneric(a, b);
  }

  public boolean fitsCached(final OmeaContext      context,
			                      final OmeaObjectId id,
			                      final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    final Object a;
    final Object b;

    try
    {
      a = left.getCachedResult(context, id, tracer);
      b = right.getCachedResult(context, id, tracer);
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }

    return fitsGeneric(a, b);
  }

  public boolean fits(final OmeaContext context,
		                  final OmeaObjectId id,
		                  final AccessionTracer tracer)
    throws OmeaException
  {
    // Same flow as the two-argument fits, with the tracer passed to both lookups.
    final Object a = left.getResult(context, id, tracer);
    final Object b = right.getResult(context, id, tracer);
    return fitsGeneric(a, b);
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }

  private static final long serialVersionUID = -8134682988904284634L;
}
