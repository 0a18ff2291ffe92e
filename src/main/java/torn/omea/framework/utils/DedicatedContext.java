/*
 * Implements OmeaContext by forwarding each call unchanged to a master context held in a final
 * field, with no state or logic of its own. A subclass can override single methods to change
 * behaviour while every other call still reaches the master.
 */
package torn.omea.framework.utils;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

public class DedicatedContext implements OmeaContext
{
    /**
     * Every method delegates here. It is set once and never replaced, so the wrapper's open state,
     * objects, metadata and query results all come from this one context.
     */
    private final OmeaContext master;

    public boolean isOpen()
    {
        return master.isOpen();
    }

    /**
     * Protected, so instances come only from subclasses or this package. The master is stored as
     * given, with no check.
     */
    protected DedicatedContext(OmeaContext master)
    {
        this.master = master;
    }

    /**
     * Listeners are registered on the master itself, so they receive the master's events, and
     * removeContextListener on this wrapper reaches the same master.
     */
    public void addContextListener(ContextListener l)
    {
        master.addContextListener(l);
    }

    public void removeContextListener(ContextListener l)
    {
        master.removeContextListener(l);
    }

    /**
     * Returns the master's transaction as is; it is not wrapped in a DedicatedIsolatedContext.
     */
    public IsolatedContext createTransaction() throws OmeaException
    {
        return master.createTransaction();
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException
    {
        return master.get(id);
    }

    public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
    {
        return master.get(id, errorIfNone);
    }

    public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
    {
        return master.getCached(id);
    }

    public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
    {
        return master.getCached(id, errorIfNone);
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor)
    {
        master.getLater(id, monitor);
    }

    public ContextMetaData getMetaData()
    {
        return master.getMetaData();
    }

    public QueryResult select(Query query)
    {
        return master.select(query);
    }

    /**
     * maxAllowed passes through untouched, so any limit handling is the master's.
     */
    public QueryResult select(Query query, int maxAllowed)
    {
        return master.select(query, maxAllowed);
    }

    public void selectLater(Query query, QueryMonitor monitor)
    {
        master.selectLater(query, monitor);
    }
}
