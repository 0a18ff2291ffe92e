package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

/**
 * This exception is thrown if a cached result is requested, but the requested object is not in the cache
 */
public class OmeaObjectUnavailableException extends Exception {

  static final long serialVersionUID = -1645104766677201312L;

  private final OmeaObjectId object;

  public OmeaObjectId getObjectId() {
    return object;
  }

  public OmeaObjectUnavailableException(OmeaObjectId object) {
    this.object = object;
  }
}
