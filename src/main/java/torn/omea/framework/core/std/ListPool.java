package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Obszar obiektów identyfikowanych przez obiekt nadrzędny i klucz.
 */
public class ListPool extends StandardPool implements Comparator
{
    static final long serialVersionUID = -3775104941991880908L;

    /**
     * Obszar obiektów nadrzędnych.
     */
    private transient OmeaPool ownerPool;

    /**
     * Klasa klucza identyfikatora
     */
    private transient Class keyClass;

    public Class getKeyClass()
    {
        return keyClass;
    }

    public OmeaPool getOwnerPool()
    {
        return ownerPool;
    }

    /**
     * Metoda do generowania identyfikatorów obiektów.
     *
     * @param owner obiekt nadrzędny, do którego odnosi się obiekt
     * @param key klucz obiektu
     * @return identyfikator obiektu
     */
    public final OmeaObjectId getObjectId(final OmeaObjectId owner, final Object key)
    {
        assert ownerPool.contains(owner);
        assert keyClass.isInstance(key);
        return new ListObjectId(this, owner, key);
    }

    /**
     * Inicjuje obszar bez fabryki obiektów.
     */
    public ListPool(final ContextMetaData metadata, final String id, final OmeaPool ownerPool, final Class keyClass)
    {
        this(metadata, id, null, ownerPool, keyClass);
    }

    public ListPool(final ContextMetaData metadata, final String id, final OmeaObjectFactory factory, final OmeaPool ownerPool, final Class keyClass)
    {
        super(metadata, id, factory);
        this.ownerPool = ownerPool;
        this.keyClass = keyClass;
    }

    public Comparator getDefaultComparator()
    {
        return this;
    }

    public int compare(final Object o1, final Object o2)
    {
        return compare((ListObjectId)o1, (ListObjectId)o2);
    }

    /**
     * Porównuje najpierw obiekty nadrzędne, następnie klucze.
     */
    public int compare(final ListObjectId id1, final ListObjectId id2)
    {
        final int result = ownerPool.getDefaultComparator().compare(id1.getOwner(), id2.getOwner());
        if (result != 0) {
            return result;
        } else {
            return ((Comparable)id1.getKey()).compareTo(id2.getKey());
        }
    }

    /**
     * Po deserializacji odtwarza pola ulotne z instancji obszaru
     * zarejestrowanej w metadanych.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        final ListPool pool = (ListPool)getMetaData().getPool(id);
        keyClass = pool.keyClass;
        ownerPool = pool.ownerPool;
    }

    public class ListObjectId extends AbstractPool.AbstractObjectId
    {
        static final long serialVersionUID = 2223362857148097342L;

        /**
         * Identyfikator obiektu nadrzędnego.
         */
        private final OmeaObjectId owner;

        /**
         * Klucz identyfikatora obiektu, pozwalający na jego odróżnienie od
         * innych obiektów o tym samym obiekcie nadrzędnym.
         */
        private final Object key;

        public ListPool getListPool()
        {
            return (ListPool)pool;
        }

        /**
         * Obszar obiektu nadrzędnego.
         */
        public OmeaPool getOwnerPool()
        {
            return owner.getPool();
        }

        /**
         * Identyfikator obiektu nadrzędnego.
         */
        public OmeaObjectId getOwner()
        {
            return owner;
        }

        /**
         * Klucz obiektu.
         */
        public Object getKey()
        {
            return key;
        }

        /**
         * Inicjuje komponenty tożsamości obiektu.
         *
         * @param pool obszar, do którego należy obiekt
         * @param owner identyfikator obiektu nadrzędnego
         * @param key pozwala rozróżnić wiele obiektów o tym samym obiekcie nadrzędnym
         */
        public ListObjectId(final ListPool pool, final OmeaObjectId owner, final Object key)
        {
            super(pool);
            this.key = key;
            this.owner = owner;
        }

        public int hashCode()
        {
            return pool.hashCode() + owner.hashCode() + key.hashCode();
        }

        public boolean equals(final Object obj)
        {
            if (!(obj instanceof ListObjectId)) {
                return false;
            }

            final ListObjectId _obj = (ListObjectId)obj;
            if (!pool.equals(_obj.getPool())) {
                return false;
            }

            return owner.equals(_obj.owner) && key.equals(_obj.key);
        }
    }
}
