/*
 * Implements IsolatedContext by forwarding each call unchanged to a wrapped transaction, so a
 * subclass can override selected operations while the rest reach the master. It adds no checks, so
 * any rule on calling order after commitAndClose or rollbackAndClose is left to the master.
 */
package torn.omea.framework.utils;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public class DedicatedIsolatedContext implements IsolatedContext
{
    /**
     * Sole state, fixed at construction. The transaction id, reads, updates and the commit or
     * rollback all go to this one object.
     */
    private final IsolatedContext master;

    public DedicatedIsolatedContext(IsolatedContext master)
    {
        this.master = master;
    }

    public Object getTransactionId()
    {
        return master.getTransactionId();
    }

    public void updateObjects(Collection<OmeaObjectId> objects) throws OmeaException
    {
        master.updateObjects(objects);
    }

    public OmeaObject buildTransitoryObject(Query query) throws OmeaException
    {
        return master.buildTransitoryObject(query);
    }

    /**
     * The confirmation is the master's own object, returned without wrapping.
     */
    public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException
    {
        return master.commitAndClose();
    }

    public void rollbackAndClose() throws OmeaException
    {
        master.rollbackAndClose();
    }

    public QueryResult select(Query query)
    {
        return master.select(query);
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException
    {
        return master.get(id);
    }

    public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
    {
        return master.get(id, errorIfNone);
    }
}
