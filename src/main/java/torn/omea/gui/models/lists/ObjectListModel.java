package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferModel;

/**
 * Model listy wyświetlanej na GUI.
 *
 */

public interface ObjectListModel<E> extends ObjectTransferModel {


	/**
	 * Pobiera liczbę elementów listy.
	 */
	int getObjectCount();

	/**
	 * Pobiera index-ty element listy.
	 */
	E getObject(int index);

	/**
	 * Wyznacza indeks obiektu.
	 */
	int getIndex(Object object);


	public void addObjectListListener(ObjectListListener<? super E> listener);
	public void removeObjectListListener(ObjectListListener<? super E> listener);

}
