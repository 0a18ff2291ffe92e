/*
 * Wraps a master context and puts each read behind canRead and each transaction write behind
 * canWrite; as shown, both refuse every pool, so a subclass must override them for any access to
 * succeed. Synchronous gets throw on refusal, cached gets throw an unchecked exception, and
 * deferred gets and selects report to the QueryMonitor. Selects return an ErrorQueryResult, which
 * fails on its first iteration. createTransaction wraps the master transaction in a local class
 * that applies the same checks to gets, selects, transitory objects and updates. A commit notice
 * is dispatched only when at least one changed, created or deleted object lies in a readable pool.
 */
package torn.omea.framework.utils;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

public class SecureContext extends VirtualContext
{
    public SecureContext(OmeaContext master)
    {
        super(master);
    }

    // Denies access to every pool by default
    protected boolean canRead(OmeaPool pool)
    {
        return false;
    }

    protected boolean canWrite(OmeaPool pool)
    {
        // In the shown code this is consulted only by the transaction wrapper's
        // buildTransitoryObject and updateObjects.
        return false;
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException
    {
        // The check uses the pool of the id and runs before the master is touched, so a refused
        // read never reaches super.get.
        if(!canRead(id.getPool()))
            throw new OmeaException("No permission to read " + id);

        return super.get(id);
    }

    public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
    {
        if(!canRead(id.getPool()))
            throw new OmeaException("No permission to read " + id);

        return super.get(id, errorIfNone);
    }

    public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
    {
        // Unlike get, a refusal here is an unchecked RuntimeException, so callers that catch only
        // the declared exceptions will not see it.
        if(!canRead(id.getPool()))
            throw new RuntimeException("No permission to read " + id);

        return super.getCached(id);
    }

    public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
    {
        if(!canRead(id.getPool()))
            throw new RuntimeException("No permission to read " + id);

        return super.getCached(id, errorIfNone);
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor)
    {
        if(!canRead(id.getPool()))
        {
            // Deferred reads get no thrown exception; the refusal goes to the monitor's
            // queryError, and the master is never asked.
            monitor.queryError(new OmeaException("No permission to read " + id));
            return;
        }

        super.getLater(id, monitor);
    }

    public QueryResult select(Query query)
    {
        // A refused select does not throw; the caller gets an ErrorQueryResult that raises the
        // error at the first hasNext or next call.
        if(!canRead(query.getPool()))
            return new ErrorQueryResult(new OmeaException("No permission to read " + query));

        return super.select(query);
    }

    public QueryResult select(Query query, int maxAllowed)
    {
        if(!canRead(query.getPool()))
            return new ErrorQueryResult(new OmeaException("No permission to read " + query));

        // maxAllowed is passed on unchanged once the pool check passes.
        return super.select(query, maxAllowed);
    }

    public void selectLater(Query query, QueryMonitor monitor)
    {
        if(!canRead(query.getPool()))
        {
            monitor.queryError(new OmeaException("No permission to read " + query));
            return;
        }

        super.selectLater(query, monitor);
    }

    public IsolatedContext createTransaction() throws OmeaException
    {
        // A local class, so its checks call this SecureContext's canRead and canWrite, and a
        // subclass's overrides govern transactions as well.
        class SecureIsolatedContext extends DedicatedIsolatedContext
        {
            public SecureIsolatedContext(IsolatedContext master)
            {
                super(master);
            }

            public OmeaObject get(OmeaObjectId id) throws OmeaException
            {
                if(!canRead(id.getPool()))
                    throw new OmeaException("No permission to read " + id);

                return super.get(id);
            }

            public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
            {
                if(!canRead(id.getPool()))
                    throw new OmeaException("No permission to read " + id);

                return super.get(id, errorIfNone);
            }

            public QueryResult select(Query query)
            {
                if(!canRead(query.getPool()))
                    return new ErrorQueryResult(new OmeaException("No permission to read " + query));

                return super.select(query);
            }
            public OmeaObject buildTransitoryObject(Query query) throws OmeaException
            {
                // Building a transitory object needs write permission on the query's pool, not
                // read permission.
                if(!canWrite(query.getPool()))
                    throw new OmeaException("No permission to write " + query);

                return super.buildTransitoryObject(query);
            }

            public void updateObjects(Collection<OmeaObjectId> objects) throws OmeaException
            {
                // Every element is checked before super.updateObjects runs, so one unwritable pool
                // rejects the whole batch and nothing is passed on.
                for(Iterator iterator = objects.iterator(); iterator.hasNext();)
                {
                    OmeaObject object = (OmeaObject) iterator.next();
                    if(!canWrite(object.getPool()))
                        throw new OmeaException("No permission to write " + object.getPool());
                }

                super.updateObjects(objects);
            }
        }

        // The transaction comes from super.createTransaction and is wrapped, so the overridden
        // methods check permissions before delegating to it.
        return new SecureIsolatedContext(super.createTransaction());
    }

    /**
     * Returns true as soon as one id in any of the three lists is in a readable pool. If the lists
     * are empty or no pool is readable, the notice is suppressed. Example: an unreadable changed
     * id plus a readable deleted id returns true in the third loop.
     */
    public boolean shouldDispatchNotification(TransactionNotice notice)
    {
        for(Iterator ids = notice.getChangedObjects().iterator(); ids.hasNext();)
        {
            OmeaObjectId id = (OmeaObjectId) ids.next();
            if(canRead(id.getPool()))
                return true;
        }

        for(Iterator ids = notice.getCreatedObjects().iterator(); ids.hasNext();)
        {
            OmeaObjectId id = (OmeaObjectId) ids.next();
            if(canRead(id.getPool()))
                return true;
        }

        for(Iterator ids = notice.getDeletedObjects().iterator(); ids.hasNext();)
        {
            OmeaObjectId id = (OmeaObjectId) ids.next();
            if(canRead(id.getPool()))
                return true;
        }

        return false;
    }

    public void transactionCommited(TransactionNotice notice)
    {
        // VirtualContext forwards the notice to each listener registered on this context.
        super.transactionCommited(notice);
    }
}
