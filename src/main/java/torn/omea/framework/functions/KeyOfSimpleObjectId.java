/*
 * Returns the key held inside the id that a source id expression yields. The source's pool must be
 * a SimplePool whose ids are SimplePool.Id. Each variant evaluates the source and passes a null id
 * straight through. Otherwise it casts the id and returns getKey. No object is loaded from the
 * context, but the tracer variants still report the id.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.utils.QueryUtils;

public class KeyOfSimpleObjectId implements OmeaFunctionModel, Serializable {

  static final long serialVersionUID = 9161889500894031407L;

  private final OmeaIdFunction exp;

  public KeyOfSimpleObjectId(OmeaIdFunction exp) {
    this.exp = exp;
  }

  /**
   * The cast requires the source's result pool to be a SimplePool; any other pool type throws
   * ClassCastException.
   */
  public Class getResultClass() {
    return ((SimplePool)exp.getResultPool()).getKeyClass();
  }

  /**
   * Only the source can throw here, because the key is read straight from the id without a cache
   * lookup.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
    id = (OmeaObjectId) exp.getCachedResult(context, id);
    if(id == null) {
      return null;
    }
    return ((SimplePool.Id)id).getKey();
  }

  public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
    id = (OmeaObjectId) exp.getResult(context, id);
    if(id == null) {
      return null;
    }
    return ((SimplePool.Id)id).getKey();
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
    id = (OmeaObjectId) exp.getCachedResult(context, id, handler);
    if(id == null) {
      return null;
    }
    // Recorded so the tracer sees that the result depends on this id, even though no object was
    // fetched.
    handler.objectAccessed(id);
    return ((SimplePool.Id)id).getKey();
  }

  public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
    id = (OmeaObjectId) exp.getResult(context, id, tracer);
    if(id == null) {
      return null;
    }
    tracer.objectAccessed(id);    
    return ((SimplePool.Id)id).getKey();
  }

  public boolean canBeUpdated() {
    return false;
  }

  public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  /**
   * The argument pool is the source's, because the source is evaluated on the same argument id.
   */
  public OmeaPool getPool() {
    return exp.getPool();
  }

  /**
   * With a plain OmeaId source this prints "key"; otherwise it prints, for example, "owner.key".
   */
  public String toString() {
    return exp instanceof OmeaId ? "key" : exp.toString() + ".key";
  }
}
