/*
 * Keeps the ids that match a query up to date, but each load collects the whole result first. It
 * then reconciles that result against the current set in one event-thread step, removing ids no
 * longer matched and inserting new ones. resetAll does not empty the set. It invalidates the
 * running loader and updater and asks at once for a new lazy load, so a reload shows only the
 * difference. Commit notices remove deleted ids and fit created or changed ids from cached data
 * when allowed, or re-query them through a background TimeoutExecutor.
 */
package torn.omea.gui.models.sets;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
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

public class SimpleSetModel2 extends QuerySetModel implements ContextListener, RefreshmentCoordinationParticipant {

    /**
     * Row limit passed to context.select; when positive, it also sizes the result set.
     */
    private final int maxAllowed;
    private final boolean useLocalFitting;
    private final RefreshmentCoordinator coordinator;
    private Query filter;

    public SimpleSetModel2(OmeaContext context, Query query, RefreshmentCoordinator refreshmentCoordinator) {
        // Defaults: limit 0 and local fitting on.
        this(context, query, refreshmentCoordinator, 0, true);
    }

    public SimpleSetModel2(OmeaContext context, Query query, RefreshmentCoordinator refreshmentCoordinator,
                          int maxAllowed, boolean useLocalFitting) {

        super(context, query.getPool());

        // Assigned before setFilter because its resetAll reads coordinator and may start loading
        // right away.
        this.coordinator = refreshmentCoordinator;
        this.maxAllowed = maxAllowed;
        this.useLocalFitting = useLocalFitting;

        context.addContextListener(this);
        // Triggers the first load; without a coordinator, the loader thread starts from inside the
        // constructor.
        setFilter(query);
    }

    public void setFilter(Query query) {
        assert getPool().equals(query.getPool());
        this.filter = query;
        // The old contents stay visible until the new query's result is reconciled into them.
        resetAll();
    }

    @Override
    public Query getRefreshQuery(){
        return filter;
    }

    @Override
    public void startRefreshment() {
        // loaderTask is named by a string, so the compiler does not catch a rename. The thread
        // object becomes the token that loaders check against.
        loader = Threads.startAsynchronous("DynamicSet asynchronous loader", true, Dynamic.runnable(new MethodInvocation(this, "loaderTask")));
    }

    private final Set<OmeaObjectId> objects = new HashSet<OmeaObjectId>();

    protected Set<OmeaObjectId> createObjects() {
        return objects;
    }

    /**
     * Current loader token; null lets startLazyLoading begin a new load.
     */
    private Thread loader;

    /**
     * Clearing loader before startLazyLoading is what lets a new load start. A loader that is
     * already running then fails its identity check and discards its result.
     */
    public void resetAll(){
        if(coordinator != null)
            coordinator.removeParticipant(this);
        loader = null;
        updaterTask = null;
        startLazyLoading();
    }

    public void startLazyLoading() {
        if(loader != null)
            return;
        if(coordinator != null)
            coordinator.addParticipant(this);
        else
            startRefreshment();
    }

    /**
     * Deregisters and clears loader only while it is still the current loader, so a finishing old
     * thread cannot cancel a newer load.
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
                        coordinator.removeParticipant(SimpleSetModel2.this);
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
                    coordinator.removeParticipant(SimpleSetModel2.this);
                loader = null;
            }
        });
    }

    private void loadData() throws OmeaException {
        final Thread thisLoader = Thread.currentThread();
        QueryResult result = context.select(filter, maxAllowed);
        // Sized from the limit when one is given, otherwise with capacity 16.
        final HashSet<OmeaObjectId> newSet = new HashSet<OmeaObjectId>(maxAllowed > 0 ? maxAllowed : 16);
        // The whole result is read off the event thread before any GUI change, so the view never
        // shows a half-loaded set.
        while(result.hasNext())
            newSet.add(result.next().getId());

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The exception reaches the loader as InvocationTargetException and ends the
                    // load without touching the set.
                    if(thisLoader != loader)
                        throw new RuntimeException("Stop the thread");
                    // Each current id is either found and removed from newSet, or it is missing
                    // from the result and is dropped from the set. Afterwards newSet holds only
                    // ids not yet present. Example: set {a, b} and result {b, c}: a is removed, b
                    // is kept, and c is inserted.
                    for(Iterator<OmeaObjectId> iterator = objects.iterator(); iterator.hasNext();) {
                        OmeaObjectId object = iterator.next();
                        if(!newSet.remove(object)) {
                            iterator.remove();
                            fireObjectRemoved(object);
                        }
                    }
                    for(OmeaObjectId object : newSet) {
                        objects.add(object);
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
     * Applies one id's membership and fires only on a real change.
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

    /**
     * Built on the first background fit, and built again after a reset clears updaterTask.
     */
    private TimeoutExecutor updater = null;
    private BackgroundUpdaterTask updaterTask = null;

    private void fitObjectInBackground(OmeaObjectId id) {
        if(updaterTask == null) {
            updater = new TimeoutExecutor(50, updaterTask = new BackgroundUpdaterTask());
        }
        updater.addObject(id);
    }

    /**
     * Checks a group of ids at once with filter AND oneOf(ids): ids in the result belong, and the
     * rest do not.
     */
    class BackgroundUpdaterTask implements TimeoutExecutor.Task {
        public void performObjects(final Collection objects) throws Throwable {
            SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(SimpleSetModel2.this, "transferStarted")));
            final Set<OmeaObjectId> output;
            try {
                QueryResult result = context.select(Queries.and(filter, Queries.oneOf(objects)));
                output = new HashSet<OmeaObjectId>();
                while(result.hasNext())
                    output.add(result.next().getId());
            }
            catch (final OmeaException e) {
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        transferFailed();
                        transferError(e);
                        // A failed check resets the model, which requests a full reload that is
                        // reconciled against the current set.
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
                        // Drops results from a task that a reset has replaced.
                        if(BackgroundUpdaterTask.this != updaterTask)
                            return;
                        handleObject(id, contains);
                    }
                }
            });
        }
    }

    /**
     * All updates run on the event thread, as the loader's changes do.
     */
    public void transactionCommited(final TransactionNotice notice) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Collection<OmeaObjectId> objects = notice.getDeletedObjects();
                for(OmeaObjectId object : objects) {
                    if(!getPool().equals(object.getPool()))
                        continue;
                    handleObject(object, false);
                }

                objects = notice.getCreatedObjects();
                for(OmeaObjectId object : objects) {
                    if(!getPool().equals(object.getPool()))
                        continue;
                    if(useLocalFitting) {
                        try {
                            // A created id is not in the set yet, so only a positive cached fit
                            // matters; an unavailable object is checked in the background instead.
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
                            // A changed id may join or leave, so the cached answer is applied
                            // either way.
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
     * Reopening the context reloads by resetting on the event thread.
     */
    public void contextOpened() {
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                resetAll();
            }
        });
    }
    /**
     * Closing the context leaves the contents as they are.
     */
    public void contextClosed() {

    }
}
