/*
 * Provides an editable layer over a master context. Reads look first in the map of editable
 * copies, then in the open transaction if there is one, else in the master. Edited copies are
 * recorded as unsynchronized. Those records are flushed into a lazily created IsolatedContext by
 * safepoint or commit, and rollback drops everything. State, error and change events go to the
 * editable-context listeners, while master events are passed on through the ContextListener
 * callbacks.
 */
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.HashMap;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Provide editable context for Omea objects that are made available by other contexts.
 * <p/>
 * TODO Nie jestem do konca przekonany, czy metody contextClosed() i contextOpened()
 * powinny nas interesowac, bo wtedy kazdy obiekt bedzie mial informacje o zrzuconych
 * zmianach, a kontekst moze byc zamkniety/otwarty w dowolnej chwili.
 */
public class TransactionContext extends AbstractContext
        implements EditableContext, ContextListener
  {
  /**
   * Serves reads, metadata, the open state and new transactions; this context registers as its
   * listener for as long as it is in use.
   */
  private final OmeaContext master;

  /**
   * ObjectId -> editable OmeaObject
   * Editable copies handed out by this context; null when there are none.
   */
  private HashMap all = null;

  /**
   * ObjectId -> OmeaObject
   * Elements that has been changed locally, but not updated in the transaction.
   * The map is set to null once its elements have been passed to the transaction.
   */
  private HashMap unsynchronized = null;

  /**
   * Isolated context which is used to store objects in the database.
   * Created on demand when changes are flushed or a transitory object is built.
   */
  private IsolatedContext transaction = null;



  @Override
  public boolean isOpen()
    {
    return master.isOpen();
    }



  public TransactionContext(final OmeaContext master)
    {
    this.master = master;
    // Registration happens in the constructor, and dispose is what undoes it, so every instance
    // should be disposed when it is no longer needed.
    master.addContextListener(this);
    } // constructor()



  public void dispose()
    {
    master.removeContextListener(this);
    } // #dispose()



  public synchronized void rollback()
    {
    // Like the other asserts here, this check only runs when assertions are enabled, so callers
    // must themselves avoid rolling back during a commit.
    assert editable && !commiting;
    if (transaction != null)
      {
      try
        {
        transaction.rollbackAndClose();
        }
      catch (final OmeaException e)
        {
        // Returning early keeps the transaction and both maps, so a failed rollback leaves every
        // pending edit in place.
        fireErrorOccured(e);
        return;
        }

      transaction = null;
      }

    // Dropping all editable copies makes later reads fall back to the master, because the
    // transaction has been cleared too.
    all = null;
    unsynchronized = null;

    fireChangesCanceled();
    fireStateChanged();
    } // #rollback()



  public synchronized void commit()
    {
    assert editable && !commiting;
    // Nothing was flushed or pending, so no events fire; editable copies that were fetched but
    // never changed stay in the map.
    if (unsynchronized == null && transaction == null) return;

    // The flag is raised before any work so listeners see the committing state and the asserts in
    // the editing methods reject changes meanwhile.
    commiting = true;
    fireStateChanged();

    try
      {
      if (unsynchronized != null)
        {
        if (transaction == null) transaction = createTransaction();
        transaction.updateObjects(new ArrayList<OmeaObjectId>(unsynchronized.values()));
        // Cleared only after updateObjects succeeds, so if the flush throws, the changes stay
        // pending for another commit.
        unsynchronized = null;
        }

      assert transaction != null;
      // The notice is confirmed as delivered immediately after the commit returns.
      transaction.commitAndClose().confirmNoticeDelivered();
      }
    catch (final OmeaException e)
      {
      // On failure the transaction object is kept, and unsynchronized may already be null if the
      // flush succeeded but the commit itself threw.
      commiting = false;
      fireStateChanged();
      fireErrorOccured(e);
      return;
      } // try-catch

    // Success discards the closed transaction and every editable copy; listeners get stateChanged
    // before changesCommited.
    transaction = null;
    all = null;
    commiting = false;
    fireStateChanged();
    fireChangesCommited();
    } // #commit()



  /**
   * Flushes pending edits into the transaction without committing, so later get calls see them
   * through the transaction; on failure the edits stay pending.
   */
  public synchronized void safepoint()
    {
    assert editable && !commiting;
    if (unsynchronized == null) return;

    try
      {
      if (transaction == null) transaction = createTransaction();
      transaction.updateObjects(new ArrayList<OmeaObjectId>(unsynchronized.values()));
      unsynchronized = null;
      }
    catch (final OmeaException e)
      {
      fireErrorOccured(e);
      }
    } // #safepoint()



  @Override
  public ContextMetaData getMetaData()
    {
    return master.getMetaData();
    }



  @Override
  public IsolatedContext createTransaction() throws OmeaException
    {
    return master.createTransaction();
    }



  @Override
  public synchronized OmeaObject getCached(final OmeaObjectId id)
          throws OmeaObjectDoesNotExistException
    {
    // Lookup order is the local editable copy, then the master cache; the transaction is never
    // consulted here.
    if (all != null)
      {
      OmeaObject o = (OmeaObject) all.get(id);
      if (o != null) return o;
      }
    return master.getCached(id);
    } // #getCached(OmeaObjectId)



  @Override
  public synchronized OmeaObject getCached(final OmeaObjectId id, final boolean required)
          throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
    {
    if (all != null)
      {
      OmeaObject o = (OmeaObject) all.get(id);
      if (o != null) return o;
      }
    return master.getCached(id, required);
    }



  @Override
  public synchronized OmeaObject get(final OmeaObjectId id) throws OmeaException
    {
    if (all != null)
      {
      OmeaObject o = (OmeaObject) all.get(id);
      if (o != null) return o;
      }

    // With a transaction open, reads go through it so flushed but uncommitted changes are visible.
    return transaction == null ? master.get(id) : transaction.get(id);
    } // #get(OmeaObjectId)



  @Override
  public OmeaObject get(final OmeaObjectId id, final boolean helpful)
          throws OmeaException
    {
    if (all != null)
      {
      OmeaObject o = (OmeaObject) all.get(id);
      if (o != null) return o;
      }

    return transaction == null ? master.get(id, helpful) : transaction.get(id, helpful);
    }



  @Override
  public synchronized void getLater(final OmeaObjectId id, final QueryMonitor monitor)
    {
    // A local editable copy is delivered synchronously, followed at once by queryCompleted;
    // otherwise the master serves the request.
    if (all != null)
      {
      OmeaObject o = (OmeaObject) all.get(id);
      if (o != null)
        {
        monitor.performObject(o);
        monitor.queryCompleted();
        return;
        }
      }
    master.getLater(id, monitor);
    }



  @Override
  public QueryResult select(final Query query)
    {
    // TODO Moze uwzgledniac tez obiekty w tworzeniu?
    return transaction == null ? master.select(query) : transaction.select(query);
    } // #select(Query)



  @Override
  public QueryResult select(final Query query, final int maxCount)
    {
    // This overload and selectLater always query the master, even while a transaction is open.
    return master.select(query, maxCount);
    }



  @Override
  public void selectLater(final Query query, final QueryMonitor monitor)
    {
    master.selectLater(query, monitor);
    }



  /**
   * Passes notices from the master straight on to this context's own listeners.
   */
  @Override
  public void transactionCommited(final TransactionNotice notice)
    {
    // TODO Sprawdzic czy aby nie nadpisujemy takich rzeczy, co wymagaja SAFEPOINTa?
    fireTransactionCommited(notice);
    }



  @Override
  public void contextOpened()
    {
    // TODO Przywrocic commit i informacje do uzytkownika?
    synchronized (this)
      {
      // A reopen during a commit is reported as an error but leaves the commit flag unchanged; the
      // open event is fired outside the lock.
      if (commiting)
        {
        fireErrorOccured(OmeaErrors.contextNotConnected());
        }
      }
    fireContextOpened();
    }



  @Override
  public void contextClosed()
    {
    synchronized (this)
      {
      if (commiting)
        {
        fireErrorOccured(OmeaErrors.contextNotConnected());
        } // TODO Zeby nei przerywac
      }

    fireContextClosed();
    } // #contextClosed()



  @Override
  public synchronized void notifyObjectChanged(final OmeaObject obj)
    {
    // Expects obj to be the very copy registered in all for its id; because the map is keyed by
    // id, repeated changes keep one entry.
    assert editable && !commiting;

    OmeaObjectId id = obj.getId();
    assert all != null && all.get(id) == obj;

    if (unsynchronized == null)
      unsynchronized = new HashMap();
    unsynchronized.put(id, obj);

    fireObjectChanged(id);
    } // #notifyObjectChanged(OmeaObject)



  /**
   * Starts true and is the value isEditable reports.
   */
  private boolean editable = true;



  @Override
  public synchronized boolean isEditable()
    {
    return editable;
    }



  @Override
  public synchronized boolean isDirty()
    {
    // Dirty as soon as any editable copy exists or a transaction is open, even if nothing was
    // changed yet.
    return all != null || transaction != null;
    }



  /**
   * True only while commit is running; set and cleared inside commit.
   */
  private boolean commiting = false;



  @Override
  public synchronized boolean isCommiting()
    {
    return commiting;
    }



  /**
   * Creates the map of editables if it is not present yet.
   * <p/>
   * TODO Nie gwarantuje nam, ze juz nie ma tranzakcji na tym kontekscie, jak to bedzie?
   */
  @Override
  public synchronized OmeaObject getEditable(final OmeaObjectId id) throws OmeaException
    {
    assert editable && !commiting;
    // Creating the map is what makes the context dirty, so stateChanged fires once at that
    // transition.
    if (all == null)
      {
      all = new HashMap();
      fireStateChanged();
      }

    OmeaObject e = (OmeaObject) all.get(id);
    if (e != null) return e;

    // Reads through get, so the copy is based on the transaction's view if one is open; the copy
    // is made with this context passed in.
    e = get(id).getEditableCopy(this);
    all.put(id, e);
    return e;
    } // #getEditable(OmeaObjectId)



  /**
   * Registers an editable copy of the given object, which must not have one yet.
   */
  public synchronized OmeaObject getEditable(OmeaObject object) throws OmeaException
    {
    assert editable && !commiting;
    if (all == null)
      {
      all = new HashMap();
      fireStateChanged();
      }

    // The caller must ensure no copy exists; with assertions off, an existing copy would be
    // silently replaced.
    assert all.get(object.getId()) == null;

    object = object.getEditableCopy(this);
    all.put(object.getId(), object);
    return object;
    } // #getEditable(OmeaObject)



  @Override
  public synchronized OmeaObject newTransitoryObject(final Query query)
          throws OmeaException
    {
    assert editable && !commiting;

    // Measured before the transaction is created, since creating it makes isDirty true; this way
    // stateChanged fires only on the clean-to-dirty change.
    final boolean wasDirty = isDirty(); // Also if transaction already started.
    if (transaction == null) transaction = createTransaction();

    if (all == null) all = new HashMap();
    if (!wasDirty) fireStateChanged();

    // The object is built inside the transaction and registered under its id; it is not added to
    // unsynchronized, since it already lives in the transaction.
    OmeaObject result = transaction.buildTransitoryObject(query);
    result = result.getEditableCopy(this);

    all.put(result.getId(), result);
    return result;
    } // #newTransitoryObject(Query)



  /**
   * Use synchronized(editableContextListeners) to read/write data to it.
   */
  private final ArrayList editableContextListeners = new ArrayList();



  @Override
  public void addEditableContextListener(final EditableContextListener l)
    {
    synchronized (editableContextListeners)
      {
      editableContextListeners.add(l);
      }
    }



  @Override
  public void removeEditableContextListener(final EditableContextListener l)
    {
    synchronized (editableContextListeners)
      {
      editableContextListeners.remove(l);
      }
    }



  protected void fireStateChanged()
    {
    synchronized (editableContextListeners)
      {
      // The lock is held while callbacks run, so adding or removing listeners from another thread
      // waits until the notification ends.
      final int s = editableContextListeners.size();
      for (int i = 0; i < s; ++i)
        {
        ((EditableContextListener) editableContextListeners.get(i)).stateChanged(this);
        }
      }
    }



  protected void fireChangesCanceled()
    {
    synchronized (editableContextListeners)
      {
      final int s = editableContextListeners.size();
      for (int i = 0; i < s; ++i)
        {
        ((EditableContextListener) editableContextListeners.get(i)).changesCanceled(this);
        }
      }
    }



  protected void fireChangesCommited()
    {
    synchronized (editableContextListeners)
      {
      final int s = editableContextListeners.size();
      for (int i = 0; i < s; ++i)
        {
        ((EditableContextListener) editableContextListeners.get(i)).changesCommited(this);
        }
      }
    }



  protected void fireErrorOccured(final OmeaException reason)
    {
    synchronized (editableContextListeners)
      {
      final int s = editableContextListeners.size();
      for (int i = 0; i < s; ++i)
        {
        ((EditableContextListener) editableContextListeners.get(i)).errorOccurred(this, reason);
        }
      }
    }



  protected void fireObjectChanged(final OmeaObjectId objectId)
    {
    synchronized (editableContextListeners)
      {
      final int s = editableContextListeners.size();
      for (int i = 0; i < s; ++i)
        {
        ((EditableContextListener) editableContextListeners.get(i)).objectChanged(this, objectId);
        }
      }
    }

  } // class TransactionContext
