package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * <p/>
 * Edytowalny obszar obiektów. Niniejszy interfejs powinien być wykorzystywany przez
 * edytory obiektów.
 */
public interface EditableContext extends OmeaContext
{
    /**
     * Pobiera kopię edytowalną obiektu.
     *
     * @param slaveId identyfikator obiektu
     * @return obiekt będący kopią edytowalną danego obiektu.
     */
    OmeaObject getEditable(final OmeaObjectId slaveId) throws OmeaException;

    /**
     * Tworzy nowy, edytowalny obiekt.
     *
     * @param pool zapytanie określające obszar obiektów
     * @return edytowalny obiekt utworzony w podanym obszarze
     * @throws OmeaException
     */
    OmeaObject newTransitoryObject(final Query pool) throws OmeaException;

    /**
     * Informuje czy kontekst został otwarty w trybie do edycji obiektów.
     */
    boolean isEditable();

    /**
     * Informuje czy kontekst posiada niezatwierdzone zmiany.
     */
    boolean isDirty();

    /**
     * Informuje czy kontekst jest w trakcie zatwierdzania zmian.
     */
    boolean isCommiting();

    /**
     * Powiadamia o zmianie obiektu.
     *
     * @param object zmieniony obiekt
     */
    void notifyObjectChanged(final OmeaObject object);

    /**
     * Dodaje czujkę kontekstu edytowalnego.
     *
     * @param listener czujka
     */
    void addEditableContextListener(final EditableContextListener listener);

    /**
     * Usuwa czujkę kontekstu edytowalnego.
     *
     * @param listener czujka
     */
    void removeEditableContextListener(final EditableContextListener listener);
}
