/*
 * Event for a change of one keyed value. The affected Preferences node itself serves as the event
 * source.
 */
package torn.prefs;

import java.util.EventObject;

import torn.util.EventDispatcher;

public class PreferenceChangeEvent extends EventObject {

    public PreferenceChangeEvent(Preferences node, String key) {
        super(node);
        this.key = key;
    }

    public Preferences getNode() {
        // The node is not stored separately; it is the event source cast back.
        return (Preferences)getSource();
    }

    public String getKey() {
        return key;
    }

    /// ----  Implementation  ----------------------------------------------------------

    private final String key;

    /**
     * Casts the listener and the event, then calls preferenceChange; other listener types fail
     * with ClassCastException.
     */
    public static final EventDispatcher DISPATCHER = new EventDispatcher() {
        public void dispatchEvent(Object listener, EventObject e) {
            PreferenceChangeListener target = (PreferenceChangeListener)listener;
            target.preferenceChange((PreferenceChangeEvent)e);
        }
    };

}
