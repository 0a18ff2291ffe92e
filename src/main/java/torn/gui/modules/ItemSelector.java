/*
 * Exposes one selected item and its pane, with two kinds of listener: vetoable ones that can
 * refuse a change and plain change listeners.
 */
package torn.gui.modules;

import java.awt.Component;

import javax.swing.event.ChangeListener;

import torn.gui.VetoableChangeListener;

/**
 * Selects or deselects single items of a set.
 */
public interface ItemSelector {
  public Object getSelectedItem();

  public void setSelectedItem(Object item);

  public void addVetoableItemListener(VetoableChangeListener l);

  public void removeVetoableItemListener(VetoableChangeListener l);

  public void addItemListener(ChangeListener l);

  public void removeItemListener(ChangeListener l);

  public Component getPane();
}
