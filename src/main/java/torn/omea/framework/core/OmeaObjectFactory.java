package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * Fabryka obiektów.
 */
public interface OmeaObjectFactory
{
    /**
     * Tworzy obiekt.
     *
     * @param id            identyfikator obiektu
     * @param origPermanent czy obiekt ma istnieć w bazie
     * @return utworzony obiekt
     */
    OmeaObject createObject(final OmeaObjectId id, final boolean origPermanent) throws OmeaException;

    /**
     * Oznacza obiekt jako utworzony przez fabrykę
     */
    void signObject(final OmeaObject object);
}
