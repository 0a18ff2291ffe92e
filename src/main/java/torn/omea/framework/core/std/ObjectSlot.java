package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaPool;

/**
 * Klasa abstrakcyjna nad cechami i informacjami o powiązaniu obiektów
 */
public abstract class ObjectSlot
{
    /**
     * Pobranie obszaru, do którego należy slot
     *
     * @return obszar slotu
     */
    public abstract OmeaPool getPool();

    /**
     * Pobranie nazwy cechy
     *
     * @return unikalna nazwa atrybutu w obrębie obszaru
     */
    public abstract String getSlot();

    /**
     * Informuje, czy cecha jest tylko do odczytu
     *
     * @return prawda, jeśli podana cecha nie powinna być modyfikowalna
     */
    public abstract boolean isReadonly();
}
