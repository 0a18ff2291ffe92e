/*
 * Keeps a list of tree listeners and sends whole-content changes, insertions and removals to each
 * of them in registration order. Every fire method returns at once while ignoreFire is set.
 * Otherwise it logs the event and runs the listener loop between a DebugUtils lock and unlock
 * call, with the unlock in a finally block so it still runs if a listener throws.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;

import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.utils.DebugUtils;
import torn.omea.utils.OmeaLogger;

public abstract class AbstractObjectTreeModel extends ObjectTransferSupport implements ObjectTreeModel
{
protected final ArrayList<ObjectTreeListener> listeners = new ArrayList<ObjectTreeListener>(2);

public void addObjectTreeListener(ObjectTreeListener listener)
	{
	listeners.add(listener);
	}

public void removeObjectTreeListener(ObjectTreeListener listener)
	{
	// Removing a listener that was never added, or was already removed, throws instead of being
	// silently ignored.
	if (!listeners.remove(listener))
		throw new RuntimeException("Listener has not been registered: " + listener);
	}

/**
 * Subclasses set this to make a batch of changes silently and then fire one summary event
 * themselves, as ListBasedTreeModel does when it rebuilds.
 */
protected boolean ignoreFire = false;
protected Object concurrentModificationLock;

protected void fireContentChanged()
	{
	if (ignoreFire) return;
	OmeaLogger.feedback("#341: fireContentChanged()");

	concurrentModificationLock = DebugUtils.concurrentModificationLock();
	try {
		for (ObjectTreeListener listener : listeners)
			listener.contentChanged();
	} finally {
		concurrentModificationLock = DebugUtils.concurrentModificationUnlock();
	}
	}
protected void fireObjectInserted(Object parent, int index, Object object)
	{
	if (ignoreFire) return;
	OmeaLogger.feedback("#341: fireObjectInserted(" + parent + ", " + object + ")");
	concurrentModificationLock = DebugUtils.concurrentModificationLock();
	try {
		for (ObjectTreeListener listener : listeners)
			listener.objectInserted(parent, index, object);
	} finally {
		concurrentModificationLock = DebugUtils.concurrentModificationUnlock();
	}
	}

protected void fireObjectRemoved(Object parent, int index, Object object)
	{
	if (ignoreFire) return;
	OmeaLogger.feedback("#341: fireObjectRemoved(" + parent + ", " + object + ")");
	concurrentModificationLock = DebugUtils.concurrentModificationLock();
	try {
		for (ObjectTreeListener listener : listeners)
			listener.objectRemoved(parent, index, object);
	} finally {
		concurrentModificationLock = DebugUtils.concurrentModificationUnlock();
	}
	}

}
