/*
 * Pools up to maxConnections authorized connections for request calls, and runs one background
 * thread that keeps a separate subscription connection open. A priority queue holds reusable Call
 * objects ahead of EMPTY_SLOT markers. newCall takes one entry, then reuses or creates and
 * authorizes a connection, sends the service name if it changed, and marks the connection busy
 * until finishCall returns it, or a slot, to the queue. shutdown sets the free queue to null;
 * every other path checks that under the instance lock. It then closes the queued, busy and
 * listening connections.
 */
package torn.omea.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.TraceableThread;

public abstract class GenericClient implements Client {
	
	/**
	 * Placeholder entry for free capacity that has no open connection; taking one makes getCall
	 * create a new connection.
	 */
	private static final String EMPTY_SLOT = "EMPTY_SLOT";
	
	protected final String host;
	protected final int    port;
	private final int maxConnections;
	protected final Delegate delegate;
	private final Timeouts timeouts;
	
	public GenericClient(String host, int port, int maxConnections, Delegate delegate, Timeouts timeouts) {
		this.host = host;
		this.port = port;
		this.maxConnections = maxConnections;
		this.delegate = delegate;
		this.timeouts = timeouts;

		// Sets the fields under the same monitor that later synchronized code uses to read and
		// null freeConnections.
		synchronized (this) {
			freeConnections = createQueue();
			busyConnections = new ArrayList<Call>(this.maxConnections);
		}
	}

	protected abstract Connection createConnection(boolean forCall) throws OmeaException;

	private BlockingQueue<Object> createQueue() {

		// READ: готовые соединения (Call) стоят в очереди раньше пустых слотов,
		// чтобы сначала использовались повторно, а новые создавались только при их отсутствии

		PriorityBlockingQueue<Object> queue = new PriorityBlockingQueue<Object>(maxConnections, new Comparator<Object>() {
			// A Call ranks 0 and anything else 1, so poll returns a live connection whenever one
			// is queued; with [EMPTY_SLOT, call] queued, call comes out first.
			public int compare(Object left, Object right) {
				final int first = left instanceof Call ? 0 : 1;
				final int second = right instanceof Call ? 0 : 1;
				return first - second;
			}
		});

		// The queue size is the free capacity, so at most maxConnections calls are out at once, as
		// long as each taken entry is put back once.
		for (int i = 0; i < maxConnections; i++) queue.offer(EMPTY_SLOT);

		return queue;
	}
	
	private ArrayList<Call> busyConnections;


	/**
	 * Puts back the connection itself if it is still running, otherwise an EMPTY_SLOT, so the
	 * entry count is kept; after shutdown nothing is queued.
	 */
	public synchronized void finishCall(Call connection) {
		((Connection) connection).stopUsing();
		busyConnections.remove(connection);
		if (freeConnections != null) freeConnections.offer(((Connection) connection).isRunning() ? connection : EMPTY_SLOT);
	}
	
