package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * <p/>
 * Wynik zapytania, przeglądany podobnie jak iterator.
 */
public interface QueryResult
{
    /**
     * Informuje czy posiada następny obiekt.
     *
     * @throws OmeaException
     * @return true, jeśli istnieje następny obiekt
     */
    boolean hasNext() throws OmeaException;

    /**
     * Pobiera następny obiekt.
     *
     * @throws OmeaException
     *
     * @return następny obiekt
     */
    OmeaObject next() throws OmeaException;
}
