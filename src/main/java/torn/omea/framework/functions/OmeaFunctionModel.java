package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public interface OmeaFunctionModel {
  /**
   * @return pool of arguments of this function, null of no argument
   */
  OmeaPool getPool();

  Class getResultClass();

  /**
   * Performs the function and returns the result if all supplied objects being available in the cache.
   * It is the {@link OmeaContext#getCached or getCached} method that should be used to obtain the actual object.
   * @param context - context containing cached objects
   * @param id - argument of the function
   * @return result of the function
   */
  Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

  Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException;

  Object getCachedResult(OmeaContext context, OmeaObjectId objectId, AccessionTracer tracer) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

  Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException;

  boolean canBeUpdated();

  //
  // id - объект для которого производится апдейт.
  // Очевидно, что реально апдейт производится не для id, а для
  // функции на id-объекте
  //
  void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException;
}
