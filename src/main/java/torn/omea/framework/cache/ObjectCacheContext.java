/*
 * Caches objects fetched from a master context by id and merges concurrent fetches of the same id
 * into one. Each map entry holds the object, a NOT_EXIST marker, or the monitor(s) waiting on a
 * fetch still running. The first getLater for an unknown id stores its monitor and starts one
 * master fetch through BackgroundObjectSelection; later callers join the waiting entry, and
 * sendToCache or sendError replace it and notify the waiters. The blocking get is built on
 * getLater, select and selectLater cache every object they see, and transaction notices and
 * contextOpened drop cached objects and markers while keeping pending fetches.
 */
package torn.omea.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.DedicatedIsolatedContext;
import torn.omea.framework.utils.VirtualContext;

public class ObjectCacheContext extends VirtualContext
{
	public ObjectCacheContext(OmeaContext master)
	{
		super(master);
	}

	// values: a cached OmeaObject, the NOT_EXIST marker, or the pending monitor(s) of a running fetch
	private final HashMap<OmeaObjectId, Object> cache = new HashMap<OmeaObjectId, Object>();
	/**
	 * Compared by identity with ==, so only this instance counts as the marker; it records that
	 * the id was reported missing.
	 */
	private static final Object NOT_EXIST = "NOT_EXIST";

	/**
	 * old is the entry just replaced by the fetched object; if it was pending monitor(s), each
	 * gets performObject then queryCompleted, while a replaced object or marker had no waiters and
	 * fires nothing.
	 */
	private void fireAllPerformAndComplete(Object old, OmeaObject object)
	{
		if(old != null && old != NOT_EXIST)
			if(old instanceof OmeaObject)
				;
			else if(old instanceof ArrayList)
			{
				ArrayList list = (ArrayList) old;
				for(int i = 0; i < list.size(); i++)
					firePerformAndComplete(object, (QueryMonitor) list.get(i));
			}
			else
				firePerformAndComplete(object, (QueryMonitor) old);
	}

	private void firePerformAndComplete(OmeaObject object, QueryMonitor monitor)
	{
		monitor.performObject(object);
		monitor.queryCompleted();
	}

	/**
	 * Same dispatch for a failure, except waiting monitors get only queryError and no
	 * queryCompleted.
	 */
	private void fireAllError(Object old, OmeaException error)			
	{
		if(old != null && old != NOT_EXIST)
			if(old instanceof OmeaObject)
				;
			else if(old instanceof ArrayList)
			{
				ArrayList list = (ArrayList) old;
				for(Object aList : list)
					((QueryMonitor) aList).queryError(error);
			}
			else
				((QueryMonitor) old).queryError(error);
	}

	/**
	 * A does-not-exist cause, found through firstOmeaCause so wrapped errors count too, is
	 * remembered as NOT_EXIST; any other error removes the entry so the next request fetches
	 * again. Waiters are notified after the cache lock is released.
	 */
	private void sendError(OmeaObjectId id, OmeaException error)
	{
		Object old;
		synchronized(cache)
		{
			if(OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException)
				old = cache.put(id, NOT_EXIST);
			else
				old = cache.remove(id);
		}
		fireAllError(old, error);
	}

	private void sendToCache(OmeaObject object)
	{
		Object old;
		synchronized(cache)
		{
			old = cache.put(object.getId(), object);
		}
		fireAllPerformAndComplete(old, object);
	}

	/**
	 * An absent or still pending entry falls through to the master's getCached.
	 */
	public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
	{
		synchronized(cache)
		{
			Object object = cache.get(id);
			if(object instanceof OmeaObject)
				return (OmeaObject) object;
			else if(object == NOT_EXIST)
				throw OmeaErrors.objectDoesNotExist(id);
		}
		return super.getCached(id);
	}

	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
	{
		synchronized(cache)
		{
			Object object = cache.get(id);
			if(object instanceof OmeaObject)
				return (OmeaObject) object;
			else if(object == NOT_EXIST)
				throw OmeaErrors.objectDoesNotExist(id);
		}
		return super.getCached(id, errorIfNone);
	}

	public OmeaObject get(final OmeaObjectId id) throws OmeaException
	{
		return get(id, true);
	}

