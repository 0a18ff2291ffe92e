package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

/**
 * <p/>
 * Kontekst dostępu do obiektów.
 */
public interface OmeaContext
{
    /**
     * Pobiera aktualne metadane
     *
     * @return bieżące metadane
     */
    ContextMetaData getMetaData();

    /**
     * Informuje, czy obszar obiektów jest otwarty.
     *
     * @return true, jeśli obszar obiektów jest dostępny.
     */
    boolean isOpen();

    /**
     * Tworzy transakcję na bazie niniejszego kontekstu.
     *
     * @return nowa, odizolowana transakcja
     */
    IsolatedContext createTransaction() throws OmeaException;

    /**
     * Pobiera obiekt z obszaru o ile ten obiekt znajduje się w cache.
     *
     * @param id identyfikator obiektu
     * @return instancja obiektu
     * @throws OmeaObjectDoesNotExistException
     *
     */
    OmeaObject getCached(final OmeaObjectId id) throws OmeaObjectDoesNotExistException;

    /**
     * Pobiera obiekt z obszaru o ile ten obiekt znajduje się w cache.
     *
     * @param id identyfikator obiektu
     * @param mayBobsolete czy obiekt może być przestarzały
     * @return instancja obiektu
     * @throws OmeaObjectDoesNotExistException
     */
    OmeaObject getCached(OmeaObjectId id, boolean mayBobsolete) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

    /**
     * Pobiera obiekt z obszaru.
     */
    OmeaObject get(final OmeaObjectId oid) throws OmeaException;

    /**
     * Pobiera obiekt z obszaru.
     */
    OmeaObject get(final OmeaObjectId oid, final boolean mayBobsolete) throws OmeaException;

    /**
     * <p/>
     * Pobiera obiekt w tle. Wynik przekazywany jest monitorowi.
     *
     * @param oid      identyfikator obiektu, który powinien być pobrany
     * @param monitor  monitor zapytania
     */
    void getLater(final OmeaObjectId oid, final QueryMonitor monitor);

    /**
     * Wykonuje zapytanie.
     *
     * @param pool określa pulę obiektów
     * @return kursor zapytania
     */
    QueryResult select(final Query pool);

    /**
     * Wykonuje zapytanie ograniczone ilościowo.
     *
     * @param pool   określa pulę obiektów
     * @param limit  maksymalna ilość wynikowych obiektów
     * @return kursor zapytania
     */
    QueryResult select(final Query pool, final int limit);

    /**
     * Selekcjonuje obiekty spełniające zapytanie. Selekcja wykonywana jest
     * w tle. Znalezione obiekty przekazywane są monitorowi.
     *
     * @param pool    określa pulę obiektów
     * @param monitor monitor obiektów
     */
    void selectLater(final Query pool, final QueryMonitor monitor);

    /**
     * Dodaje czujkę kontekstu.
     *
     * @param listener czujka kontekstu
     */
    void addContextListener(final ContextListener listener);

    /**
     * Usuwa czujkę kontekstu
     *
     * @param listener czujka kontekstu
     */
    void removeContextListener(final ContextListener listener);
}
