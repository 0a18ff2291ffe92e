/*
 * Forwards every context operation to another OmeaContext that can be attached and detached at run
 * time, while the metadata stays fixed from construction. connect registers this object as a
 * listener of the attached context, and disconnect unregisters it, so the attached context's open,
 * close and commit events are re-fired to this context's own listeners. While nothing is attached,
 * each operation reports a not-connected error, as an error result, a monitor callback or a thrown
 * OmeaException. The attached reference is only read under this object's lock. Synchronous selects
 * are handed to an AsynchronousFetcher so rows are pulled on a background thread.
 */
package torn.omea.framework.cache;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ErrorQueryResult;
import torn.omea.utils.TraceableThread;

public class ConnectableContext extends AbstractContext implements ContextListener
{
	public ConnectableContext(ContextMetaData metadata)
	{
		this.metadata = metadata;
	}

	private final ContextMetaData metadata;
	private OmeaContext connectable = null;

	public void connect(OmeaContext connectable)
	{
		boolean fire;
		synchronized(this)
		{
			// These preconditions are checked only when assertions are enabled: nothing is
			// attached yet, and the new context has equal metadata.
			assert this.connectable == null;
			assert connectable.getMetaData().equals(metadata);
			this.connectable = connectable;
			connectable.addContextListener(this);
			fire = connectable.isOpen();
		}
		// Listeners run after the lock is released, so their code never executes while holding
		// this context's monitor.
		if(fire)
			fireContextOpened();
	}

	public void disconnect()
	{
		synchronized(this)
		{
			// Disconnecting when nothing is attached is a no-op and fires no event.
			if(connectable == null)
				return;
			connectable.removeContextListener(this);
			connectable = null;
		}
		// Closed is fired whenever a context was detached, whether or not it was open.
		fireContextClosed();
	}

	public boolean isConnected()
	{
		synchronized(this)
		{
			return connectable != null;
		}
	}

	public ContextMetaData getMetaData()
	{
		return metadata;
	}

	public synchronized boolean isOpen()
	{
		return connectable != null && connectable.isOpen();
	}

	public QueryResult select(final Query query)
	{
		QueryResult result;
		synchronized(this)
		{
			if(connectable == null)
				return new ErrorQueryResult(OmeaErrors.contextNotConnected());
			result = connectable.select(query);
		}
		// The caller gets a result that fills on a daemon thread, so it can return before the
		// attached context has produced any rows.
		return new AsynchronousFetcher(result);
	}

	public QueryResult select(final Query query, final int maxAllowed)
	{
		QueryResult result;
		synchronized(this)
		{
			if(connectable == null)
				return new ErrorQueryResult(OmeaErrors.contextNotConnected());
			result = connectable.select(query, maxAllowed);
		}
		return new AsynchronousFetcher(result);
	}

	public void selectLater(final Query query, final QueryMonitor monitor)
	{
		OmeaContext old;
		synchronized(this)
		{
			if(connectable == null)
			{
				monitor.queryError(OmeaErrors.contextNotConnected());
				return;
			}
			old = connectable;
		}
		// The reference is captured under the lock but called outside it, so a slow asynchronous
		// call does not block connect or disconnect.
		old.selectLater(query, monitor);
	}

	public void getLater(final OmeaObjectId id, final QueryMonitor monitor)
	{
		OmeaContext old;
		synchronized(this)
		{
			if(connectable == null)
			{
				monitor.queryError(OmeaErrors.contextNotConnected());
				return;
			}
			old = connectable;
		}
		old.getLater(id, monitor);
	}

	/**
	 * Shared by the throwing operations below; it gives them a single reference so a concurrent
	 * disconnect cannot null it mid-call.
	 */
	private OmeaContext getConnectable() throws OmeaException
	{
		OmeaContext connectable;
		synchronized(this)
		{
			if(this.connectable == null)
				throw OmeaErrors.contextNotConnected();
			connectable = this.connectable;
		}
		return connectable;
	}

	public IsolatedContext createTransaction() throws OmeaException
	{
		return getConnectable().createTransaction();
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		return getConnectable().get(id);
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
	{
		return getConnectable().get(id, errorIfNone);
	}

	/**
	 * No cache is kept here, so cached lookups always miss.
	 */
	public OmeaObject getCached(OmeaObjectId id)
	{
		return null;
	}

	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException
	{
		if(errorIfNone)
			throw new OmeaObjectUnavailableException(id);
		else
			return null;
	}

	public void contextOpened()
	{
		fireContextOpened();
	}

	public void contextClosed()
	{
		fireContextClosed();
	}

	/**
	 * Each commit notice is re-fired on its own new thread, so the attached context's caller does
	 * not wait for listeners, and notices may reach listeners in any order.
	 */
	public void transactionCommited(final TransactionNotice notice)
	{
		new TraceableThread()
		{
			public void run()
			{
				// Inside the anonymous thread a plain super would mean the thread's superclass,
				// hence the qualified form.
				ConnectableContext.super.fireTransactionCommited(notice);
			}
		}.start();
	}

}
