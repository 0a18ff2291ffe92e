/*
 * Keeps a set of object ids matching a query and keeps it current as transactions commit. A load
 * runs the query on a separate thread, started either at once or after registering with a
 * RefreshmentCoordinator, and passes ids to the Swing event thread in growing batches or in one
 * go. Commit notices are handled on the event thread. Deletions drop ids, and creations and
 * changes are tested against cached data when useLocalFitting is set. Anything not decided locally
 * is re-queried through a background TimeoutExecutor. The loader and updaterTask fields act as
 * tokens, and resetAll replaces them so that results from an older run are dropped.
 */
package torn.omea.gui.models.sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.models.RefreshmentCoordinationParticipant;
import torn.omea.gui.models.RefreshmentCoordinator;
import torn.omea.utils.Threads;
import torn.omea.utils.TimeoutExecutor;

/**
 * A SimpleSetModel loads instances that fit in query. It may use cached instance or fit instance in alternative
 * thread
 */
public class SimpleSetModel extends QuerySetModel implements RefreshmentCoordinationParticipant, ContextListener {

    /**
     * Passed to context.select as the row limit for the initial load; the short constructor passes
     * 0.
     */
    private final int maxAllowed;
    private final boolean useLocalFitting;
    /**
     * When true, loadData never sends an intermediate batch and hands all ids to the event thread
     * in one call once the result is exhausted.
     */
    private final boolean instantLoading;
    private final RefreshmentCoordinator coordinator;
    /**
     * Query that currently defines membership; read by the loader thread, the background updater
     * and the commit handler.
     */
    private Query filter;

    /**
     * Creates a model with default parameters.
     * @param context A context to connect with
     * @param query A query that specifies contents of a model
     * @param refreshmentCoordinator A coordinator for lazy loading
     */
    public SimpleSetModel(OmeaContext context, Query query, RefreshmentCoordinator refreshmentCoordinator) {
        // Defaults: limit 0, local fitting on, and batched rather than instant loading.
        this(context, query, refreshmentCoordinator, 0, true, false);
    }

    /**
     * Creates a model with specified parameters.
     * @param context A context to connect with
     * @param query A query that specifies contents of a model
     * @param refreshmentCoordinator A coordinator for lazy loading
     * @param maxAllowed Maximum number of instances selected by the query
     * @param useLocalFitting True if this model can use cached instances for fitting operations
     * @param instantLoading True if this model should insert all instances in GUI at once after they are read from the database,
     * instead of in growing batches
     */
    public SimpleSetModel(OmeaContext context, Query query, RefreshmentCoordinator refreshmentCoordinator,
                          int maxAllowed, boolean useLocalFitting, boolean instantLoading) {

        super(context, query.getPool());

        // Fields are assigned before setFilter because setFilter calls resetAll, which reads
        // coordinator.
        this.coordinator = refreshmentCoordinator;
        this.maxAllowed = maxAllowed;
        this.useLocalFitting = useLocalFitting;
        this.instantLoading = instantLoading;

        // Registers for commit and open/close notices for the whole lifetime of the model.
        context.addContextListener(this);
        setFilter(query);
    }

    /**
     * Sets a new filter and reloads the model
     * @param query New filter to load data
     */
    public void setFilter(Query query) {
        // The filter must select from the pool the model was built for, because the commit
        // handlers only consider ids whose pool equals getPool().
        assert getPool().equals(query.getPool());
        this.filter = query;
        // Drops the current contents so that the new filter takes effect on the next lazy load.
        resetAll();
    }

    @Override
    public Query getRefreshQuery(){
        return filter;
    }

    @Override
    public void startRefreshment() {
        // The thread runs loaderTask, which is named by a string through MethodInvocation, so the
        // compiler does not catch a rename of that method. The returned thread becomes the token
        // that the loader compares itself against.
        loader = Threads.startAsynchronous("DynamicSet asynchronous loader", true, Dynamic.runnable(new MethodInvocation(this, "loaderTask")));
    }

    private final Set<OmeaObjectId> objects = new HashSet<OmeaObjectId>();

    /**
     * Returns the field itself rather than a new set, so the set returned here is the one this
     * class edits.
     */
    protected Set<OmeaObjectId> createObjects() {
        return objects;
    }

