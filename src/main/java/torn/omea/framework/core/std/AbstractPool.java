package torn.omea.framework.core.std;

import java.io.Serializable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.utils.QueryUtils;

public abstract class AbstractPool implements OmeaPool, Serializable
{
    static final long serialVersionUID = 4556663493287279133L;

    /**
     * Identyfikator obszaru. Nie może być zmieniony.
     */
    protected final String id;

    /**
     * Metadane, do których należy pool
     */
    protected final ContextMetaData metadata;

    /**
     * Zapamiętany kod skrótu, 0 jeśli jeszcze niewyliczony
     */
    private int hashCode;

    /**
     * @see OmeaPool#getId
     */
    public String getId()
    {
        return id;
    }

    /**
     * @see OmeaPool#getMetaData()
     */
    public ContextMetaData getMetaData()
    {
        return metadata;
    }

    /**
     * @see OmeaPool#contains
     */
    public boolean contains(OmeaObjectId id)
    {
        return equals(id.getPool());
    }

    /**
     * Wspólna klasa identyfikatorów obiektów obszaru.
     */
    public Class commonClass()
    {
        return OmeaObjectId.class;
    }

    /**
     * @return identyfikator puli
     */
    public String toString()
    {
        return id;
    }

    /**
     * Inicjalizuje komponenty obszaru.
     *
     * @param metadata metadane
     * @param id nazwa puli
     */
    protected AbstractPool(final ContextMetaData metadata, final String id)
    {
        this.metadata = metadata;
        this.id = id;
    }

    /**
     * Wylicza i pobiera kod skrótu obszaru
     */
    public int hashCode()
    {
        if (hashCode == 0) {
            hashCode = metadata.hashCode() + id.hashCode();
        }
        return hashCode;
    }

    /**
     * Sprawdza równość obszarów
     */
    public boolean equals(final Object obj)
    {
        return obj == this
                || obj instanceof OmeaPool
                && metadata.equals(((OmeaPool) obj).getMetaData())
                && id.equals(((OmeaPool) obj).getId());
    }

    public static abstract class AbstractObjectId implements OmeaObjectId, Serializable
    {
        static final long serialVersionUID = 7304871327648372332L;

        protected final OmeaPool pool;

        /**
         * Inicjalizuje komponenty tożsamości obiektu.
         *
         * @param pool obszar, do którego należy obiekt
         */
        public AbstractObjectId(final OmeaPool pool)
        {
            this.pool = pool;
        }

        /**
         * Pobiera obszar obiektów.
         */
        public OmeaPool getPool()
        {
            return pool;
        }

        public String toString() {
            return QueryUtils.generateToString(this);
        }
    }
}
