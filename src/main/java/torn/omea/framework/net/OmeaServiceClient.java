package torn.omea.framework.net;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.NotificationConsumer;
import torn.omea.net.TimePeriod;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.TraceableThread;

/**
 * The OmeaContext implementation communicating with OmeaService. The object
 * does not provide the caching.
 */
public class OmeaServiceClient extends AbstractContext implements
		OmeaCommunicationFlags, NotificationConsumer {
	private final Client client;

	private final String service;

	private final ContextMetaData metadata;

	private final static TimePeriod transactionTimeout = new TimePeriod(60000);

	/**
	 * Boolean - whether the context is opened or closed; null - unknown, a
	 * check is in progress; Throwable - the last check failed. Kept in an
	 * array so that it can also serve as the lock.
	 */
	private final Object[] open = new Object[] { new Exception() };

	/**
	 * if this set contains any element, do not deliver the concerned notice
	 * because it has already been delivered as a transaction notice
	 */
	private final Set noticeAlreadyDelivered = Collections
			.synchronizedSet(new TreeSet());

	public OmeaServiceClient(Client client, String service,
			ContextMetaData metadata) {
		this.client = client;
		this.service = service;
		this.metadata = metadata;
		client.setReaderForService(service, this);
	}

	/**
	 * Checks if the service to run queries is currently available. Can be
	 * false-negative.
	 * 
	 * @return <tt>true</tt> if it is probably available, <tt>false</tt> if
	 *         it certainly is not.
	 */
	public boolean isOpen() {
		synchronized (open) {
			if (open[0] instanceof Boolean) {
				return ((Boolean) open[0]).booleanValue();
			} else if (open[0] instanceof Throwable) {
				open[0] = null;
				checkIfOpen();
			}
			return false;
		}
	}

	/**
	 * Gets the meta data for this context.
	 * 
	 * @return The metaData value
	 */
	public ContextMetaData getMetaData() {
		return metadata;
	}

	/**
	 * Gets object from cache (in-memory) - always <code>null</code> in our
	 * case
	 * 
	 * @return The cached value
	 */
	public OmeaObject getCached(OmeaObjectId oid) {
		return null;
	}

	/**
	 * Always (if errorIfNone == true) throws OmeaObjectUnavailableException
	 * 
	 * @return The cached value
	 */
	public OmeaObject getCached(OmeaObjectId oid, boolean errorIfNone)
			throws OmeaObjectUnavailableException {
		if (errorIfNone) {
			throw new OmeaObjectUnavailableException(oid);
		}
		return null;
	}

	/**
	 * Gets an object by id from the remote service
	 * 
	 * @return The object
	 */
	public OmeaObject get(OmeaObjectId oid) throws OmeaException {
		return (OmeaObject) sendAndReceive(GET_BY_ID, oid, null);
	}

	/**
	 * Gets an object by id from the remote service
	 * 
	 * @return The object
	 */
	public OmeaObject get(OmeaObjectId oid, boolean errorIfNone)
			throws OmeaException {
		Thread.dumpStack();
		return (OmeaObject) sendAndReceive(errorIfNone ? GET_BY_ID
				: GET_BY_ID_IF_EXISTS, oid, null);
	}

	private Object sendAndReceive(Object flag, Object data, Object optional)
			throws OmeaException {
		Object result;
		try {
			OmeaLogger.getLogger("torn.omea.net").fine(flag + ": " + data);
			System.out.flush();
			result = CallCases.query(client, service,
					optional != null ? new Object[] { flag, data, optional }
							: new Object[] { flag, data }).call();
		} catch (OmeaIOException e) {
			throw e;
		} catch (Throwable e) {
			throw new OmeaException(e);
		}
		if (result instanceof Throwable) {
			throw new OmeaException((Throwable) result);
		}
		return result;
	}

	private Object sendAndReceive(Call dedicated, Object flag, Object data)
			throws OmeaException {
		Object result;
		try {
			System.out.println(flag + ": " + data);
			dedicated.say(new Object[] { flag, data });
			result = dedicated.listenTo();
		} catch (OmeaIOException e) {
			throw e;
		} catch (Throwable e) {
			throw new OmeaException(e);
		}
		if (result instanceof Throwable) {
			throw new OmeaException((Throwable) result);
		}
		return result;
	}

	/**
	 * Creates the dedicated transaction context isolated from other changes on
	 * the server side cache. This context does not have any trace in the cache
	 * and have to be explicitly commited to be saved.
	 * 
	 * 
	 * @return the newly created isolated transaction context
	 */
	public IsolatedContext createTransaction() throws OmeaException {
		final Call connection = client.newCall(service);
		Object receivedId;
		try {
			connection.say(CREATE_TRANSACTION);
			receivedId = CallParts.listenForResultOrError(connection);
		} catch (OmeaException e) {
			client.restartCall(connection);
			connection.say(CREATE_TRANSACTION);
			receivedId = CallParts.listenForResultOrError(connection);
		}
		connection.setListenTimeout(transactionTimeout);
		final Object transactionId = receivedId;

		System.out.println("TRANSACTION " + transactionId + ": CREATED");

		class IsolatedContextImpl implements IsolatedContext {
			private boolean closed = false;

			public Object getTransactionId() {
				return transactionId;
			}

			public QueryResult select(final Query query) {
				class IsolatedQueryResult implements QueryResult {
					private OmeaObject[] result;
					private int i;
					private final Query query;
					final Call connection;
					final OmeaServiceClient outer;

					IsolatedQueryResult(OmeaServiceClient outer, Query query,
							Call connection) {
						this.outer = outer;
						this.connection = connection;
						result = null;
						i = 0;
						this.query = query;
					}

					private synchronized OmeaObject[] getResult()
							throws OmeaException {
						if (result == null) {
							result = (OmeaObject[]) outer.sendAndReceive(
									connection, GET_BY_QUERY, query);
						}
						return result;
					}

					public boolean hasNext() throws OmeaException {
						return getResult().length > i;
					}

					public OmeaObject next() throws OmeaException {
						return getResult()[i++];
					}
				}
				;

				return new IsolatedQueryResult(OmeaServiceClient.this, query,
						connection);
			}

			public OmeaObject get(OmeaObjectId oid) throws OmeaException {
				return (OmeaObject) sendAndReceive(connection, GET_BY_ID, oid);
			}

			public OmeaObject get(OmeaObjectId oid, boolean errorIfNone)
					throws OmeaException {
				return (OmeaObject) sendAndReceive(connection,
						errorIfNone ? GET_BY_ID : GET_BY_ID_IF_EXISTS, oid);
			}

			public void updateObjects(Collection<OmeaObjectId> ids) throws OmeaException {
				System.out.println("TRANSACTION " + transactionId
						+ ": UPDATING OBJECTS");
				assert !closed;
				connection.say(new Object[] { UPDATE_OBJECTS, ids });
				CallParts.listenForConfirmationOrError(connection);
			}

			public OmeaObject buildTransitoryObject(Query query)
					throws OmeaException {
				System.out.println("TRANSACTION " + transactionId + ": CREATING " + query);
				assert !closed;
				connection.say(new Object[] { GET_CREATABLE, query });
				return (OmeaObject) CallParts.listenForResultOrError(connection);
			}

			public TransactionNoticeDeliverConfirmation commitAndClose()
					throws OmeaException {
				System.out.println("TRANSACTION " + transactionId + ": COMMIT");
				assert !closed;
				connection.say(COMMIT_TRANSACTION);
				final Object result = connection.listenTo();
				if (result instanceof OmeaException) {
					throw (OmeaException) result;
				}
				return new TransactionNoticeDeliverConfirmation() {
					private boolean delivered = false;

					public TransactionNotice getNotice() {
						return (TransactionNotice) result;
					}

					public synchronized void confirmNoticeDelivered() {
						assert !delivered;
						delivered = true;
						noticeAlreadyDelivered.add(getNotice()
								.getTransactionId());
						try {
							connection.say(CONFIRMATION);
						} catch (OmeaIOException e) {
							e.printStackTrace();
						}
						client.finishCall(connection);
						closed = true;
						fireTransactionCommited(getNotice());
					}
				};
			}

			public void rollbackAndClose() throws OmeaException {
				System.out.println("TRANSACTION " + transactionId
						+ ": ROLLBACK");
				assert !closed;
				try {
					connection.say(ROLLBACK_TRANSACTION);
					CallParts.listenForConfirmationOrError(connection);
				} finally {
					client.finishCall(connection);
					closed = true;
				}
			}
		}
		;
		return new IsolatedContextImpl();
	}

	/**
	 * Gets the object in a separate thread and passes it to the monitor;
	 * errors are reported through the monitor's queryError
	 */
	public void getLater(final OmeaObjectId oid, final QueryMonitor monitor) {
		new TraceableThread("jPALIO query - " + oid.toString()) {
			public void run() {
				try {
					final OmeaObject result = (OmeaObject) sendAndReceive(
							GET_BY_ID, oid, null);
					monitor.performObject(result);
					monitor.queryCompleted();
				} catch (OmeaException e) {
					monitor.queryError(e);
				}
			}
		}.start();
	}

	/**
	 * Performs query to the remote service
	 * 
	 * @return the result of the query
	 */
	public QueryResult select(Query query) {
		return new GenericQueryResult(query, 0);
	}

	/**
	 * Performs query to the remote service
	 * 
	 * @return the result of the query
	 */
	public QueryResult select(Query query, int maxAllowed) {
		return new GenericQueryResult(query, maxAllowed);
	}

	/**
	 * Performs the query in a separate thread and passes each found object to
	 * the monitor
	 */
	public void selectLater(final Query query, final QueryMonitor monitor) {
		new TraceableThread("jPALIO query - " + query.toString()) {
			public void run() {
				try {
					OmeaObject[] result = (OmeaObject[]) sendAndReceive(
							GET_BY_QUERY, query, null);
					for (int i = 0, s = result.length; i < s; i++) {
						monitor.performObject(result[i]);
					}
					monitor.queryCompleted();
				} catch (OmeaException e) {
					monitor.queryError(e);
				}
			}
		}.start();
	}

	/**
	 * This method is called when new notification is pushed to notification
	 * manager.
	 */
	public void consumeNotification(Object message) {
		if (CONTEXT_OPENED.equals(message)) {
			synchronized (open) {
				if (open[0] == Boolean.TRUE)
					return;
				open[0] = Boolean.TRUE;
				open.notifyAll();
			}
			fireContextOpened();
		} else if (CONTEXT_CLOSED.equals(message)) {
			synchronized (open) {
				if (open[0] == Boolean.FALSE)
					return;
				open[0] = Boolean.FALSE;
				open.notifyAll();
			}
			fireContextClosed();
		} else {
			final TransactionNotice notice = (TransactionNotice) message;
			Logger logger = OmeaLogger.getLogger("torn.omea.net");
			if (logger.isLoggable(Level.FINE)) {
				StringBuffer sbuf = new StringBuffer(128);
				sbuf.append("transaction notification: id = ").append(
						notice.getTransactionId());
				log(sbuf, "created", notice.getCreatedObjects());
				log(sbuf, "changed", notice.getChangedObjects());
				log(sbuf, "deleted", notice.getDeletedObjects());
				logger.fine(sbuf.toString());
			}
			if (noticeAlreadyDelivered.remove(notice.getTransactionId())) {
				return; 
			}
			fireTransactionCommited(notice);
		}
	}

	private void log(StringBuffer buffer, String setName, Set set) {
		if (set.isEmpty()) {
			return;
		}
		buffer.append(", ").append(setName).append(" {");
		for (Iterator it = set.iterator(); it.hasNext();) {
			buffer.append(it.next());
			if (it.hasNext()) {
				buffer.append(", ");
			}
		}
		buffer.append('}');
	}

	public void subscriptionStarted() {
		synchronized (open) {
			if (open[0] == null) {
				return;
			}
			open[0] = null;
			checkIfOpen();
		}
	}

	/**
	 * asks the server whether the context is opened
	 */
	private void checkIfOpen() {
		new TraceableThread("jPALIO ping") {

			public void run() {
				Object result;
				try {
					OmeaLogger.getLogger("torn.omea.net").fine(
							IS_CONTEXT_OPEN.toString());
					result = CallCases.query(client, service, IS_CONTEXT_OPEN)
							.call();
				} catch (Throwable e) {
					result = e;
				}
				boolean fireOpened = false;
				synchronized (open) {
					if (open[0] != null)
						return;
					open[0] = result;
					open.notifyAll();
					if (Boolean.TRUE.equals(open[0])) {
						fireOpened = true;
					}
				}
				if (fireOpened) {
					fireContextOpened();
				}
			}
		}.start();
	}

	public void subscriptionStoped() {
		synchronized (open) {
			if (open[0] == Boolean.FALSE)
				return;
			open[0] = Boolean.FALSE;
			open.notifyAll();
		}
		fireContextClosed();
	}

	private class GenericQueryResult implements QueryResult {
		private OmeaObject[] result;

		private int i;

		private final Query query;

		private final int maxAllowed;

		public GenericQueryResult(Query query, int maxAllowed) {
			this.result = null;
			this.i = 0;
			this.query = query;
			this.maxAllowed = maxAllowed;
		}

		private synchronized OmeaObject[] getResult() throws OmeaException {
			if (result == null) {
				result = (OmeaObject[]) sendAndReceive(GET_BY_QUERY, query,
						maxAllowed > 0 ? new Integer(maxAllowed) : null);
			}
			return result;
		}

		public boolean hasNext() throws OmeaException {
			return getResult().length > i;
		}

		public OmeaObject next() throws OmeaException {
			return getResult()[i++];
		}
	}
}