	/**
	 * Cached entries answer under the lock; otherwise this issues getLater with a private monitor
	 * and blocks until it reports. Example: with errorIfNone false, a fetch ending in
	 * does-not-exist returns null; with true, the exception is thrown.
	 */
	public OmeaObject get(final OmeaObjectId id, boolean errorIfNone) throws OmeaException
	{
		synchronized(cache)
		{
			Object old = cache.get(id);
			if(old instanceof OmeaObject)
				return (OmeaObject) old;
			else if(old == NOT_EXIST)
				if(errorIfNone)
					throw OmeaErrors.objectDoesNotExist(id);
				else
					return null;
		}
		// The one-element array lets the anonymous monitor hand back either the object or an
		// exception, read and written under the monitor's own lock.
		final Object[] result = new Object[] {null};
		QueryMonitor monitor = new QueryMonitor()
		{
			public synchronized void performObject(OmeaObject object)
			{
				System.out.println("x " + id);
				System.out.flush();
				result[0] = object;
				notifyAll();
			}

			public synchronized void queryError(OmeaException error)
			{
				System.out.println("y " + id);
				System.out.flush();
				result[0] = error;
				notifyAll();
			}

			// Completion with neither an object nor an error before it means nothing was found, so
			// a does-not-exist error is made up here.
			public synchronized void queryCompleted()
			{
				System.out.println("z " + id);
				System.out.flush();
				if(result[0] == null)
				{
					result[0] = OmeaErrors.objectDoesNotExist(id);
					notifyAll();
				}
			}
		};
		getLater(id, monitor);
		// Each pass rechecks the result; the 60-second timeout and ignored interrupts only lead to
		// another check, so the loop leaves only once the monitor has reported.
		do
		{
			synchronized(monitor)
			{
				if(result[0] instanceof OmeaObject)
					return (OmeaObject) result[0];
				else if(result[0] instanceof OmeaException)
					if(!errorIfNone && OmeaErrors.firstOmeaCause((OmeaException) result[0]) instanceof OmeaObjectDoesNotExistException)
						return null;
					else
						throw (OmeaException) result[0];
				else
					try
					{
						monitor.wait(60000);
					}
					catch(InterruptedException e)
					{
					}
			}
		}
		while(true);
	}

	/**
	 * Under the cache lock, a cached object answers at once, an empty entry starts the single
	 * master fetch, NOT_EXIST fails at once, and a pending entry gains this monitor. Example:
	 * three callers for one uncached id: the first stores A and fetches, the second turns A into
	 * the list [A, B], the third appends C, and one master fetch serves all three.
	 */
	public void getLater(final OmeaObjectId id, final QueryMonitor monitor)
	{
		synchronized(cache)
		{
			Object old = cache.get(id);
			if(old instanceof OmeaObject)
				firePerformAndComplete((OmeaObject)old, monitor);
			else if(old == null)
			{
				// The monitor is stored before the fetch starts, so a fetch that answers at once
				// on this thread, re-entering the lock, still finds it.
				cache.put(id, monitor);
				super.getLater(id, new BackgroundObjectSelection(id));
			}
			else if(old == NOT_EXIST)
				monitor.queryError(OmeaErrors.objectDoesNotExist(id));
			else if(old instanceof ArrayList)
				((ArrayList) old).add(monitor);
			else
			{
				ArrayList list = new ArrayList(3);
				list.add(old);
				list.add(monitor);
				cache.put(id, list);
			}
		}
	}

	/**
	 * Takes the master's answer for one id and routes it into the cache; performed tracks whether
	 * an object came, so completion without one is treated as not found.
	 */
	private class BackgroundObjectSelection implements QueryMonitor
	{
		private final OmeaObjectId id;
		private boolean performed = false;

		public BackgroundObjectSelection(OmeaObjectId id)
		{
			this.id = id;
		}

		public void performObject(OmeaObject object)
		{
			performed = true;
			ObjectCacheContext.this.sendToCache(object);
		}

		public void queryError(OmeaException error)
		{
			ObjectCacheContext.this.sendError(id, error);
		}

		public void queryCompleted()
		{
			if(!performed)
				ObjectCacheContext.this.sendError(id, OmeaErrors.objectDoesNotExist(id));
		}
	}