    /**
     * Identity of the active loader thread; null means no load is running or pending, which lets
     * startLazyLoading begin one.
     */
    private Thread loader;

    /**
     * Withdraws from the coordinator and clears both tokens, so a running loader or background
     * task sees that it has been superseded and stops delivering results.
     */
    public void resetAll(){
        if(coordinator != null)
            coordinator.removeParticipant(this);
        loader = null;
        updaterTask = null;
        objects.clear();
        super.resetAll();
    }

    /**
     * Brings one id's membership in line with shouldBe and fires an event only on a real change,
     * so repeated notices for the same id fire no duplicate events.
     */
    private void handleObject(OmeaObjectId object, boolean shouldBe) {
        if(objects.contains(object) == shouldBe)
            return;
        if(shouldBe) {
            objects.add(object);
            fireObjectInserted(object);
        }
        else {
            objects.remove(object);
            fireObjectRemoved(object);
        }
    }

    @Override
    public void startLazyLoading() {
        // A non-null loader means a load is already running or queued, so repeated calls do
        // nothing.
        if(loader != null)
            return;
        // With a coordinator, loading waits until the coordinator calls startRefreshment; without
        // one, it begins immediately.
        if(coordinator != null)
            coordinator.addParticipant(this);
        else
            startRefreshment();
    }

