/*
 * Callback interface receiving PreferenceChangeEvent notifications through preferenceChange.
 */
package torn.prefs;

import java.util.EventListener;

public interface PreferenceChangeListener extends EventListener {
 
    public void preferenceChange(PreferenceChangeEvent e);
 
}
