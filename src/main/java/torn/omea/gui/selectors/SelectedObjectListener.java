package torn.omea.gui.selectors;

import java.util.EventListener;

public interface SelectedObjectListener<O> extends EventListener {
  /**
   * @param previous poprzednio zaznaczony obiekt (może być null)
   * @param next      aktualnie zaznaczony obiekt (może być null)
   */
  void selectedObjectChanged( O previous, O next );
}