    /**
     * Runs on the loader thread. It reports start, completion and failure to the event thread via
     * invokeLater. It deregisters and clears loader only if this thread is still the current
     * loader, because a reset may already have installed a newer one.
     */
    public void loaderTask() {
        final Thread thisLoader = Thread.currentThread();
        SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(this, "transferStarted")));
        try {
            loadData();
        }
        catch (final OmeaException e) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    transferFailed();
                    transferError(e);
                    if(thisLoader != loader)
                        return;
                    if(coordinator != null)
                        coordinator.removeParticipant(SimpleSetModel.this);
                    loader = null;
                }
            });
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                transferCompleted();
                if(thisLoader != loader)
                    return;
                if(coordinator != null)
                    coordinator.removeParticipant(SimpleSetModel.this);
                loader = null;
            }
        });
    }

    private void loadData() throws OmeaException {
        final Thread thisLoader = Thread.currentThread();
        // Blocks the loader thread while the query runs; an OmeaException here ends the load
        // through the failure branch of loaderTask.
        QueryResult result = context.select(filter, maxAllowed);
        final ArrayList<OmeaObjectId> awaitingToSendToGUI = new ArrayList<OmeaObjectId>(18);
        // Batch size, also used as the flush threshold. It grows by ceil(1.5 × size), giving
        // batches of 1, 2, 3, 5, 8, 12 and 18 ids, so the first rows appear quickly and later ones
        // cost fewer event-thread round trips.
        int addAtOnce = 1;
        while(result.hasNext()) {
            awaitingToSendToGUI.add(result.next().getId());
            if(instantLoading || awaitingToSendToGUI.size() < addAtOnce)
                continue;
            try {
                // invokeAndWait holds the loader until the event thread has drained the list, so
                // the list is used by only one thread at a time.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // An exception thrown inside invokeAndWait reaches this thread as
                        // InvocationTargetException, which ends loadData quietly once a reset has
                        // replaced this loader.
                        if(thisLoader != loader)
                            throw new RuntimeException("Stop the thread");
                        while(!awaitingToSendToGUI.isEmpty()) {
                            // Taking from the end keeps each removal cheap; as a result, the ids
                            // in a batch are inserted in reverse order.
                            OmeaObjectId object = awaitingToSendToGUI.remove(awaitingToSendToGUI.size() - 1);
                            // add returns false for an id already present, so a duplicate in the
                            // result fires no second insertion.
                            if(SimpleSetModel.this.objects.add(object))
                                fireObjectInserted(object);
                        }
                    }
                });
            }
            catch (InterruptedException e) {
                // On interruption the load stops with whatever has been delivered so far, and
                // loaderTask still reports completion.
                e.printStackTrace();
                return;
            }
            catch (InvocationTargetException e) {
                return;
            }
            addAtOnce = (int) Math.ceil(1.5*addAtOnce);
        }
        // Sends the remainder: the whole result when instantLoading is set, otherwise the partial
        // last batch.
        if(awaitingToSendToGUI.isEmpty())
            return;
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    if(thisLoader != loader)
                        throw new RuntimeException("Stop the thread");
                    while(!awaitingToSendToGUI.isEmpty()) {
                        OmeaObjectId object = awaitingToSendToGUI.remove(awaitingToSendToGUI.size() - 1);
                        if(SimpleSetModel.this.objects.add(object))
                            fireObjectInserted(object);
                    }
                }
            });
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        catch (InvocationTargetException e) {
            return;
        }
    }

    /**
     * Created on the first background fit, and created again after a reset has cleared
     * updaterTask.
     */
    private TimeoutExecutor updater = null;
    /**
     * Token for the current background task; a reset sets it to null, so the next fit builds a new
     * executor and task.
     */
    private BackgroundUpdaterTask updaterTask = null;

    /**
     * Queues an id whose membership cannot be decided from cached data, so that it is checked
     * against the database.
     */
    private void fitObjectInBackground(OmeaObjectId id) {
        if(updaterTask == null) {
            updater = new TimeoutExecutor(50, updaterTask = new BackgroundUpdaterTask());
        }
        updater.addObject(id);
    }

    /**
     * Checks a group of ids by selecting filter AND oneOf(ids). An id in the result belongs in the
     * set, and every other queried id does not.
     */
    class BackgroundUpdaterTask implements TimeoutExecutor.Task {
        public void performObjects(final Collection objects) throws Throwable {
            SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(SimpleSetModel.this, "transferStarted")));
            final Set<OmeaObjectId> output;
            try {
                QueryResult result = context.select(Queries.and(filter, Queries.oneOf(objects)));
                output = new HashSet<OmeaObjectId>();
                while(result.hasNext())
                    output.add(result.next().getId());
            }
            catch (final OmeaException e) {
                // On a failed check the model is reset on the event thread, which also clears
                // updaterTask.
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        transferFailed();
                        transferError(e);
                        resetAll();
                    }
                });
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    transferCompleted();
                    for(Object object : objects) {
                        OmeaObjectId id = (OmeaObjectId)object;
                        boolean contains = output.contains(id);
                        // Stops applying results once a reset has replaced this task, so stale
                        // answers cannot overwrite a fresh load.
                        if(BackgroundUpdaterTask.this != updaterTask)
                            return;
                        handleObject(id, contains);
                    }
                }
            });
        }
    }

    /**
     * Moves all handling onto the event thread, matching the loader, which also edits objects only
     * inside event-thread runnables.
     */
    public void transactionCommited(final TransactionNotice notice) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Collection<OmeaObjectId> objects = notice.getDeletedObjects();
                for(OmeaObjectId object : objects) {
                    // Ids from other pools are skipped, since only ids of this model's pool are
                    // tracked.
                    if(!getPool().equals(object.getPool()))
                        continue;
                    handleObject(object, false);
                }

                objects = notice.getCreatedObjects();
                for(OmeaObjectId object : objects) {
                    if(!getPool().equals(object.getPool()))
                        continue;
                    // fitsCached decides from locally cached data. If the object is not available
                    // there, the id falls back to a database check.
                    if(useLocalFitting) {
                        try {
                            // A newly created id cannot be in the set yet, so only a positive
                            // answer needs action.
                            if(filter.fitsCached(context, object))
                                handleObject(object, true);
                        }
                        catch (OmeaObjectUnavailableException e) {
                            fitObjectInBackground(object);
                        }
                    }
                    else {
                        fitObjectInBackground(object);
                    }
                }

                objects = notice.getChangedObjects();
                for(OmeaObjectId object : objects) {
                    if(!getPool().equals(object.getPool()))
                        continue;
                    if(useLocalFitting) {
                        try {
                            // A changed id may join or leave the set, so the cached answer is
                            // applied either way.
                            handleObject(object, filter.fitsCached(context, object));
                        }
                        catch (OmeaObjectUnavailableException e) {
                            fitObjectInBackground(object);
                        }
                    }
                    else {
                        fitObjectInBackground(object);
                    }
                }
            }
        });
    }

    /**
     * Resets after the context opens, deferred to the event thread like the other updates.
     */
    public void contextOpened() {
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                resetAll();
            }
        });
    }

    /**
     * Closing the context leaves the current contents in place.
     */
    public void contextClosed() {

    }
}
