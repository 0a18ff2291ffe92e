package torn.gui.frame;

import java.awt.Window;

/**
 * This interface is typically returned by methods in WindowPopupManager.
 *
 * @see torn.gui.frame.WindowPopupManager
 */
public interface WindowPopupProxy 
{
  /**
   * Returns a window, creating it through the proxy's factory when needed.
   */ 
  Window getWindow();
  
  /**
   * Gets a window through getWindow() and shows it.
   */ 
  Window popupWindow();
}
