package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;

/**
 * <p/>
 * Zapytanie indeksu.
 */
public interface Query
{
    /**
     * Informuje, z jakiego obszaru pochodzą obiekty zapytania.
     *
     * @return pula obiektów zapytania
     */
    public OmeaPool getPool();

    /**
     * Informuje, czy podany obiekt spełnia wszystkie wymagane warunki,
     * korzystając z obiektów w cache.
     *
     * @param context kontekst, w którym sprawdzany jest obiekt
     * @param id      identyfikator obiektu
     * @return prawda, jeśli obiekt spełnia warunki
     */
    public boolean fitsCached(OmeaContext context, final OmeaObjectId id) throws OmeaObjectUnavailableException;

    /**
     * Informuje, czy podany obiekt spełnia wszystkie wymagane warunki.
     *
     * @param context kontekst, w którym sprawdzany jest obiekt
     * @param id      identyfikator obiektu
     * @return prawda, jeśli obiekt spełnia warunki
     */
    public boolean fits(OmeaContext context, final OmeaObjectId id) throws OmeaException;

    /**
     * Informuje, czy podany obiekt spełnia wszystkie wymagane warunki,
     * korzystając z obiektów w cache.
     *
     * @param context kontekst, w którym sprawdzany jest obiekt
     * @param id      identyfikator obiektu
     * @param tracer  śledzi dostęp do obiektów
     * @return prawda, jeśli obiekt spełnia warunki
     */
    public boolean fitsCached(OmeaContext context, final OmeaObjectId id, final AccessionTracer tracer) throws OmeaObjectUnavailableException;

    /**
     * Informuje, czy podany obiekt spełnia wszystkie wymagane warunki.
     *
     * @param context kontekst, w którym sprawdzany jest obiekt
     * @param id      identyfikator obiektu
     * @param tracer  śledzi dostęp do obiektów
     * @return prawda, jeśli obiekt spełnia warunki
     */
    public boolean fits(OmeaContext context, final OmeaObjectId id, final AccessionTracer tracer) throws OmeaException;
}
