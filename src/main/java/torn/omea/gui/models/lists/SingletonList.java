/*
 * A fixed one-element list model whose element is set at construction and never changes. No events
 * can arise, so list and transfer listener registrations are accepted and ignored, and the
 * transfer state is constant.
 */
package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;

/**
 * Model listy, której jedyny element jest dany.
 *
 */
public class SingletonList<T> implements ObjectListModel<T> {

	private final T singleton;

	public SingletonList(T singleton) {
		this.singleton = singleton;
	}


	// ============================================================================================
	//                                     ObjectListModel
	// ============================================================================================

	/**
	 * Liczba obiektów na liście.
	 */
	public int getObjectCount() {
		// The count is 1 even when the held element is null.
		return 1;
	}

	/**
	 * Pobiera obiekt danego indeksu.
	 */
	public T getObject(int index) {
		// Any index other than 0, including a negative one, gives null rather than an exception.
		return index == 0 ? singleton : null;
	}

	/**
	 * Pobiera indeks danego obiektu.
	 */
	public int getIndex(Object object) {
		// The comparison is by identity, so an equal but distinct object gives -1.
		return singleton == object ? 0 : -1;
	}


	/**
	 * Listeners are not stored, since the content never changes.
	 */
	public void addObjectListListener(ObjectListListener<? super T> listener) {
	}

	public void removeObjectListListener(ObjectListListener<? super T> listener) {
	}



	// ============================================================================================
	//                                  Implementation of ObjectTransferModel
	// ============================================================================================

	/**
	 * Pobiera stan transferu.
	 */
	public ObjectTransferState getObjectTransferState() {
		// The state never varies, so the transfer listener methods below ignore their arguments.
		return ObjectTransferState.READY;
	}

	public void addObjectTransferListener(ObjectTransferListener listener) {
	}

	public void removeObjectTransferListener(ObjectTransferListener listener) {
	}

}
