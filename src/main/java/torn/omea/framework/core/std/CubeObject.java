package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.Iterator;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/**
 * Obiekt przechowujący wartości slotów w tablicy.
 */
class CubeObject implements OmeaObject, Serializable
{
    static final long serialVersionUID = -3080977833605284057L;

    /**
     * Czy obiekt istniał przed rozpoczęciem edycji
     */
    private boolean wasPermanent = true;

    /**
     * Czy obiekt istnieje
     */
    private boolean permanent = true;

    /**
     * Czy obiekt może być modyfikowany
     */
    private boolean editable = true;

    /**
     * Właściciel obiektu - kontekst edytowalny
     */
    private final transient EditableContext owner;

    /**
     * Identyfikator obiektu.
     */
    protected final OmeaObjectId id;

    /** Wartości slotów obiektu */
    private Object[] cubeData;

    /**
     * Sprawdza czy obiekt może być zmieniony.
     *
     * @return true
     * @throws OmeaException gdy obiekt nie może być zmieniony
     */
    private synchronized boolean canWrite() throws OmeaException
    {
        if (!editable) {
            throw new OmeaException("Cannot change read only versions");
        }
        return true;
    }

    /**
     * Sprawdza czy slot tylko do odczytu może być zmieniony; dozwolone
     * jedynie poza kontekstem edytowalnym.
     */
    private synchronized boolean canWriteReadonly(final String slot) throws OmeaException
    {
        if (!editable) {
            throw new OmeaException("Cannot change read only versions");
        } else if (owner != null) {
            throw new OmeaException("Cannot change read only slot: " + slot);
        } else {
            return true;
        }
    }

    /**
     * Blokuje obiekt przed dalszymi modyfikacjami.
     */
	public synchronized void lock()
    {
        // Within this class, editable is never set back to true, so locking cannot be undone.
        editable = false;
    }

    public synchronized void makeTransitory() throws OmeaException
    {
        // canWrite never returns false; it throws instead, so its return value is ignored.
        canWrite();
        if (!permanent) {
            throw new OmeaException("Cannot change deleted objects");
        }
        // wasPermanent is left unchanged, so a deleted copy still records that it existed before.
        permanent = false;
        fireChanged();
    }

    public synchronized void makePermanent() throws OmeaException
    {
        if (!editable) {
            throw new OmeaException("Cannot change read only versions");
        } else if (permanent) {
            throw new OmeaException("Cannot create existing object");
        } else {
            permanent = true;
            fireChanged();
        }
    }

    /**
     * Inicjuje komponenty obiektu.
     *
     * @param master identyfikator obiektu
     * @param exists czy obiekt ma istnieć w bazie danych
     */
    public CubeObject(final OmeaObjectId master, final boolean exists)
    {
        // The object starts unlocked, so it must be locked before getEditableCopy accepts it.
        this(master, null, exists);
    }

    /**
     * Tworzy kopię edytowalną obiektu w podanym kontekście edytowalnym.
     * Wartości slotów zostają skopiowane. Kopia może zostać utworzona
     * jedynie z zablokowanego obiektu.
     *
     * @param pattern obiekt-prototyp
     * @param owner kontekst edytowalny
     * @throws OmeaException
     */
    private CubeObject(final CubeObject pattern, final EditableContext owner) throws OmeaException
    {
        // The pattern check comes after delegation, so a new array is already allocated when an
        // unlocked pattern is rejected. Only locked objects can be copied.
        this(pattern.getId(), owner, pattern.permanent);
        if  (pattern.editable) {
            throw new OmeaException("Cannot clone temporary object version");
        } else {
            // The copy remembers whether its pattern existed, so callers can compare it with the
            // copy's own permanent flag after editing.
            this.wasPermanent = pattern.permanent;
            if (cubeData != null) {
                // Both arrays belong to the same pool, so the copy's length matches the pattern's.
                System.arraycopy(pattern.cubeData, 0, cubeData, 0, cubeData.length);
            }
        }
    }

