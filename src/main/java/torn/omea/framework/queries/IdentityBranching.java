/*
 * Query that holds when two references, each evaluated on the same object, yield equal results.
 * All four fits variants read l first and r second, then compare with null-safe equals, so two
 * nulls match and a single null does not. The cached variants turn a nonexistent object into
 * false, while the uncached ones let OmeaException propagate.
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
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

public class IdentityBranching
    implements Query, Serializable
{
  static final long serialVersionUID = -9134675772942802142L;

  private final Reference l, r;

  public Reference getLeft()  { return l; }
  public Reference getRight() { return r; }

  public IdentityBranching(final Reference l,
                           final Reference r)
  {
    this.l = l;
    this.r = r;
  }

  public OmeaPool getPool()
  {
    // The pool comes from l, falling back to r only when l reports null.
    final OmeaPool a_pool = l.getPool();
    return a_pool!=null ? a_pool : r.getPool();
  }

  /**
   * The object will fit this query if both references give equal results.
   */
  public boolean fitsCached(final OmeaContext      context,
       		                  final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    Object a = null;
    Object b = null;

    // If l reports the object missing, r is never read and the result is false.
    // OmeaObjectUnavailableException is not caught here.
    try
    {
      a = l.getCachedResult(context, id);
      b = r.getCachedResult(context, id);
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }

    // Equality uses a's equals, so the result rests on l's value type. For example, a null and b
    // null gives true, while a null and b non-null gives false.
    return a != null ? a.equals(b) : b == null;
  }

  public boolean fits(final OmeaContext      context,
		                  final OmeaObjectId id)
    throws OmeaException
  {
    final Object a = l.getResult(context, id);
    final Object b = r.getResult(context, id);
    return a != null ? a.equals(b) : b == null;
  }

  public boolean fitsCached(final OmeaContext      context,
		                        final OmeaObjectId id,
                            final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    Object a = null;
    Object b = null;

    try
    {
      a = l.getCachedResult(context, id, tracer);
      b = r.getCachedResult(context, id, tracer);
    }
      catch ( OmeaObjectDoesNotExistException ex )
      { return false; }

    return a != null ? a.equals(b) : b == null;
  }

  public boolean fits(final OmeaContext      context,
		                  final OmeaObjectId id,
		                  final AccessionTracer     tracer)
    throws OmeaException
  {
    // Same comparison as the two-argument fits, with the tracer passed to both reads.
    final Object a = l.getResult(context, id, tracer);
    final Object b = r.getResult(context, id, tracer);
    return a != null ? a.equals(b) : b == null;
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }
}
