package torn.omea.gui.selectors;

import torn.omea.framework.core.OmeaObjectId;

/**
 * Interfejs sprawdzający czy istnieje możliwość zaznaczenia danego obiektu.
 */
public interface SelectionAcceptanceInterface {
  /**
   * Sprawdza czy obiekt może być zaznaczony.
   * @param object Obiekt, który można sprawdzić.
   * @return true, jeśli można go zaznaczyć.
   */
  boolean canSelect( OmeaObjectId object );
}