	/**
	 * Wraps a synchronous result so that each object returned by next is also cached, replacing
	 * any pending entry and notifying its waiters.
	 */
	private class SniffingQueryResult implements QueryResult
	{
		private final QueryResult slave;

		public SniffingQueryResult(QueryResult slave)
		{
			this.slave = slave;
		}

		public boolean hasNext() throws OmeaException
		{
			return slave.hasNext();
		}

		public OmeaObject next() throws OmeaException
		{
			OmeaObject object = slave.next();
			ObjectCacheContext.this.sendToCache(object);
			return object;
		}
	}

	/**
	 * The asynchronous form caches each object before passing it on; completion and errors pass
	 * through unchanged.
	 */
	private class SniffingQueryMonitor implements QueryMonitor
	{
		private final QueryMonitor slave;

		public SniffingQueryMonitor(QueryMonitor slave)
		{
			this.slave = slave;
		}

		public void performObject(OmeaObject object)
		{
			ObjectCacheContext.this.sendToCache(object);
			slave.performObject(object);
		}

		public void queryCompleted()
		{
			slave.queryCompleted();
		}

		public void queryError(OmeaException error)
		{
			slave.queryError(error);
		}
	}

	public QueryResult select(Query query)
	{
		return new SniffingQueryResult(super.select(query));
	}

	public QueryResult select(Query query, int maxAllowed)
	{
		return new SniffingQueryResult(super.select(query, maxAllowed));
	}

	public void selectLater(final Query query, final QueryMonitor monitor)
	{
		super.selectLater(query, new SniffingQueryMonitor(monitor));
	}

	/**
	 * Cached objects and markers are dropped, but pending monitors stay so that fetches already
	 * running can still deliver.
	 */
	public synchronized void contextOpened()
	{
		synchronized(cache)
		{
			Iterator<Map.Entry<OmeaObjectId, Object>> iterator = cache.entrySet().iterator();
			while(iterator.hasNext())
			{
				Object value = iterator.next().getValue();
				if(value instanceof OmeaObject || value == NOT_EXIST)
					iterator.remove();
			}
		}
		super.contextOpened();
	}

	public void transactionCommited(TransactionNotice notice)
	{
		clearCacheOnTransaction(notice);
		super.transactionCommited(notice);
	}

	/**
	 * Wraps the master's transaction so that after commit the first getNotice call clears the
	 * affected entries; the taken flag keeps later calls from clearing again.
	 */
	public IsolatedContext createTransaction() throws OmeaException
	{
		class ClearCacheOnTransaction extends DedicatedIsolatedContext
		{
			public ClearCacheOnTransaction(IsolatedContext master)
			{
				super(master);
			}

			public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException
			{
				final TransactionNoticeDeliverConfirmation deliver = super.commitAndClose();
				return new TransactionNoticeDeliverConfirmation()
				{
					boolean taken = false;

					public synchronized TransactionNotice getNotice()
					{
						TransactionNotice notice = deliver.getNotice();
						if(!taken)
						{
							taken = true;
							ObjectCacheContext.this.clearCacheOnTransaction(notice);
						}
						return notice;
					}

					public void confirmNoticeDelivered()
					{
						deliver.confirmNoticeDelivered();
					}
				};
			}
		}
		return new ClearCacheOnTransaction(super.createTransaction());
	}

	/**
	 * Deleted ids lose only cached objects, while changed and created ids lose objects and
	 * NOT_EXIST markers, so an id once reported missing and now created is fetched again. Pending
	 * monitor entries are kept.
	 */
	private void clearCacheOnTransaction(TransactionNotice notice)
	{
		synchronized(cache)
		{
			for(OmeaObjectId id : notice.getDeletedObjects())
			{
				Object old = cache.get(id);
				if(old != null && old instanceof OmeaObject)
					cache.remove(id);
			}
			for(OmeaObjectId id : notice.getChangedObjects())
			{
				Object old = cache.get(id);
				if(old != null && (old instanceof OmeaObject || old == NOT_EXIST))
					cache.remove(id);
			}
			for(OmeaObjectId id : notice.getCreatedObjects())
			{
				Object old = cache.get(id);
				if(old != null && (old instanceof OmeaObject || old == NOT_EXIST))
					cache.remove(id);
			}
		}
	}
}
