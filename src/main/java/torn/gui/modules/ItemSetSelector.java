/*
 * Exposes an array-based multiple selection with membership and emptiness checks, its pane, and
 * change listeners for the selection.
 */
package torn.gui.modules;

import java.awt.Component;

import javax.swing.event.ChangeListener;

/**
 * Selects (many) items from a set of items.
 */
public interface ItemSetSelector {
  public Object[] getSelectedItems();

  public void setSelectedItems(Object[] items);

  public boolean isSelectionEmpty();

  public boolean isItemSelected(Object item);

  public void addSelectionListener(ChangeListener l);

  public void removeSelectionListener(ChangeListener l);

  public Component getPane();
}
