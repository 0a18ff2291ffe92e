package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.utils.DebugUtils;

/**
 * Model listy, które zawiera kolekcję nieposortowaną oraz pozwala na sortowanie wg modeli funkcyjnych.
 */

public class SetBasedListModel<E>
	extends ObjectTransferSupport
	implements SortableModel<E>, ObjectListModel<E>, ObjectSetListener<E>, ObjectChangesListener<E> {


	private final ObjectSetModel<E> root;

	private Comparator comparator;                /** porównywane wartości ze sobą */
	private ObjectFunctionModel<E, ?> function;     /** model na podstawie którego sa porównywane wartości */
	private long pairSequence = 0;                  /** licznik kolejności tworzenia par */

	/**
	 * Element listy obiektów danego modelu.
	 */
	private class Pair implements Comparable<Pair> {
		public final E element;    /** obiekt */
		public final Object sortKey;      /** wartość kluczowa funklcji, po której porównuje polecenie sortowania. */
		private long order = ++pairSequence;      /** kolejność rozstrzygająca remisy */

		public Pair(E element, Object sortKey) {
			this.element = element;
			this.sortKey = sortKey;
		}

		// result = 0 tylko dla tego samego obiektu (nie to samo co equal)
		public int compareTo(Pair other) {
			int result = SetBasedListModel.this.comparator.compare(this.sortKey, other.sortKey);
			if(result != 0) return result;
			result = Comparators.hashcode.compare(this.element, other.element);
			if(result != 0) return result;
			return this.order < other.order ? -1 : (this.order > other.order ? 1 : 0);
		}

		public boolean equals(Object other) {
			return other == this;
		}

	}

	private ArrayList<Comparable<Pair>> cTable = new ArrayList<Comparable<Pair>>();        /** lista obiektów na ekranie */
	private HashMap<E, Pair> aToc = new HashMap<E, Pair>();                     /** obiekty mapowane na elementy listy */

	private Object concurrentModificationLock; // Lock ustawiany podczas wywoływania listenerów

	public SetBasedListModel(ObjectSetModel<E> root, ObjectFunctionModel<E, ?> function, Comparator comparator) {
		this.root = root;
		this.comparator = comparator;
		this.function = function;

		function.addObjectChangesListener(this);         /** rejestracja listenera na obiekt funkcyjny, który będzie przekazywał i obsługiwał reakcję na zmiany w rzutowanych na niego obiektach. */

		useAnotherTransfers(root);
		useAnotherTransfers(function);

		// The list is filled before registering with root, and the constructor's contentChanged
		// reaches no list listener yet.
		refreshAll();
		root.addObjectSetListener(this);
	}


	public void sortUsingModels(ObjectFunctionModel<E, ?> function, Comparator comparator) {
		// The listener and transfers move from the old function to the new one before the rebuild,
		// so events from the old one no longer reach this model.
		this.function.removeObjectChangesListener(this);
		dropAnotherTransfers(this.function);
		this.function = function;
		this.function.addObjectChangesListener(this);
		useAnotherTransfers(function);
		this.comparator = comparator;
		refreshAll();
	}

	public void dispose() {
		dropAnotherTransfers(root);
		dropAnotherTransfers(function);
		function.removeObjectChangesListener(this);
		root.removeObjectSetListener(this);
	}

	private boolean ignoreFire = false;

	private void refreshAll() {
		// This throws if a list listener is running, since fire* sets the lock. The list must not
		// change under a listener. Every change must run on the Swing event thread.
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		if(!SwingUtilities.isEventDispatchThread()) throw new IllegalThreadStateException("Not a dispatch thread");

		aToc.clear();
		cTable.clear();
		// A nested rebuild inside a suppressed one must not clear the flag or fire. Only the
		// outermost call sends the single contentChanged.
		if(ignoreFire) {
			for(E object : root.getObjects()) addObject(object);
		} else {
			// Per-item insert events are muted during the rebuild. Listeners get one
			// contentChanged after the list is whole.
			ignoreFire = true;
			try {
				for(E object : root.getObjects()) addObject(object);
			} finally {
				ignoreFire = false;
			}
			fireContentChanged();
		}

	}

	/**
	 * Usuwa obiekt z listy (GUI).
	 */
	private void removeObject(E object) {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		if(!SwingUtilities.isEventDispatchThread()) throw new IllegalThreadStateException("Not a dispatch thread");

		Pair pair = aToc.get(object); // pobranie pary z mapy aToc
		if(pair == null) return;     // obiektu nie ma na liście

		int index = Collections.binarySearch(cTable, pair); // przeszukiwanie binarne optymistyczne =]
		aToc.remove(pair.element); // usuwanie
		cTable.remove(index); // usuwanie
		fireObjectRemoved(index, object); // informuje GUI
	}


	/**
	 * Dodaje obiekt do listy (GUI).
	 */
	private void addObject(E object) {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		if(!SwingUtilities.isEventDispatchThread()) throw new IllegalThreadStateException("Not a dispatch thread");

		Object sortKey;
		try {
			sortKey = function.getResult(object);  /** wartałść różniąca od pozostałych (sortowalna) */
		} catch(ResultUnavailableException e) { return; }

		Pair pair = aToc.get(object);
		// A second insert of the same object is ignored, keeping aToc and cTable in step.
		if(pair != null) return;

		pair = new Pair(object, sortKey);

		aToc.put(object, pair); // zapamiętuje w mapie elementów
		int index = -Collections.binarySearch(cTable, pair) - 1;
		cTable.add(index, pair); // wstawianie

		fireObjectInserted(index, object); // powiadamia ekran
	}

	/**
	 * Przesuwa obiekt na właściwą pozycję po zmianie jego klucza sortowania.
	 */
	private void moveObject(E object) {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		if(!SwingUtilities.isEventDispatchThread()) throw new IllegalThreadStateException("Not a dispatch thread");


		Pair oldPair = aToc.get(object);
		int indexToRemove = -1;
		if(oldPair != null) indexToRemove = Collections.binarySearch(cTable, oldPair);

		// Jeśli obiektu nie ma już w zbiorze
		if(!root.contains(object)) {
			if(indexToRemove != -1) {
				cTable.remove(indexToRemove);
				aToc.remove(object);
				fireObjectRemoved(indexToRemove, object);
			}
			return;
		}

		Object sortKey;
		try {
			sortKey = function.getResult(object);
		} catch(ResultUnavailableException e) {
			if(indexToRemove != -1) {
				cTable.remove(indexToRemove);
				aToc.remove(object);
				fireObjectRemoved(indexToRemove, object);
			}
			return;
		}
		Pair newPair = new Pair(object, sortKey);
		// Keeping the old order means an unchanged key and element compare equal to oldPair, so
		// binarySearch returns a hit and nothing moves.
		if(oldPair != null) newPair.order = oldPair.order;

		// Szuka używając binarnej listy kluczy nowy indeks
		int indexToInsert = Collections.binarySearch(cTable, newPair);
		// Sprawdzić czy się nie ruszyło
		if(indexToInsert >= 0) {  /** indeks >= 0 oznacza, że pozycja się nie ruszyła */
			assert indexToRemove == indexToInsert;
			return;
		}
		// zamiana wyniku Collections.binarySearch na punkt wstawienia
		indexToInsert = -indexToInsert - 1;

		// pozycja się nie zmienia - podmiana pary w miejscu
		if(indexToRemove != -1 && (indexToInsert == indexToRemove || indexToInsert == indexToRemove + 1)) {
			aToc.put(object, newPair);
			cTable.set(indexToRemove, newPair);
			return;
		}

    // Usunięcie ze starej pozycji, jeśli obiekt był na liście.
		if(indexToRemove != -1) {
			aToc.remove(object);
			cTable.remove(indexToRemove);
			fireObjectRemoved(indexToRemove, object);
			// The removal shifted later entries left by one. For example, removing index 2 turns
			// insertion point 5 into 4.
			if(indexToInsert > indexToRemove) indexToInsert--;
		}

		aToc.put(object, newPair);
		cTable.add(indexToInsert, newPair);
		fireObjectInserted(indexToInsert, object);
	}

	/**
	 * Natyfikacja, że obiekt się zmienił
	 */
	public void objectChanged(E object) {
		// Objects outside the function's parameter space are ignored.
		if(function.getParameterSpace().isValid(object)) moveObject(object);
	}

	/**
	 * Natyfikacja, że wszystkie/dużo obiektów się zmieniło.
	 */
	public void allObjectsChanged() {
		refreshAll();
	}


	/**
	 * Natyfikacja, że zawartość zbioru zmieniła się znacząco
	 */
	public void contentChanged() {
		refreshAll();
	}

	/**
	 * Natyfikacja o tym, że do zbioru dodany został nowy obiekt.
	 */
	public void objectInserted(E object) {
		addObject(object);
	}

	/**
	 * Natyfikacja o tym, że ze zbioru usunięty został obiekt.
	 */
	public void objectRemoved(E object) {
		removeObject(object);
	}


	// ============================================================================================
	//                                  Implementation of ListModel
	// ============================================================================================

	/**
	 * Liczba obiektów na liście.
	 */
	public int getObjectCount() {
		return cTable.size();
	}

	/**
	 * Pobiera obiekt na danej pozycji.
	 */
	public E getObject(int index) {
		// An out-of-range index returns null, not an exception.
		return index >= 0 && index < cTable.size() ? ((Pair) cTable.get(index)).element : null;
	}

	/**
	 * Pobiera indeks danego obiektu.
	 */
	public int getIndex(Object object) {
		Pair pair = aToc.get(object);
		if(pair == null) return -1;

		// The entry is found only through its own pair, so cTable must stay sorted under the
		// current comparator.
		return Collections.binarySearch(cTable, pair);
	}


	private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>(2);


	public void addObjectListListener(ObjectListListener<? super E> listener) {
		listeners.add(listener);
	}

	public void removeObjectListListener(ObjectListListener<? super E> listener) {
		// Removing a listener twice, or one never added, throws.
		if(!listeners.remove(listener)) throw new RuntimeException("Listener has not been registered: " + listener);
	}


	private void fireContentChanged() {
		if(ignoreFire) return;

		// The finally clears the lock even when a listener throws, so later changes are not
		// blocked.
		concurrentModificationLock = DebugUtils.concurrentModificationLock();
		try {
			for(ObjectListListener<? super E> listener : listeners) listener.contentChanged(this);
		} finally {
			concurrentModificationLock = DebugUtils.concurrentModificationUnlock();
		}
	}

	private void fireObjectInserted(int index, E object) {
		if(ignoreFire) return;

		concurrentModificationLock = DebugUtils.concurrentModificationLock();
		try {
			for(ObjectListListener<? super E> listener : listeners) listener.objectInserted(this, index, object);
		} finally {
			concurrentModificationLock = DebugUtils.concurrentModificationUnlock();
		}
	}

	private void fireObjectRemoved(int index, E object) {
		if(ignoreFire) return;

		concurrentModificationLock = DebugUtils.concurrentModificationLock();
		try {
			for(ObjectListListener<? super E> listener : listeners) listener.objectRemoved(this, index, object);
		} finally {
			concurrentModificationLock = DebugUtils.concurrentModificationUnlock();
		}
	}

}
