/*
 * A list model backed by a java.util.List held by reference. Reads go straight to that list, and
 * the add and remove methods change it and then fire the matching event. Changes made to the list
 * directly send no event. setWrapped swaps in a new list and fires a whole-content change.
 */
package torn.omea.gui.models.lists;

import java.util.List;

import torn.omea.gui.ObjectSpace;

/**
 * Model listy wykorzystyjący listę sparametryzowaną do implementacji Modelu Listy.
 *
 */
public class WrappedListModel<O> extends AbstractObjectListModel<O> {


	private List<O> wrappedList;


	public WrappedListModel(ObjectSpace space, List<O> list) {
		super(space);
		wrappedList = list;
	}

	public void addObject(int index, O object) {
		wrappedList.add(index, object);
		fireObjectInserted(index, object);
	}

	
	public void addObject(O object) {
		// Appending at size() makes the reported index the new last position, for example 3 for a
		// list that held 3 items.
		int index = wrappedList.size();
		wrappedList.add(index, object);
		fireObjectInserted(index, object);
	}

	
	public void removeObject(int index) {
		// The element returned by remove is the one reported, so listeners get what actually sat
		// at index.
		O removedObject = wrappedList.remove(index);
		fireObjectRemoved(index, removedObject);
	}

	public void removeObject(O object) {
		// indexOf finds the first equal element. If the object is absent, it gives -1 and
		// List.remove(-1) throws before any event is fired. The event then carries the argument,
		// not the stored element.
		int index = wrappedList.indexOf(object);
		wrappedList.remove(index);
		fireObjectRemoved(index, object);
	}


	/**
	 * Ustawia opakowywaną listę.
	 */
	public void setWrapped(List<O> list) {
		// The old list is dropped without any per-item remove events, and listeners must re-read
		// everything.
		wrappedList = list;
		fireContentChanged();
	}


	// ============================================================================================
	//                                  Implementation of ObjectListModel
	// ============================================================================================

	/**
	 * Liczba obiektów na liście.
	 */
	public int getObjectCount() {
		return wrappedList.size();
	}

	/**
	 * Pobiera obiekt danego indeksu.
	 */
	public O getObject(int index) {
		return wrappedList.get(index);
	}

	/**
	 * Pobiera indeks danego obiektu.
	 */
	public int getIndex(Object object) {
		return wrappedList.indexOf(object);
	}

}
