/*
 * Callback interface receiving HierarchyChangeEvent notifications through preferenceChange.
 */
package torn.prefs;

import java.util.EventListener;

public interface HierarchyChangeListener extends EventListener {
 
    public void preferenceChange(HierarchyChangeEvent e);
 
}
