/*
 * Node editor that binds named controls to entries. Each registered control writes its value into
 * the active preferences node on every change, and startEditing or cancelEditing pushes the node's
 * current values back into all controls.
 */
package torn.prefs.gui;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.AbstractControl;
import torn.prefs.Preferences;
import torn.util.VetoException;

/**
 * <CODE>PreferencesNodeEditor</CODE> realized as a group of <CODE>Control</CODE>s
 * bound to particular <CODE>Entry</CODE>s. The controls are registered by
 * subclasses through {@link #addControl}.
 */

public abstract class AbstractPreferencesNodeEditor implements PreferencesNodeEditor {

	/**
	 * Flat list of alternating pairs: a name at an even index and its control at the following odd
	 * index.
	 */
	private final ArrayList controlsNames = new ArrayList();
    private Preferences activePreferences;
    
    protected void addControl(final String name, final AbstractControl control) {
    	if ((name == null) || (control == null)) throw new IllegalArgumentException();
    	
    	controlsNames.add(name);
    	controlsNames.add(control);
                
		control.addChangeListener(
			new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (activePreferences != null) activePreferences.put(name, control.getValue());
                }
			}
		);
    }
    
    private void loadDataFromPreferences() {
		Preferences sourcePreferences = activePreferences;
		
		if (sourcePreferences != null) {
			// Cleared while the controls are filled so the change listeners fired by setValue do
			// not write the loaded values back into the node; restored afterwards.
			activePreferences = null;
			int n = controlsNames.size();
			for (int i = 0; i < n; i += 2) {
				String name = (String)controlsNames.get(i);
				AbstractControl control = (AbstractControl)controlsNames.get(i + 1);
				control.setValue(sourcePreferences.get(name));
			}
			activePreferences = sourcePreferences;
		}
    }
    
    public void cancelEditing() {
    	loadDataFromPreferences();
    }

    public void startEditing(Preferences preferences) {
    	this.activePreferences = preferences;
    	loadDataFromPreferences();
    }

    public void stopEditing() throws VetoException {
    	// Detaches the node without any validation, so this implementation never vetoes.
    	this.activePreferences = null;
    }
}
