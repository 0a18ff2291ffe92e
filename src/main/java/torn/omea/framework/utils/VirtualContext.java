/*
 * Relays context events to its own listener list. It registers itself with the underlying
 * DedicatedContext and passes each commit, open and close on to every listener added here.
 * Registration, removal and dispatch share the instance lock, so another thread cannot change the
 * list during a dispatch.
 */
package torn.omea.framework.utils;

import java.util.Iterator;
import java.util.LinkedList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

public class VirtualContext extends DedicatedContext implements ContextListener
{
    private final LinkedList listeners = new LinkedList();

    public VirtualContext(OmeaContext master)
    {
        super(master);
        // super is needed to register with the parent's mechanism; the overriding
        // addContextListener would only add this object to its own list.
        super.addContextListener(this);
    }

    public synchronized void addContextListener(ContextListener l)
    {
        listeners.add(l);
    }

    public synchronized void removeContextListener(ContextListener l)
    {
        listeners.remove(l);
    }

    public synchronized void transactionCommited(TransactionNotice notice)
    {
        for(Iterator itr = listeners.iterator(); itr.hasNext();)
        {
            ContextListener cl = (ContextListener) itr.next();
            cl.transactionCommited(notice);
        }
    }

    public synchronized void contextOpened()
    {
        for(Iterator itr = listeners.iterator(); itr.hasNext();)
        {
            ContextListener oml = (ContextListener) itr.next();
            oml.contextOpened();
        }
    }

    public synchronized void contextClosed()
    {
        for(Iterator itr = listeners.iterator(); itr.hasNext();)
        {
            ContextListener oml = (ContextListener) itr.next();
            oml.contextClosed();
        }
    }
}
