/*
 * Turns hierarchy events into Swing ChangeListener calls. A burst of events becomes a single
 * stateChanged call, run later on the Swing event thread.
 */
package torn.prefs;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LazyHierarchyChangeListener implements HierarchyChangeListener, Runnable {

    public LazyHierarchyChangeListener() {
    }

    public LazyHierarchyChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public ChangeListener getChangeListener() {
        return listener;
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void preferenceChange(HierarchyChangeEvent e) {
        // The unlocked check avoids taking the lock while a call is already queued. The check
        // inside the lock stops two threads from both queueing a call.
        if (!pending) {
            synchronized(this) {
                if (!pending) {
                    pending = true;
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }

    /**
     * Clears pending only after the listener returns, so events arriving during the call queue
     * nothing further. The event source is this adapter, not the preferences.
     */
    public synchronized void run() {
        if (listener != null)
            listener.stateChanged(new ChangeEvent(this));
        pending = false;
    }

    /// ----  Implementation  ----------------------------------------------------------

    private boolean pending = false;
    protected ChangeListener listener;

}
