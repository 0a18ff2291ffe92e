/*
 * Tracks, for each object id, which other objects were read while its value was computed, and
 * turns context events into change notifications for those dependents. A Handler from getTracer
 * records the ids it sees accessed and stores itself in idToHandler on its first access to another
 * object. When a commit or an edit reports ids, every handler whose own id or any accessed id is
 * among them is dropped, and its object is fired as changed through changesSupport. An opened
 * context or cancelled edits clear all handlers and fire a full change. The map and the firing are
 * confined to the Swing event thread, and context callbacks move there with invokeLater.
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

/**
 * @associates OmeaObjectId to Handler
 * @supplierCardinality 0..*
 * @supplierQualifier id
 * @clientRole handlers
 */
public class OmeaTracingSupport implements ObjectChangesModel<OmeaObjectId>, ContextListener, EditableContextListener {
  private final ObjectSpace space;
  private final OmeaContext context;
  private final ObjectChangesSupport<OmeaObjectId> changesSupport;

  public OmeaTracingSupport(final ObjectSpace space, OmeaContext context) {
    this.space = space;
    this.context = context;
    changesSupport = new ObjectChangesSupport<OmeaObjectId>(space);
    context.addContextListener(this);
    // The per-object edit and cancel callbacks further down arrive only when the context is an
    // EditableContext.
    if (context instanceof EditableContext) ((EditableContext)context).addEditableContextListener(this);
  }

  public ObjectSpace getSpace() {
    return space;
  }

  /**
   * Starts a transfer and asks the context to load missing in the background. The loaded object
   * itself is ignored; on completion, source (the object whose value needed it) is fired as
   * changed so that listeners read it again.
   */
  public void fetchObject(final OmeaObjectId source, OmeaObjectId missing, final ObjectTransferSupport transfer) {
    transfer.transferStarted();
    context.getLater(missing,new QueryMonitor() {
      public void performObject(OmeaObject object) { }
      public void queryError(final OmeaException error) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // An object that does not exist counts as a completed transfer, and no change is fired
            // for source.
            if (OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException) {
              transfer.transferCompleted();
            } else {
              error.printStackTrace();
              transfer.transferFailed();
              transfer.transferError(error);
            }
          }
        });
      }

      public void queryCompleted() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            transfer.transferCompleted();
            // Firing also drops source's handler, so the next getTracer call starts a fresh trace.
            fireObjectChanged(source);
          }
        });
      }
    });
  }

  /**
   * Holds only handlers that have recorded at least one access to another object; it is touched
   * only on the event thread, so it needs no locking.
   */
  private final HashMap<OmeaObjectId, Handler> idToHandler = new HashMap<OmeaObjectId, Handler>();

  public AccessionTracer getTracer(OmeaObjectId id) {
    if(!SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("Not a dispatch thread");

    Handler handler = idToHandler.get(id);
    // An unknown id gets a fresh Handler that is not stored yet; it joins the map on its first
    // access to another object, so values that read nothing else are never tracked here.
    return (handler != null) ? handler : new Handler(id);
  }

  private class Handler implements AccessionTracer {
    private ArrayList<OmeaObjectId> accessedObjects = null;
    private final OmeaObjectId id;

    public OmeaObjectId getId() {
      return id;
    }

    public Handler(OmeaObjectId id) {
      this.id = id;
    }

    public void objectAccessed(OmeaObjectId obid) {
      // Reading the object itself is not a dependency, because a change to id already invalidates
      // this handler.
      if(id.equals(obid)) {
        return;
      }

      if (accessedObjects == null)
        accessedObjects = new ArrayList<OmeaObjectId>(2);

      if(!SwingUtilities.isEventDispatchThread())
        throw new RuntimeException("Not a dispatch thread");

      idToHandler.put(id, this);

      // Duplicates are skipped with a linear scan of the list.
      if (!accessedObjects.contains(obid)) accessedObjects.add(obid);
    }

    /**
     * @return true if removed
     */
    public boolean updateIfAnyAccessedChanged(Collection<OmeaObjectId> changedIds, Iterator<Handler> useIteratorIfRemove) {
      // Removal goes through the caller's iterator, which is how an entry can leave idToHandler
      // while values() is being iterated without a ConcurrentModificationException.
      if (changedIds.contains(id)) {
        useIteratorIfRemove.remove();
        return true;
      }
      if (accessedObjects == null) return false;
      int s = accessedObjects.size();
      for (int i=0; i<s; i++) {
        if (changedIds.contains(accessedObjects.get(i))) {
          useIteratorIfRemove.remove();
          return true;
        }
      }
      return false;
    }
  }

  public void fireObjectChanged(OmeaObjectId o) {
    if(!SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("Not a dispatch thread");
    idToHandler.remove(o);
    changesSupport.objectChanged(o);
  }

  public void fireAllObjectsChanged() {
    if(!SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("Not a dispatch thread");

    idToHandler.clear();
    changesSupport.allObjectsChanged();
  }

  /**
   * Example: if the handler for A has accessed [B, C] and ids is {C}, A's entry is removed and A
   * is fired; C itself is fired only if space.isValid(C). Handlers are checked against all of ids,
   * including invalid ones.
   */
  private void updateObjectsBecauseOfAccessed(Collection<OmeaObjectId> ids) {
    HashSet<OmeaObjectId> changedObjects = null;
    for (OmeaObjectId id : ids) {
      if (space.isValid(id)) {
        if (changedObjects == null)
          changedObjects = new HashSet<OmeaObjectId>(5);
        changedObjects.add(id);
      }
    }

    if(!SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("Not a dispatch thread");

    Iterator<Handler> iterator = idToHandler.values().iterator();
    while (iterator.hasNext()) {
      Handler handler = iterator.next();
      if (handler.updateIfAnyAccessedChanged(ids,iterator)) {
        if (changedObjects == null) changedObjects = new HashSet<OmeaObjectId>(5);
        changedObjects.add(handler.getId());
      }
    }

    // Nothing valid changed, and no handler depended on ids.
    if (changedObjects == null) {
      return;
    }

    // Firing waits until the iteration ends, because fireObjectChanged removes from idToHandler
    // and would break the running iterator.
    for (OmeaObjectId id : changedObjects) {
      fireObjectChanged(id);
    }
  }

  /**
   * Changed and deleted ids are handled in two passes; an object fired in the first pass has no
   * handler left for the second.
   */
  public void transactionCommited(final TransactionNotice notice) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateObjectsBecauseOfAccessed(notice.getChangedObjects());
        updateObjectsBecauseOfAccessed(notice.getDeletedObjects());
      }
    });
  }

  public void contextOpened() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fireAllObjectsChanged();
      }
    });
  }

  /**
   * Closing fires nothing; the handlers stay until the next open clears them.
   */
  public void contextClosed() {
  }

  /**
   * A cancel carries no list of ids, so every object is treated as changed.
   */
  public void changesCanceled(EditableContext context) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fireAllObjectsChanged();
      }
    });
  }

  public void changesCommited(EditableContext context) {
  }

  public void errorOccurred(EditableContext context, OmeaException ex) {
  }

  /**
   * A single edited id goes through the same dependency check as a committed transaction.
   */
  public void objectChanged(EditableContext context, final OmeaObjectId id) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateObjectsBecauseOfAccessed(Collections.singleton(id));
      }
    });
  }

  public void stateChanged(EditableContext context) {
  }

  public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    changesSupport.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    changesSupport.removeObjectChangesListener(l);
  }
}
