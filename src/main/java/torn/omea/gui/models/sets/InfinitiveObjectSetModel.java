/*
 * Single shared set model that reports any object as a member while its count is zero. Its
 * listener and transfer calls do nothing, so it never fires events.
 */
package torn.omea.gui.models.sets;

import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;

public class InfinitiveObjectSetModel<O> implements ObjectSetModel<O> {
	/**
	 * Raw-typed, so one instance serves every element type; callers get it through getInstance.
	 */
	private static final InfinitiveObjectSetModel thisInstance = new InfinitiveObjectSetModel();

	private InfinitiveObjectSetModel() {
	}

	public static InfinitiveObjectSetModel getInstance() {
		return thisInstance;
	}

	/**
	 * True regardless of type or value, with no space check as RedirectedSetModel does.
	 */
	public boolean contains(Object anyObject) {
		return true;
	}

	public int getObjectCount() {
		return 0;
	}

	public Set<O> getObjects() {
		return null;
	}

	public ObjectSpace getSpace() {
		return null;
	}

	public void removeObjectSetListener(ObjectSetListener<? super O> listener) {
	}

	public void resetAll() {
	}

	public void startLazyLoading() {
	}

	public void addObjectTransferListener(ObjectTransferListener listener) {
	}

	public ObjectTransferState getObjectTransferState() {
		return null;
	}

	public void removeObjectTransferListener(ObjectTransferListener listener) {
	}

	public void addObjectSetListener(ObjectSetListener<? super O> listener) {
	}
}
