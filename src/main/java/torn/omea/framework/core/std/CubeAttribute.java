/*
 * Keeps an attribute's value in a data array held by each object. The constructor takes one slot
 * index from the pool, and getValue and setValue then read or write that index on the object, cast
 * to CubeObject.
 */
package torn.omea.framework.core.std;

import java.io.Serializable;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;

/**
 * Atrybut przechowywany w tablicy danych obiektu.
 */
class CubeAttribute extends ObjectAttribute implements Serializable
{
    static final long serialVersionUID = -3634632471375693940L;

    private final StandardPool pool;

    private final String slot;

    private final Class clazz;

    private final boolean readonly;

    /** Indeks w tablicy danych obiektu */
    private final int slotIndex;

    public CubeAttribute(final StandardPool pool, final String slot, final Class clazz, final boolean readonly)
    {
        this.pool = pool;
        this.slot = slot;
        this.clazz = clazz;
        this.readonly = readonly;
        // The pool is asked for a slot index once, at construction, and the index never changes
        // afterwards.
        this.slotIndex = pool.getExclusiveCubeSlot();
    }

    public Object getValue(final OmeaObject object)
    {
        // An object that is not a CubeObject throws ClassCastException here.
        return ((CubeObject)object).getCubeData(slotIndex);
    }

    public void setValue(final OmeaObject object, final Object value)
    {
        ((CubeObject)object).setCubeData(slotIndex, value);
    }

    public OmeaPool getPool()
    {
        return pool;
    }

    public String getSlot()
    {
        return slot;
    }

    public boolean isReadonly()
    {
        return readonly;
    }

    public Class getAttributeClass()
    {
        return clazz;
    }

}
