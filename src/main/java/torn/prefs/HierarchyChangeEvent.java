/*
 * Event describing a change in a preferences hierarchy. Besides the source preferences, it carries
 * the node that changed and a key.
 */
package torn.prefs;

import java.util.EventObject;

import torn.util.EventDispatcher;

public class HierarchyChangeEvent extends EventObject {

    public HierarchyChangeEvent(Preferences source, Preferences node, String key) {
        super(source);
        this.node = node;
        this.key = key;
    }

    public Preferences getNode() {
        return node;
    }

    public String getKey() {
        return key;
    }

    /// ----  Implementation  ----------------------------------------------------------

    private final Preferences node;
    private final String key;

    /**
     * Casts the listener and the event to the hierarchy types and calls preferenceChange; any
     * other listener type fails with ClassCastException.
     */
    public static final EventDispatcher DISPATCHER = new EventDispatcher() {
        public void dispatchEvent(Object listener, EventObject e) {
            HierarchyChangeListener target = (HierarchyChangeListener)listener;
            target.preferenceChange((HierarchyChangeEvent)e);
        }
    };

}
