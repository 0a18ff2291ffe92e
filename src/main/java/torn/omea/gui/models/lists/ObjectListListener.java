package torn.omea.gui.models.lists;

/**
 * Listener Modelu Listy.
 *
 */
public interface ObjectListListener<E> {


	/**
	 * Listener został poinformowy o tym, że zawartość modleu Listy się zmieniła
	 * (trzeba przerobić listę aby odpowiadała nowej zawartości)
	 */
	void contentChanged(ObjectListModel source);

	/**
	 * Natyfikacja o wstawieniu obiektu
	 */
	void objectInserted(ObjectListModel source, int index, E object);

	/**
	 * Natyfikacja o usunięciu obiektu
	 */
	void objectRemoved(ObjectListModel source, int index, E object);

}
