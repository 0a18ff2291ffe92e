/*
 * The identity id function, which returns the argument id unchanged and is the starting point of
 * every chain of Attribute, Reference and key expressions. The one pool it holds serves as both
 * its argument pool and its result pool.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.utils.QueryUtils;

public class OmeaId implements OmeaIdFunction, Serializable {

  static final long serialVersionUID = -6899169986174031547L;

  private final OmeaPool pool;

  public OmeaId(OmeaPool pool) {
    this.pool = pool;
  }

  public OmeaPool getPool() {
    return pool;
  }

  public Class getResultClass() {
    return OmeaObjectId.class;
  }

  /**
   * No cache lookup happens, so this never throws despite its signature.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId objectId) throws OmeaObjectUnavailableException {
    return objectId;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
    return id;
  }

  /**
   * The tracer is not called; the object that comes next in the chain reports the id when it reads
   * it.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId objectId, AccessionTracer handler) throws OmeaObjectUnavailableException {
    return objectId;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaException {
    return id;
  }

  /**
   * Read-only; updateResult below always throws.
   */
  public boolean canBeUpdated() {
    return false;
  }

  public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  public OmeaPool getResultPool() {
    return pool;
  }

  /**
   * The other expressions test for OmeaId and omit this "self", printing only their slot.
   */
  public String toString() {
    return "self";
  }
}
