/*
 * Receives the three kinds of selection change, one method for each event type code.
 */
package torn.gui;

import java.util.EventListener;

public interface MultipleSelectionListener extends EventListener {
	public void itemSelected(MultipleSelectionEvent event);
	public void itemDeselected(MultipleSelectionEvent event);
	public void selectionChanged(MultipleSelectionEvent event);
}
