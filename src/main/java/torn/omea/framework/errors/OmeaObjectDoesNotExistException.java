/*
 * Exception that keeps the OmeaObjectId it concerns next to its message, so callers can read it
 * back through getId.
 */
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaObjectDoesNotExistException extends OmeaException {

  static final long serialVersionUID = 4934699504281636990L;

  private final OmeaObjectId id;

  public OmeaObjectId getId() {
    return id;
  }

  public OmeaObjectDoesNotExistException(String message, OmeaObjectId id) {
    super(message);
    this.id = id;
  }
}
