/*
 * Records, for each object of a set model, which other objects were read while computing something
 * for it, and turns context events into per-object change notifications. A computation gets an
 * AccessionTracer from getTracer and reports each id it reads; the first read of a different
 * object stores the tracer in idToHandler. When a transaction commits or an editable context
 * reports an object change, updateObjectsBecauseOfAccessed runs on the Swing thread. It fires a
 * change for each changed id that is in the set and for each tracked object whose own id or any
 * read id changed, and drops the matching handlers. fetchObject asks the context to load an object
 * asynchronously, reporting progress through the inherited transfer state. Whole-set refreshes
 * clear all tracking.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class OmeaFunctionSupport extends ObjectTransferSupport
        implements ObjectChangesModel<OmeaObjectId>, ObjectSetListener<OmeaObjectId>,
        ContextListener, EditableContextListener
{
    private final OmeaContext context;
    private final ObjectChangesSupport<OmeaObjectId> changesSupport;
    private final ObjectSetModel<OmeaObjectId> objects;

    public OmeaFunctionSupport(ObjectSetModel<OmeaObjectId> objects, OmeaContext context)
    {
        this.context = context;
        this.objects = objects;

        // Change events are tied to the same object space as the watched set.
        this.changesSupport = new ObjectChangesSupport<OmeaObjectId>(objects.getSpace());

        // Registration happens at construction, so this instance receives set events, context
        // events and, for editable contexts, edit events from the start.
        objects.addObjectSetListener(this);
        context.addContextListener(this);

        if (context instanceof EditableContext)
            ((EditableContext)context).addEditableContextListener(this);
    }

    public ObjectSetModel<OmeaObjectId> getObjects()
    {
        return objects;
    }

    public ObjectSpace getSpace()
    {
        return objects.getSpace();
    }

    /**
     * transferStarted runs first, and every outcome ends the transfer on the Swing thread. An
     * object reported as not existing counts as completed without firing a change. Any other error
     * marks the transfer as failed. Success fires a change for source, which also drops source's
     * handler.
     */
    public void fetchObject(final OmeaObjectId source, final OmeaObjectId missing)
    {
        transferStarted();

        context.getLater(missing, new QueryMonitor()
        {
            // The loaded object itself is not used here; only the completion or error callbacks
            // matter.
            public void performObject(OmeaObject object)
            {
            }

            public void queryError(final OmeaException error)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A missing object is treated as a finished fetch, not a failure, so no
                        // transfer error is raised for it.
                        if (OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException)
                            transferCompleted();
                        else
                        {
                            error.printStackTrace();

                            // The failed state is set before the error is reported, so error
                            // listeners see the transfer already failed.
                            transferFailed();
                            transferError(error);
                        }
                    }
                });
            }

            public void queryCompleted()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        transferCompleted();
                        fireObjectChanged(source);
                    }
                });
            }
        });
    }

    // -------------------------------------------------------------------------
    // omea objects accession tracing

    private final HashMap<OmeaObjectId, Handler> idToHandler = new HashMap<OmeaObjectId, Handler>();

    /**
     * An existing handler is reused so accesses accumulate in one list. A new handler is not
     * stored until it records a read of another object, so objects that read only themselves leave
     * idToHandler untouched.
     */
    public AccessionTracer getTracer(OmeaObjectId id)
    {
        Handler handler = idToHandler.get(id);
        return handler != null ? handler : new Handler(id);
    }

    private class Handler implements AccessionTracer
    {
        /**
         * Created on the first foreign access; null means nothing besides the object itself has
         * been read.
         */
        private ArrayList<OmeaObjectId> accessedObjects = null;
        private final OmeaObjectId id;

        public OmeaObjectId getId()
        {
            return id;
        }

        public Handler(OmeaObjectId id)
        {
            this.id = id;
        }

        public void objectAccessed(OmeaObjectId objectToListen)
        {
            // Reading the object itself is not recorded, because changes to its own id are matched
            // separately in updateIfAnyAccessedChanged.
            if (id.equals(objectToListen))
                return;

            if (accessedObjects == null)
                accessedObjects = new ArrayList<OmeaObjectId>(2);

            // Storing on every foreign access also re-adds a handler that a change event has
            // removed while its tracer is still in use; the put is harmless when the entry is
            // already present.
            idToHandler.put(id, this);

            // The duplicate check is a linear scan, which keeps each id once in the list.
            if (!accessedObjects.contains(objectToListen))
                accessedObjects.add(objectToListen);
        }

        /**
         * Returns true on the first match, either its own id or any read id in changedIds. Before
         * returning true it removes itself through the caller's iterator, which is the only
         * removal that does not break iteration over idToHandler's values.
         */
        public boolean updateIfAnyAccessedChanged(Collection<OmeaObjectId> changedIds,
            Iterator<OmeaFunctionSupport.Handler> useIteratorIfRemove)
        {
            if (changedIds.contains(id))
            {
                useIteratorIfRemove.remove();
                return true;
            }

            if (accessedObjects == null)
                return false;

            for (int i=0, s=accessedObjects.size(); i<s; i++)
            {
                if (changedIds.contains(accessedObjects.get(i)))
                {
                    useIteratorIfRemove.remove();
                    return true;
                }
            }

            return false;
        }
    }

    public void fireObjectChanged(OmeaObjectId id)
    {
        // Dropping the handler means the next getTracer call for this id starts a fresh access
        // list.
        idToHandler.remove(id);
        changesSupport.objectChanged(id);
    }

    public void fireAllObjectsChanged()
    {
        idToHandler.clear();
        changesSupport.allObjectsChanged();
    }

    /**
     * For example, ids {A, B}, where A is in the set, and a handler for X has read B: the first
     * loop collects A, the second collects X and removes X's handler, and then A and X each get
     * one change. The HashSet keeps an id that matches both loops from firing twice.
     */
    private void updateObjectsBecauseOfAccessed(Collection<OmeaObjectId> ids)
    {
        HashSet<OmeaObjectId> changedObjects = null;

        for (Iterator iterator = ids.iterator(); iterator.hasNext();)
        {
            OmeaObjectId id = (OmeaObjectId)iterator.next();

            if (objects.contains(id))
            {
                if (changedObjects == null)
                    changedObjects = new HashSet<OmeaObjectId>(5);

                changedObjects.add(id);
            }
        }

        // Handlers are matched against all of ids, not only the ids that belong to the set.
        for (Iterator<Handler> handlerIterator = idToHandler.values().iterator(); handlerIterator.hasNext();)
        {
            Handler handler = handlerIterator.next();

            if (handler.updateIfAnyAccessedChanged(ids, handlerIterator))
            {
                if (changedObjects == null)
                    changedObjects = new HashSet<OmeaObjectId>(5);

                changedObjects.add(handler.getId());
            }
        }

        if (changedObjects == null)
            return;

        // Firing waits until iteration ends, because fireObjectChanged removes entries from
        // idToHandler and would break the iterator if called inside the loop.
        for (OmeaObjectId changeId : changedObjects)
            fireObjectChanged(changeId);
    }

    // -------------------------------------------------------------------------

    public void contentChanged()
    {
        // Only tracking is reset here; no change event is fired.
        idToHandler.clear();
    }

    public void objectInserted(OmeaObjectId object)
    {
        // do nothing
    }

    public void objectRemoved(OmeaObjectId object)
    {
        idToHandler.remove(object);
    }

    /**
     * Runs later on the Swing thread. Handlers removed while processing changed objects are no
     * longer present when deleted objects are processed, so an object fires at most once per pass
     * for a handler match.
     */
    public void transactionCommited(final TransactionNotice notice)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateObjectsBecauseOfAccessed(notice.getChangedObjects());
                updateObjectsBecauseOfAccessed(notice.getDeletedObjects());
            }
        });
    }

    public void contextOpened()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The finally block completes the transfer even if a listener throws during the
                // refresh, so the transfer state never stays started.
                transferStarted();

                try
                {
                    fireAllObjectsChanged();
                }
                finally
                {
                    transferCompleted();
                }
            }
        });
    }

    public void contextClosed()
    {
        // do nothing
    }

    public void changesCanceled(EditableContext context)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // After discarded edits any computed value may be stale, so every handler is
                // cleared and all objects are reported changed.
                fireAllObjectsChanged();
            }
        });
    }

    public void changesCommited(EditableContext context)
    {
        // do nothing...
    }

    public void errorOccurred(EditableContext context, OmeaException ex)
    {
        // do nothing...
    }

    public void objectChanged(EditableContext context, final OmeaObjectId id)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Wraps the single id so it goes through the same matching as a committed
                // transaction.
                updateObjectsBecauseOfAccessed(Collections.singleton(id));
            }
        });
    }

    public void stateChanged(EditableContext context)
    {
        // do nothing
    }

    // -------------------------------------------------------------------------

    public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}
