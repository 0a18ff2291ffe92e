/*
 * A ChangeHandler listens to the whole scratch tree. Any change there marks it modified, and a
 * flush or cancel marks it clean again. The published flag is updated later on the event dispatch
 * thread.
 */
package torn.prefs.gui;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.prefs.HierarchyChangeEvent;
import torn.prefs.HierarchyChangeListener;
import torn.prefs.Preferences;
import torn.util.ListenerList;

//
// Holds a working copy of the preferences; changes made to it are
// copied to the master preferences on flush, or discarded on cancel.
//
// Modification state changes are reported to the change listeners
// from the event dispatch thread.
// 

public class Scratchpad {
	
	private final ChangeHandler globalChangeHandler;
	
	private final Preferences masterPreferences;
	private final Preferences scratchPreferences;

	public Scratchpad(Preferences preferences) {
		if (preferences == null) throw new IllegalArgumentException();
		
		masterPreferences = preferences;
		// The clone is the working copy; the change handler is attached to it, not to the master.
		scratchPreferences = (Preferences)preferences.clone();
		globalChangeHandler = new ChangeHandler(scratchPreferences);		
	}
	
	static final class ChangeHandler implements HierarchyChangeListener, Runnable {
		final ListenerList listeners = new ListenerList(true);
		/**
		 * Published state, read by getModificationState and changed only inside run.
		 */
		private boolean outstandingChanges = false;		
		/**
		 * Requested state, set at once by each change or synchronization.
		 */
		private boolean new_outstandingChanges = false;
		
		ChangeHandler(Preferences preferences) {
			preferences.addHierarchyChangeListener(this);
		}
		
		public void preferenceChange(HierarchyChangeEvent e) {
			lazilyChangeState(true);
		}
		
		public void synchronizeNotify() {
			lazilyChangeState(false);
		}
		
		public void run() { 
			// A queued run whose change was undone before it executed finds both flags equal and
			// fires nothing; for example, an edit followed by a flush before the queue drains
			// produces no event.
			if (outstandingChanges != new_outstandingChanges) { 
				outstandingChanges = new_outstandingChanges;
				fireStateChanged();
			}
		}	
		
		// internals
		
		private void lazilyChangeState(boolean value) {
			if (value != new_outstandingChanges) {
				new_outstandingChanges = value;
				if (outstandingChanges != new_outstandingChanges) {
					// Scheduled only when the request differs from the published value; several
					// runs can be queued, and run is idempotent.
					SwingUtilities.invokeLater(this);
				}
			}
		}
		
		public void addChangeListener(ChangeListener l) {
			listeners.add(l);
		}
		
		void removeChangeListener(ChangeListener l) {
			listeners.remove(l);
		}
		
		void fireStateChanged() {
			listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
		}
		
	}
	
	public void flushChanges() {
		masterPreferences.putTree(scratchPreferences);
		// Marks the scratch copy clean, since both trees now hold the same values.
		globalChangeHandler.synchronizeNotify();
	}
		
	public void cancelChanges() {
		scratchPreferences.putTree(masterPreferences);
		// Called after the copy so the final request is clean even if copying into the scratch
		// tree reported changes.
		globalChangeHandler.synchronizeNotify();
	}
	
	public Preferences getScratchPreferences() {
		return scratchPreferences;
	}
	
	public boolean getModificationState() {
		return globalChangeHandler.outstandingChanges;
	}
	
	public void addChangeListener(ChangeListener l) {
		globalChangeHandler.addChangeListener(l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		globalChangeHandler.removeChangeListener(l);
	}
	
}
