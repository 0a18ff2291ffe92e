package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.List;

import torn.omea.gui.ObjectSpace;

/**
 * Model Listy, w której należy ręcznie wprowadzić obiekty.
 *
 */
public class StaticListModel<O> extends AbstractObjectListModel<O> {


	private final List<O> list = new ArrayList<O>();


	public StaticListModel(ObjectSpace space) {
		super(space);
	}


	public StaticListModel(ObjectSpace space, List<O> initial) {
		super(space);
		list.addAll(initial);
	}


	/**
	 * Wstawia obiekt na zadaną pozycję.
	 */
	public void addObject(int index, O object) {
		list.add(index, object);
		fireObjectInserted(index, object);
	}

	/**
	 * Dodaje obiekt na koniec listy.
	 */
	public void addObject(O object) {
		int index = list.size();
		list.add(index, object);
		fireObjectInserted(index, object);
	}

	/**
	 * Usuwa obiekt z zadanej pozycji.
	 */
	public void removeObject(int index) {
		O removedObject = list.remove(index);
		fireObjectRemoved(index, removedObject);
	}

	/**
	 * Usuwa dany obiekt z listy.
	 */
	public void removeObject(O object) {
		int index = list.indexOf(object);
		list.remove(index);
		fireObjectRemoved(index, object);
	}



	// ============================================================================================
	//                                  Implementation of ObjectListModel
	// ============================================================================================

	/**
	 * Liczba obiektów na liście.
	 */
	public int getObjectCount() {
		return list.size();
	}

	/**
	 * Pobiera obiekt danego indeksu.
	 */
	public O getObject(int index) {
		return list.get(index);
	}

	/**
	 * Pobiera indeks danego obiektu.
	 */
	public int getIndex(Object object) {
		return list.indexOf(object);
	}

}
