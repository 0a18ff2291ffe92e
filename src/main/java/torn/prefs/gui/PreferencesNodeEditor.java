package torn.prefs.gui;

import java.awt.Component;

import torn.prefs.Preferences;
import torn.util.VetoException;

//
// A component that can be used to edit preferences branches that conform
// to a certain description.
// 

public interface PreferencesNodeEditor {
	
   /**
	* @return The user interface component that can be used to
	* visually represent this editor.
	*/
	
	Component getPane();
	 
	 /**
	 * Informs the editor that it should associate itself
	 * with the given preferences. The editor can still hold any
	 * reference to the given preferences after <CODE>stopEditing</CODE>,
	 * but it should not modify its contents. <CODE>preferences</CODE>
	 * must be compatible with the edited node type.
	 */
	 
	void startEditing(Preferences preferences);
    
    /**
     * Informs the editor that it should cut its link with
     * the previously edited preferences node.
     * @throws VetoException If the method has not committed
     * its changes to the related preferences for some reason
     * and it is best to remain in the editing mode right now.
     */

	void stopEditing() throws VetoException;
   
    /**
    * Informs the editor that it should place itself in the 
    * pristine state. Call to this method comes down to discarding
    * all data entered into the user interface components
    * by the user so far and reloading everything from 
    * the related <CODE>Preferences</CODE>.
    */
       
	void cancelEditing();
}
