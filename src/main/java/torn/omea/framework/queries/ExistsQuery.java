/*
 * Query that holds for an object when some object matching a source query is linked to it through
 * a reference path. The two-argument fits builds a conjunction of the source query with a
 * reference-access query for the path and the given id. It then asks the context to select
 * matching objects.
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
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

public class ExistsQuery
    implements Query, Serializable
{
  static final long serialVersionUID = 1647823423956422028L;

  /**
   * source selects candidates, and path, paired with the tested id in Queries.refAccess, restricts
   * them.
   */
  private final Query     source;
  private final Reference path;

  public Query getExistsQuery() { return source; }
  public Reference getPath() { return path; }

  public ExistsQuery(final Query     source,
                     final Reference path)
  {
    this.source = source;
    this.path   = path;
  }

  public OmeaPool getPool()
  {
    // The pool is taken from the path's result pool, not from source.
    return path.getResultPool();
  }

  /**
   * The object fits this query if the context selects at least one object
   * matching both the source query and the path access to the given object.
   */
  public boolean fits(final OmeaContext context,
                      final OmeaObjectId id)
    throws OmeaException
  {
    // A fresh combined query is built and selected on every call. Only hasNext on the result is
    // checked, so one match is enough and no match gives false.
    return context.select(Queries.and(source, Queries.refAccess(path, id))).hasNext();
  }

  public boolean fitsCached(final OmeaContext context,
			                      final OmeaObjectId id)
    throws OmeaObjectUnavailableException
  {
    return false;
  }

  public boolean fits(final OmeaContext context,
		                  final OmeaObjectId id,
		                  final AccessionTracer tracer)
    throws OmeaException
  {
    throw new OmeaException("Following operation is not supported");
  }

  public boolean fitsCached(final OmeaContext      context,
			                      final OmeaObjectId id,
			                      final AccessionTracer     tracer)
    throws OmeaObjectUnavailableException
  {
    return false;
  }

  public String toString()
  {
    return QueryUtils.generateToString(this);
  }
}
