/*
 * Abstract base for attributes that hold a value: subclasses give the value's type and read or
 * write it on an OmeaObject.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;

/**
 * Atrybut obiektu przechowujący wartość.
 */
public abstract class ObjectAttribute extends ObjectSlot
{

    public abstract Class getAttributeClass();

    public abstract Object getValue(final OmeaObject object);

    public abstract void setValue(final OmeaObject object, final Object value);
}
