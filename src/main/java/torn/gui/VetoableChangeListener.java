/*
 * Listener for state changes that can reject a change by throwing VetoException.
 */
package torn.gui;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

import torn.util.VetoException;

public interface VetoableChangeListener extends EventListener {
  void stateChanged(ChangeEvent e) throws VetoException;
}
