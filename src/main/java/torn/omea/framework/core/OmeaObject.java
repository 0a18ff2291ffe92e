package torn.omea.framework.core;

import torn.omea.framework.core.std.ObjectAttribute;
import torn.omea.framework.core.std.ObjectReference;
import torn.omea.framework.errors.OmeaException;

/**
 * <p/>
 * Obiekt bazy danych.
 */
public interface OmeaObject
{

    /**
     * Pobiera identyfikator obiektu
     *
     * @return obiekt identyfikujący instancję danego obiektu
     */
    OmeaObjectId getId();

    /**
     * Pobiera obszar, do którego należy obiekt.
     *
     * @return obszar obiektów, do którego przyporządkowany został obiekt
     */
    OmeaPool getPool();

    /**
     * Informuje, czy obiekt istnieje.
     *
     * @return true, jeśli obiekt istnieje.
     */
    boolean isPermanent();

    /**
     * Informuje czy obiekt istniał przed rozpoczęciem edycji.
     *
     * @return true, jeśli obiekt wcześniej istniał
     */
    boolean wasPermanent();

    /**
     * Oznacza obiekt jako istniejący
     *
     * @throws OmeaException jeżeli obiekt już istnieje
     */
    void makePermanent() throws OmeaException;

    /**
     * Oznacza obiekt jako usunięty
     *
     * @throws OmeaException jeżeli już został usunięty
     */
    void makeTransitory() throws OmeaException;

    /**
     * Pobiera wartość atrybutu obiektu o podanej nazwie. Nazwa atrybutu nie
     * może być null i musi wskazywać jeden z atrybutów obszaru, do
     * którego należy obiekt.
     *
     * @param slot nazwa atrybutu
     * @return wartość atrybutu dla obiektu
     */
    Object getAttribute(final String slot);

    /**
     * Pobiera wartość atrybutu.
     *
     * @param attribute atrybut
     * @return wartość atrybutu dla obiektu
     */
    Object getAttribute(final ObjectAttribute attribute);

    /**
     * Ustawia wartość atrybutu
     *
     * @param slot nazwa atrybutu
     * @param value wartość atrybutu
     * @throws OmeaException jeżeli atrybut nie może zostać zmieniony
     */
    void setAttribute(final String slot, final Object value) throws OmeaException;

    /**
     * Pobiera wartość referencji
     *
     * @param slot nazwa referencji
     * @return wskazywany przez referencję obiekt lub null
     */
    OmeaObjectId getReference(final String slot);

    /**
     * Pobiera wartość referencji
     *
     * @param slot referencja
     * @return wskazywany przez referencję obiekt lub null
     */
    OmeaObjectId getReference(final ObjectReference slot);

    /**
     * Ustawia wartość referencji
     *
     * @param slot   nazwa referencji
     * @param target obiekt wskazywany przez referencję lub null
     * @throws OmeaException jeśli referencja nie może zostać zmieniona
     */
    void setReference(final String slot, OmeaObjectId target) throws OmeaException;

    /**
     * Tworzy edytowalną kopię obiektu.
     *
     * @param context obszar edytowalny, do którego należy kopia
     */
    OmeaObject getEditableCopy(final EditableContext context) throws OmeaException;
}
