package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;

/**
 * This class is used to track updating relations of the model. You may supply this tracer with models to get notifications
 * if some objects are accessed during the model query performing
 */
public interface AccessionTracer {
  /**
   * Called when an object is accessed while the function result is computed.
   * @param id id of the accessed object
   */
  void objectAccessed(OmeaObjectId id);
}