	/**
	 * Throws once shut down. Restarts the transport, reauthorizes under the authorization timeout,
	 * then restores the default timeout. Removing the services entry first makes
	 * handleServiceChange see no previous service, so it resends only the name, without
	 * SERVICE_CHANGE.
	 */
	public void restartCall(Call connection) throws OmeaException{
		synchronized (this){
			if (freeConnections == null) throw OmeaErrors.connectionShutdown();
		}
		try {
			((Connection)connection).restart();

			// READ: треба перепослати актуальне ім'я сервісу на з'єднання
			String lastService = services.remove(connection);

			// READ: треба реавторизуватися
			connection.setListenTimeout(timeouts.authorizationTimeout());
			delegate.authorization(connection);
			((Connection)connection).setAuthorizedUser((User)CallParts.listenForResultOrError(connection));
			connection.setListenTimeout(timeouts.defaultTimeout());

			// READ: якщо інформація про поточний сервіс відомо - повідомимо про це на з'єднання
			if (lastService != null) handleServiceChange(connection, lastService);

		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	// READ: черга вільних з`єднань. спочатку заповнюється EMPTY_SLOT.
	// потім в неї можуть потрапляти реальні об'єкти Call
	private BlockingQueue<Object> freeConnections;

	/**
	 * Only the lookup is locked; the possibly blocking poll in newCall runs outside it, so
	 * synchronized finishCall can return entries while a caller waits.
	 */
	private synchronized BlockingQueue getFreeConnectionsQueue() throws OmeaException {
		if (freeConnections == null) throw OmeaErrors.connectionShutdown();
		return freeConnections;
	}
	
	public Call newCall(String service, boolean allowManyThreads) throws OmeaException {
		return newCall(service, timeouts.waitingForFreeCall(), allowManyThreads);
	}

	public Call newCall(String service, TimePeriod timeout) throws OmeaException {
		return newCall(service, timeout, false);
	}

	public Call newCall(String service) throws OmeaException {
		return newCall(service, timeouts.waitingForFreeCall(), false);
	}

	/**
	 * period.getCount() is read as milliseconds; a null poll means nothing was freed in time.
	 * Interruption is wrapped in OmeaException.
	 */
	public Call newCall(String service, TimePeriod period, boolean allowManyThreads) throws OmeaException {
		try {
			Object possiblyConnection = getFreeConnectionsQueue().poll(period.getCount(), TimeUnit.MILLISECONDS);
			if (possiblyConnection == null) throw OmeaErrors.waitingForFreeCallTimeout();
			return getCall(possiblyConnection, service, allowManyThreads);
		} catch (InterruptedException e) {
			throw new OmeaException(e);
		}
	}

	/**
	 * Last service name sent on each connection, keyed by the connection object.
	 */
	private final ConcurrentHashMap<Call, String> services = new ConcurrentHashMap<Call, String>();

	/**
	 * First use sends just the name. A different name sends SERVICE_CHANGE and then the name, for
	 * example "a" then "b" gives SERVICE_CHANGE, "b". The same name sends nothing.
	 */
	private void handleServiceChange(Call connection, String service) throws OmeaException {
		String lastService = services.get(connection);
		if (lastService == null || !lastService.equals(service)) {
			if (lastService != null) connection.say(CallParts.SERVICE_CHANGE);
			connection.say(service);
			services.put(connection, service);
		}
	}

	/**
	 * If setup of a queued Call fails, that connection is closed and the entry is treated as
	 * EMPTY_SLOT, falling through to creating a new one. If creating or authorizing the new
	 * connection fails, the polled entry is put back so capacity is kept, and the error is
	 * rethrown.
	 */
	private Call getCall(Object possiblyConnection, String service, boolean allowManyThreads) throws OmeaException {
		if (possiblyConnection instanceof Call) {
			final Connection call = (Connection) possiblyConnection;
			try {
				call.startUsing(allowManyThreads);
				call.setListenTimeout(timeouts.defaultTimeout());

				handleServiceChange(call, service);

				synchronized (this) {
					busyConnections.add((Call) possiblyConnection);
				}
				return call;
			} catch (OmeaException e) {
				call.stopUsing();
				call.tryFinish();
				possiblyConnection = EMPTY_SLOT;
			}
		}

		final Connection session;
		try {
			session = createConnection(true);
		}catch(OmeaException e){
			synchronized (this){
				if (freeConnections != null) {
					// Returns the taken entry so the pool keeps its count; if shutdown ran
					// meanwhile, the entry is dropped.
					freeConnections.offer(possiblyConnection); // READ: заменямо виетий елемент массива
				}
			}
			throw e;
		}

		try {
			session.startUsing(allowManyThreads);
			// Authorization gets its own timeout; the default is restored before the service name
			// is sent.
			session.setListenTimeout(timeouts.authorizationTimeout());
			delegate.authorization(session);
			session.setAuthorizedUser((User)CallParts.listenForResultOrError(session));
			session.setListenTimeout(timeouts.defaultTimeout());

			handleServiceChange(session, service);

			synchronized (this){
				busyConnections.add(session);
			}
			return session;
		} catch (OmeaException e) {
			session.stopUsing();
			session.tryFinish();
			synchronized (this){
				if (freeConnections != null) {
					freeConnections.offer(possiblyConnection); // READ: заменямо виетий элемент массива
				}
			}
			throw e;
		}
	}

	public synchronized boolean isOperating() {
		return freeConnections != null;
	}
	
	/**
	 * A second call throws RuntimeException because the queue is already null. Connections are
	 * gathered under the lock and closed outside it; EMPTY_SLOT strings are skipped by the
	 * instanceof check.
	 */
	public void shutdown() {
		final ArrayList<Object> connectionsToClose = new ArrayList<Object>(maxConnections);
		synchronized (this) {
			if (freeConnections == null) throw new RuntimeException("Idiot");
			freeConnections.drainTo(connectionsToClose);
			freeConnections = null;
			connectionsToClose.addAll(busyConnections);
			busyConnections.clear();
			if (listeningSession != null) {
				connectionsToClose.add(listeningSession);
			}
		}
		for(int i=0,s=connectionsToClose.size(); i<s; i++) {
			final Object connection = connectionsToClose.get(i);
			if (connection instanceof Connection) ((Connection)connection).tryFinish(); // READ: просто закриваем їх
		}
	}

	private final ConcurrentHashMap<String,NotificationConsumer> listeners = new ConcurrentHashMap<String, NotificationConsumer>();

	private Connection listeningSession = null;

	/**
	 * put returns null only for a new service key; a thread starts when that brings the map to one
	 * entry, so replacing a service's listener starts none.
	 */
	public void setReaderForService(String service, NotificationConsumer listener) {
		synchronized (this){
			// READ: включаюємо підписку лише коли перший раз додається слухач
			if (listeners.put(service, listener) == null && listeners.size() == 1)
				new Listener();
		}
	}

	public boolean isSubscriptionEnabled() {

		// READ: если слушалка есть - вернет true, иначе будит поток подписки,
		// чтобы он попробовал подключиться, не дожидаясь listenRecallTime()

		Thread threadToNotify;
		synchronized (this) {
			if (listeningSession != null) return true;
			threadToNotify = listenerThread;
		}

		// The Listener waits on its own thread object, so this notifyAll ends its listenRecallTime
		// wait early. The second check does not wait for that retry.
		if (threadToNotify != null)	synchronized (threadToNotify) {
			threadToNotify.notifyAll();
		}

		synchronized (this) {
			return listeningSession != null;
		}
	}


	/**
	 * Starts itself as a daemon in its constructor. Each round creates a non-call connection,
	 * authorizes it, switches it to listening, publishes it as listeningSession and reads
	 * notifications until an error. If no session is published, it waits listenRecallTime and
	 * retries. It exits once freeConnections is null.
	 */
	private class Listener extends TraceableThread {
		public Listener(){
			super("Service listener, port: "+port);
			setDaemon(true);
			start();
		}

		public void run() {
			synchronized (GenericClient.this) {
				// Published so isSubscriptionEnabled can wake this thread.
				listenerThread = (Listener) currentThread();
			}
			Connection session;
			OmeaLogger.feedback("#291: Listener connection thread started");
			try {
				connection_loop:
				for(;;) {
					synchronized (GenericClient.this) {
						if (freeConnections == null) break connection_loop;
					}
					try {
						session = createConnection(false);
						try {
							session.startUsing(false);
							session.setListenTimeout(timeouts.authorizationTimeout());
							delegate.authorization(session);
							session.setAuthorizedUser((User)CallParts.listenForResultOrError(session));
							session.setListenTimeout(timeouts.defaultTimeout());
							session.say(CallParts.SWITCH_TO_LISTENING);
							CallParts.listenForConfirmationOrError(session);
							// If shutdown ran after the connection was made, its close list missed
							// this session, so it is closed here instead of published.
							synchronized (GenericClient.this) {
								if (freeConnections == null) {
									session.tryFinish();
									break connection_loop;
								} else listeningSession = session;
							}
							delegate.subscriptionStarted();
							for(Object o : listeners.values()) {
								((NotificationConsumer)o).subscriptionStarted();
							}
						} catch (OmeaException ex) {
							session.tryFinish();
							delegate.subscriptionFailed(ex);
						}
					} catch (OmeaException e) {
						delegate.subscriptionFailed(e);
					}
					synchronized(GenericClient.this) {
						session = listeningSession;
					}
					if (session == null) {
						try {
							synchronized (this) { wait(timeouts.listenRecallTime().getMiliseconds()); }
						} catch (InterruptedException e) {
							OmeaLogger.feedback("Should not happen", e);
						}
						continue connection_loop;
					}
					Object message ;
					NotificationConsumer listener = null;
					try {
						// After the first silent listenNoMessageTimeout, sends KEEP_ALIVE and
						// waits defaultTimeout. A second timeout in a row is rethrown and drops
						// the session. Any message resets it.
						boolean fuckupMode = false;
						for(;;) {
							synchronized (GenericClient.this){
								if (freeConnections == null) {
									session.tryFinish();
									listeningSession = null;
									break connection_loop;
								}
							}
							session.setListenTimeout(
								fuckupMode ? timeouts.defaultTimeout() : timeouts.listenNoMessageTimeout());
							try {
								message = session.listenToNoCloseOnTimeout();
								fuckupMode = false;
							} catch (OmeaIOTimeoutException e) {
								if (fuckupMode) throw e;
								
								fuckupMode = true;
								session.say(CallParts.KEEP_ALIVE);
								continue;
							}

							if (CallParts.CONFIRMATION.equals(message)) continue;
							if (CallParts.SERVICE_CHANGE.equals(message)) continue;

							// A String names the service for the notifications that follow; with
							// no registered listener, those notifications are confirmed and
							// dropped.
							if (message instanceof String) {
								listener = listeners.get((String) message);
								continue;
							}
							if (!(message instanceof Object[])) throw new OmeaException("Internal error: " + message);

							// Confirms before delivery, so a failing consumer cannot block the
							// confirmation. Only element 0 is passed on, and RuntimeExceptions are
							// logged without stopping the loop.
							session.say(CallParts.CONFIRMATION);

							if (listener != null) {
								try {
									listener.consumeNotification(((Object[])message)[0]);
								} catch (RuntimeException ex) {
									OmeaLogger.feedback("Notification consumer failed", ex);
								}
							}
						}
					} catch (OmeaException e) {
						// Clearing listeningSession makes isSubscriptionEnabled report false.
						// After finally closes the session, the outer loop reconnects at once,
						// since no wait precedes the new attempt.
						synchronized (GenericClient.this) {
							listeningSession = null;
						}
						delegate.subscriptionFailed(e);
						for(Object o : listeners.values()) {
							((NotificationConsumer)o).subscriptionStoped();
						}
					} finally {
						session.tryFinish();
					}
				}

			} catch (Throwable e) {
				OmeaLogger.feedback("#291: Listener connection thread failed "+e);
			} finally {
				synchronized (GenericClient.this) {
					listenerThread = null;
				}
				OmeaLogger.feedback("#291: Listener connection thread stopped");
			}
		}
	}

	private Listener listenerThread = null;

	/**
	 * Lifecycle operations the pool needs from connections returned by createConnection.
	 */
	protected interface Connection extends Call {
		void tryFinish();
		void restart() throws IOException;
		Object listenToNoCloseOnTimeout() throws OmeaIOException;
		boolean isRunning();
		void startUsing(boolean allowManyThreads);
		void stopUsing();
		void setAuthorizedUser(User user);
	}

	public static interface Delegate {
		void subscriptionStarted();
		void subscriptionFailed(OmeaException e);
		void authorization(Call connection) throws OmeaException;
	}

	/**
	 * Round-trip milliseconds of a PING query on "/std"; any reply other than "PING" is an error.
	 */
	public int ping() throws OmeaException {
		final long clientBefore = System.currentTimeMillis();
		Object result = CallCases.query(this, "/std", "PING").call();
		if (!"PING".equals(result)) throw new OmeaException("Internal error: " + result);
		return (int)(System.currentTimeMillis()-clientBefore);
	}

	public int ping(TimePeriod timeout) throws OmeaException {
		final long clientBefore = System.currentTimeMillis();
		Object result = CallCases.query(this, "/std", "PING").call(timeout);
		if (!"PING".equals(result)) throw new OmeaException("Internal error: " + result);
		return (int)(System.currentTimeMillis()-clientBefore);
	}

	/**
	 * Adds half the round trip as the one-way delay: a 40 ms round trip gives server time plus 20
	 * ms. Integer division makes a 1 ms round trip 0, returning the server time unchanged.
	 */
	public Date serverTime() throws OmeaException {
		final long clientBefore = System.currentTimeMillis();
		final Date serverTime = (Date) CallCases.query(this, "/std", "TIME").call();
		final long oneDirectionDelay = (System.currentTimeMillis() - clientBefore) / 2;

		return oneDirectionDelay == 0 ? serverTime : new Date(serverTime.getTime() + oneDirectionDelay);
	}

}
