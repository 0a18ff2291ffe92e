/*
 * A constant id function that ignores both the argument and the context and returns the id it was
 * built with. Expressions such as Attribute and Reference can therefore read slots of one fixed
 * object. It reads nothing, reports nothing to a tracer, and is read-only.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class FixedOmeaId implements OmeaIdFunction, Serializable {

  static final long serialVersionUID = -8995009030643648299L;

  private final OmeaObjectId id;

  public OmeaObjectId getId() {
    return id;
  }

  public FixedOmeaId(OmeaObjectId id) {
    this.id = id;
  }

  /**
   * Lets Attribute or Reference resolve slot names against the fixed id's own pool.
   */
  public OmeaPool getResultPool() {
    return id.getPool();
  }

  public Class getResultClass() {
    return OmeaObjectId.class;
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId objectId) throws OmeaObjectUnavailableException {
    return id;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
    return this.id;
  }

  /**
   * The tracer is ignored because no object is loaded here.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId objectId, AccessionTracer handler) throws OmeaObjectUnavailableException {
    return id;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaException {
    return this.id;
  }

  public boolean canBeUpdated() {
    return false;
  }

  public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  /**
   * Null means "no argument" under OmeaFunctionModel, since the result never depends on the
   * argument id.
   */
  public OmeaPool getPool() {
    return null;
  }

  public String toString() {    
    return id.toString();
  }
}
