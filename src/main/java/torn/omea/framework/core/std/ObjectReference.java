package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/**
 * Referencja do innego obiektu
 */
public abstract class ObjectReference extends ObjectSlot
{
    /**
     * Pobiera obszar obiektów wskazywanych przez referencję.
     *
     * @return obszar obiektów wskazywanych przez referencję
     */
    public abstract OmeaPool getRefencedPool();

    public abstract OmeaObjectId getReference(final OmeaObject object);

    public abstract void setReference(final OmeaObject object, final OmeaObjectId target) throws OmeaException;
}