    /**
     * Inicjuje komponenty obiektu.
     *
     * @param master identyfikator obiektu
     * @param owner wskazuje kontekst edytowalny lub null
     * @param exists czy obiekt ma istnieć w bazie danych
     */
    private CubeObject(final OmeaObjectId master, final EditableContext owner, final boolean exists)
    {
        id = master;
        this.owner = owner;
        this.permanent = exists;
        // The id must be assigned first, because getPool() reads the pool from it. The pool is
        // cast to StandardPool, so a pool of any other type fails here with ClassCastException.
        final int cubeSlotCount = ((StandardPool)getPool()).getAllCubeSlotCount();
        // A pool with no cube slots leaves cubeData null instead of an empty array, so every later
        // use must allow for null.
        this.cubeData = (cubeSlotCount > 0) ? new Object[cubeSlotCount] : null;

        // tylko poza kontekstem edytowalnym: atrybuty logiczne domyślnie false
        if (owner == null) {
            final Iterator slots = getPool().getSlotCollection().iterator();
            while (slots.hasNext()) {
                final String slot = (String)slots.next();
                if (getPool().isAttribute(slot)) {
                    final ObjectAttribute handler = getPool().getAttribute(slot);
                    if (handler.getAttributeClass() == Boolean.class) {
                        handler.setValue(this, Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Pobiera identyfikator obiektu
     *
     * @return unikalny identyfikator obiektu
     */
    public OmeaObjectId getId()
    {
        return id;
    }

    /**
     * Pobiera obszar, do którego należy obiekt.
     *
     * @return obszar obiektów, do którego przyporządkowany został obiekt
     */
    public OmeaPool getPool()
    {
        return id.getPool();
    }

    public synchronized boolean isPermanent()
    {
        return permanent;
    }

    public synchronized boolean wasPermanent()
    {
        return wasPermanent;
    }

    /**
     * Pobiera wartość podanej cechy obiektu
     *
     * @param slot nazwa cechy
     * @return wartość cechy obiektu
     */
    public synchronized Object getAttribute(final String slot)
    {
        return getPool().getAttribute(slot).getValue(this);
    }

    public synchronized Object getAttribute(final ObjectAttribute slot)
    {
        assert id.getPool().equals(slot.getPool());
        return slot.getValue(this);
    }

    public OmeaObjectId getReference(final ObjectReference slot)
    {
        assert id.getPool().equals(slot.getPool());
        return slot.getReference(this);
    }

    public synchronized void setAttribute(final String slot, final Object attribute) throws OmeaException
    {
        if (getPool().isSlotReadonly(slot)) {
            canWriteReadonly(slot);
        } else {
            canWrite();
        }
        // This type check runs only when assertions are enabled.
        assert attribute == null || getPool().getAttributeClass(slot).isInstance(attribute) :
                "Illegal value for slot (slot: " + slot + ", value: " + attribute + ')';
        getPool().getAttribute(slot).setValue(this, attribute);
    }

    public OmeaObjectId getReference(final String slot)
    {
        return getPool().getReference(slot).getReference(this);
    }

    public void setReference(final String slot, final OmeaObjectId object) throws OmeaException
    {
        if (getPool().isSlotReadonly(slot)) {
            canWriteReadonly(slot);
        } else {
            canWrite();
        }
        assert object == null || getPool().getReferencedPool(slot).contains(object);
        getPool().getReference(slot).setReference(this, object);
    }

    Object getCubeData(final int index)
    {
        return cubeData[index];
    }

    void setCubeData(final int index, final Object value)
    {
        cubeData[index] = value;
        // Every raw slot write notifies the owner, whether the value changed or not.
        fireChanged();
    }

    /**
     * Powiadamia kontekst edytowalny, jeśli istnieje, o zmianie obiektu.
     */
    private void fireChanged()
    {
        // The owner field is transient, so a deserialized object has no owner and sends no
        // notifications.
        if (owner != null) {
            owner.notifyObjectChanged(this);
        }
    }

    /**
     * Tworzy edytowalną kopię obiektu w podanym kontekście.
     */
    public OmeaObject getEditableCopy(final EditableContext context) throws OmeaException
    {
        return new CubeObject(this, context);
    }
}
