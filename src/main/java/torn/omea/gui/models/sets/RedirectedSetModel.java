/*
 * Forwards the set model interface to a replaceable target set, so views can keep one model while
 * the data behind it changes. Listeners are kept here rather than on the target, so they survive a
 * swap, and the target's events are relayed to them.
 */
package torn.omea.gui.models.sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferSupport;

public class RedirectedSetModel<O> extends ObjectTransferSupport implements ObjectSetModel<O>, ObjectSetListener<O> {
	private final ObjectSpace space;
	private ObjectSetModel<O> set;

	public RedirectedSetModel(ObjectSpace space) {
		this.space = space;
	}

	public ObjectSpace getSpace() {
		return space;
	}

	/**
	 * Unhooks the old target first, then hooks the new one, and fires a content change so
	 * listeners reload. Null is allowed and leaves an empty set.
	 */
	public void setModel(ObjectSetModel<O> set) {
		if (this.set != null) {
			dropAnotherTransfers(this.set);
			this.set.removeObjectSetListener(this);
		}

		this.set = set;

		if (this.set != null) {
			useAnotherTransfers(this.set);
			this.set.addObjectSetListener(this);
		}

		contentChanged();
	}

	public Set<O> getObjects() {
		return (set != null ? set.getObjects() : Collections.<O>emptySet());
	}

	/**
	 * Counted from the element set, which is empty when there is no target.
	 */
	public int getObjectCount() {
		return getObjects().size();
	}

	public void resetAll() {
		if (set != null)
			set.resetAll();
	}

	public void startLazyLoading() {
		if (set != null)
			set.startLazyLoading();
	}

	/**
	 * Objects outside the space are rejected before the target is asked.
	 */
	public boolean contains(Object object) {
		ObjectSpace space = getSpace();
		if (!space.isValid(object))
			return false;

		return getObjects().contains(object);
	}

	private final ArrayList<ObjectSetListener<? super O>> listeners = new ArrayList<ObjectSetListener<? super O>>(2);

	public void addObjectSetListener(ObjectSetListener<? super O> listener) {
		listeners.add(listener);
	}

	public void removeObjectSetListener(ObjectSetListener<? super O> listener) {
		listeners.remove(listener);
	}

	public void contentChanged() {
		for (ObjectSetListener<? super O> listener : listeners)
			listener.contentChanged();
	}

	public void objectInserted(O object) {
		for (ObjectSetListener<? super O> listener : listeners)
			listener.objectInserted(object);
	}

	public void objectRemoved(O object) {
		for (ObjectSetListener<? super O> listener : listeners)
			listener.objectRemoved(object);
	}
}
