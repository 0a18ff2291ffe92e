/*
 * Declares a readable and replaceable selected item, with registration of change listeners.
 */
package torn.gui;

import javax.swing.event.ChangeListener;

public interface ItemSelectionModel
{
    public Object getSelectedItem();
    
    public void setSelectedItem(Object item);
    
    public void addChangeListener(ChangeListener l);
    
    public void removeChangeListener(ChangeListener l);
}
