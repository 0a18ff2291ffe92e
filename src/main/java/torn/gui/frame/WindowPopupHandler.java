package torn.gui.frame;

import java.awt.Window;

/**
 * Prepares a window taken from a pool before it is popped up.
 *
 * @see torn.gui.frame.WindowPopupManager#poolWindows
 */
public interface WindowPopupHandler
{
  void prepareWindow(Window window);
}
