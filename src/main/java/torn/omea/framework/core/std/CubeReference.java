package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * Referencja do innego obiektu
 */
class CubeReference extends ObjectReference
{
    /**
     * Obszar, do którego należy referencja.
     */
    private final StandardPool pool;

    /**
     * Identyfikator referencji
     */
    private final String slot;

    /**
     * Obszar obiektów wskazywanych przez referencję
     */
    private final StandardPool target;

    /**
     * Informuje, czy referencja jest tylko do odczytu
     */
    private final boolean readonly;

    /** Indeks w tablicy danych obiektu */
    private final int slotIndex;

    public CubeReference(final StandardPool pool, final String slot, final StandardPool target, final boolean readonly)
    {
        this.pool = pool;
        this.slot = slot;
        this.target = target;
        this.readonly = readonly;
        this.slotIndex = pool.getExclusiveCubeSlot();
    }

    public OmeaObjectId getReference(final OmeaObject object)
    {
        return (OmeaObjectId)((CubeObject)object).getCubeData(slotIndex);
    }

    public void setReference(final OmeaObject object, final OmeaObjectId target)
    {
        ((CubeObject)object).setCubeData(slotIndex, target);
    }


    /**
     * Pobranie obszaru, do którego należy referencja
     *
     * @return obszar referencji
     */
    public OmeaPool getPool()
    {
        return pool;
    }

    /**
     * Pobiera obszar obiektów wskazywanych przez referencję.
     *
     * @return obszar obiektów wskazywanych przez referencję
     */
    public OmeaPool getRefencedPool()
    {
        return target;
    }

    /**
     * Informuje, czy referencja jest tylko do odczytu
     *
     * @return prawda, jeśli referencja nie powinna być modyfikowalna
     */
    public boolean isReadonly()
    {
        return readonly;
    }

    /**
     * Pobranie nazwy referencji
     *
     * @return unikalna nazwa referencji w obrębie obszaru
     */
    public String getSlot()
    {
        return slot;
    }
}
