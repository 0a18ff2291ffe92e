/*
 * Holds the shared state of a server-side context: an open flag, a counter for transaction ids and
 * a list of context listeners. Changing the open flag notifies listeners asynchronously with
 * contextOpened or contextClosed. A transaction notice is built up front, but listeners only hear
 * of it when confirmNoticeDelivered is called on the returned confirmation. Lookups by id go
 * through select with an identity query, which subclasses supply, and no local cache is kept.
 */
package torn.omea.framework.server;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.DefaultTransactionNotice;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;

public abstract class ServerContext implements OmeaContext {

    protected final ContextMetaData metadata;

    public ContextMetaData getMetaData() {
        return metadata;
    }

    public ServerContext(ContextMetaData metadata) {
        this.metadata = metadata;
    }

    /**
     * A one-element array lets the final field act both as the lock and as the mutable flag.
     */
    private final boolean[] open = new boolean[] {true};

    public boolean isOpen() {
        synchronized (open) {
            return open[0];
        }
    }

    public void setOpen(boolean open) {
        synchronized (this.open) {
            // Returning when the value is unchanged means listeners hear only of a real
            // transition; for example, setOpen(true) on an open context fires nothing.
            if (this.open[0] == open) return;
            this.open[0] = open;
        }
        // Fired after leaving the lock, so listener code never runs while the flag's monitor is
        // held.
        fireContextOpenedClosed(open);
    }


    /**
     * Holds the last id handed out; it starts at 0, so the first sequence returned is 1.
     */
    private final long[] transactionSequence = new long[] {0};

    protected Object getNextTransactionSequence() {
        synchronized (transactionSequence) {
            // Pre-incrementing under the lock gives each caller a distinct, increasing value,
            // boxed as a Long.
            return new Long(++transactionSequence[0]);
        }
    }



    /**
     * A copy-on-write list, so the fire methods iterate over a snapshot and listeners added or
     * removed during a notification do not disturb the loop.
     */
    private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();

    public void addContextListener(ContextListener listener) {
        listeners.add(listener);
    }

    public void removeContextListener(ContextListener listener) {
        listeners.remove(listener);
    }

    /**
     * Uses the next sequence number as the notice id; for example, the third call on a new context
     * gets id 3.
     */
    public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set<OmeaObjectId> created, Set<OmeaObjectId> changed, Set<OmeaObjectId> deleted) {
        return createTransactionNoticeDeliverConfirmation(getNextTransactionSequence(), created, changed, deleted);
    }

    protected TransactionNoticeDeliverConfirmation createTransactionNoticeDeliverConfirmation(final Object id, final Set<OmeaObjectId> created, final Set<OmeaObjectId> changed, final Set<OmeaObjectId> deleted) {
        // The notice is built immediately, while listeners are told only later, from
        // confirmNoticeDelivered.
        final TransactionNotice notice = createTransactionConfirmation(id, created, changed, deleted);
        return new TransactionNoticeDeliverConfirmation() {

            private boolean dispatched = false;

            public TransactionNotice getNotice() {
                return notice;
            }

            // Synchronized with a flag so that the assertion catches a second confirmation when
            // assertions are enabled.
            public synchronized void confirmNoticeDelivered() {
                assert !dispatched;
                dispatched = true;
                // Listeners are called on the thread that confirms delivery, one after another in
                // list order.
                fireTransactionCommited(notice);
            }

        };
    }

    private void fireTransactionCommited(TransactionNotice transaction) {
        OmeaLogger.getLogger("torn.omea.server").log(Level.FINE, "Starting transaction notification dispatcher thread");
        OmeaLogger.getLogger("torn.omea.server").log(Level.FINE, "Sending transaction notification to "+listeners.size()+" context listeners");
        for (ContextListener listener : listeners) listener.transactionCommited(transaction);
    }

    private void fireContextOpenedClosed(final boolean open) {
        // Listener callbacks run in a separately started task rather than on the thread that
        // called setOpen.
        Threads.startAsynchronous(
                true, new Runnable() {
            public void run() {
                if (open) {
                    for (ContextListener listener : listeners) {
                        listener.contextOpened();
                    }
                }
                else {
                    for (ContextListener listener : listeners) {
                        listener.contextClosed();
                    }
                }
            }
        });
    }

    private static TransactionNotice createTransactionConfirmation(final Object id, final Set<OmeaObjectId> created, final Set<OmeaObjectId> changed, final Set<OmeaObjectId> deleted) {
        // A null set becomes an empty set, and any other set is wrapped as an unmodifiable view,
        // so listeners cannot change it through the notice.
        return new DefaultTransactionNotice(
                id,
                created == null ? Collections.<OmeaObjectId>emptySet() : Collections.unmodifiableSet(created),
                changed == null ? Collections.<OmeaObjectId>emptySet() : Collections.unmodifiableSet(changed),
                deleted == null ? Collections.<OmeaObjectId>emptySet() : Collections.unmodifiableSet(deleted));
    }

    /**
     * No cache is kept, so this returns null for every id.
     */
    public OmeaObject getCached(OmeaObjectId id) {
        return null;
    }

    public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException {
        // When errorIfNone is false the result is null; otherwise an
        // OmeaObjectUnavailableException for the id is thrown.
        if (!errorIfNone) return null;
        throw new OmeaObjectUnavailableException(id);
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        // A closed context fails before any query is run.
        if (!isOpen()) throw OmeaErrors.contextNotConnected();

        // Only the first result of the identity query built by Queries.is is returned.
        QueryResult result = select(Queries.is(id));
        if (!result.hasNext()) throw OmeaErrors.objectDoesNotExist(id);
        return result.next();
    }

    public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
        if (!isOpen()) throw OmeaErrors.contextNotConnected();

        QueryResult result = select(Queries.is(id));
        if (result.hasNext()) return result.next();
        // A missing object gives null unless errorIfNone asks for the objectDoesNotExist error.
        if (errorIfNone) throw OmeaErrors.objectDoesNotExist(id);
        return null;
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor) {
        assert false;
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        assert false;
    }

}
