/*
 * A constant function that returns the stored value for any context and argument, whether or not a
 * cache or tracer is used. It has no argument pool and cannot be updated.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

public class FixedValue implements OmeaFunctionModel, Serializable {

  static final long serialVersionUID = 207373228856242876L;

  private final Object value;

  public Object getValue() {
    return value;
  }

  public FixedValue(Object value) {
    this.value = value;
  }

  public String toString() {
    return value.toString();
  }

  /**
   * This is the runtime class of the stored value, so a stored Integer 5 gives Integer.class.
   */
  public Class getResultClass() {
    return value.getClass();
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId objectId) {
    return value;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
    return value;
  }

  /**
   * The tracer is ignored because no object is read.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId objectId, AccessionTracer handler) {
    return value;
  }

  public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaException {
    return value;
  }

  public boolean canBeUpdated() {
    return false;
  }

  /**
   * This always throws; canBeUpdated returns false so callers can check before trying.
   */
  public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  public OmeaPool getPool() {
    return null;
  }
}
