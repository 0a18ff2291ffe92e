/*
 * Runs a multi-threaded server: the constructor calls the subclass's initializeServer, then starts
 * a listener thread that loops on acceptCall and gives each accepted connection its own
 * ServerConnectionThread. That thread authorizes the caller through the Delegate and replies with
 * the resulting User. It then either reads a service name and passes each following message to
 * that name's ServiceAgent until SERVICE_CHANGE, or switches the connection to listening mode and
 * hands it to the dispatcher. The ServerDispatcher is one thread that runs queued tasks in order:
 * registering listening connections per user, pushing messages to them and waiting for each
 * client's confirmation, which the connection thread relays through confirmationGot. Shutdown
 * queues the dispatcher's shutdown task, sets the shared flag, calls shutdownServer and closes
 * whatever remains in openConnections.
 */
package torn.omea.net;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;
import torn.omea.utils.TraceableThread;

public abstract class GenericServer implements Server
  {
    /**
     * Decides who the caller of each new connection is; a null User from it makes the connection
     * anonymous, and an exception rejects the connection.
     */
    private final Delegate delegate;

    protected final int     port;

    /**
     * The dispatcher field initializer has already started the dispatcher thread by the time this
     * body runs; initializeServer then runs inside this super constructor, before any subclass
     * field initializers.
     */
    public GenericServer(int _port, Delegate _delegate) throws OmeaException
      {
        delegate = _delegate;
        port     = _port;

        // If initializeServer throws, the exception leaves the constructor and the listener thread
        // is never started.
        initializeServer();

        // The listener keeps accepting until the shutdown flag is set.
        Threads.startAsynchronous("Server listener, port: " + _port, true, new ServerThread());
      }

    protected abstract void       initializeServer() throws OmeaException;

    protected abstract void       shutdownServer();

    /**
     * Called repeatedly by the listener thread; each returned connection gets its own thread, and
     * a failure after shutdown ends the accept loop instead of being logged.
     */
    protected abstract ServerConnection acceptCall() throws OmeaException;

    /**
     * Holds every connection between its open() and close(), whether or not it was authorized; all
     * access synchronizes on the list itself, and shutdown drains it.
     */
    private final LinkedList openConnections = new LinkedList();

    // / CLASSES

    protected abstract class ServerConnection implements torn.omea.net.Call
      {
        /**
         * Called first in each connection thread, before authorization, so shutdown can close a
         * connection that is still authorizing.
         */
        public void open() throws OmeaIOException
          {
            synchronized (openConnections)
              {
                openConnections.add(this);
              }
          }

        /**
         * shutdown repeats close() until this list is empty, so an override must still remove the
         * connection here or that loop never ends.
         */
        public void close()
          {
            synchronized (openConnections)
              {
                openConnections.remove(this);
              }
          }

        /**
         * Set only after authorization succeeds; it stays null for anonymous callers, and
         * ServiceMultiplexer reads it to pick a group.
         */
        private User authorizedUser = null;

        public User getAuthorizedUser()
          {
            return authorizedUser;
          }

        public void setAuthorizedUser(User user)
          {
            authorizedUser = user;
          }

        /**
         * Last service name sent on this connection, so say(service, message) sends the name only
         * when it changes.
         */
        private String service = null;

        /**
         * Frames outgoing messages the same way the server reads incoming ones. Example: say("/a",
         * m1) sends "/a" and m1; say("/a", m2) sends only m2; say("/b", m3) sends SERVICE_CHANGE,
         * "/b" and m3.
         */
        public void say(final String service, final Object message) throws OmeaException
          {
            if (!JavaUtils.neq(service, this.service))
              {
                say(message);
              }
            else
              {
                // The first announcement has no earlier service to end, so SERVICE_CHANGE is sent
                // only when a name was already sent.
                if (this.service != null)
                  {
                    say(CallParts.SERVICE_CHANGE);
                  }

                say(service);
                this.service = service;
                say(message);
              }
          }
      }

    // SERVICE PROVISION

    private final HashMap services = new HashMap();

    /**
     * A second registration under the same name replaces the earlier agent.
     */
    public void setServiceProvider(final String service, final ServiceAgent agent)
      {
        services.put(service, agent);
      }

    public ServiceAgent getServiceProvider(final String service)
      {
        return (ServiceAgent)services.get(service);
      }

    // /////// SERVER CONTROL

    private final boolean[] isShutdown = new boolean[] { false };

    private boolean isShutdownGet()
      {
        synchronized (isShutdown)
          {
            return isShutdown[0];
          }
      }

    /**
     * Reads and writes under one lock, so only one caller can ever see false returned.
     */
    private boolean isShutdownGetAndSet(final boolean newValue)
      {
        synchronized (isShutdown)
          {
            final boolean oldOne = isShutdown[0];
            isShutdown[0] = newValue;
            return oldOne;
          }
      }

    ///

    public void shutdown()
      {
        // Must run before the flag is set: putTask rejects every task once the flag is true, and
        // this task's taskRejected asserts false.
        dispatcher.shutdown();

        // A second call throws here, after queuing another dispatcher shutdown task.
        if (isShutdownGetAndSet(true))
          {
            throw new RuntimeException("Server is already closed");
          }

        // Lets the subclass stop accepting; the listener's next acceptCall fails, sees the flag
        // and leaves its loop.
        shutdownServer();

        // Each pass takes the first connection under the lock and closes it after the lock is
        // released; close() removes it, so the loop ends once the list is empty.
        while (true)
          {
            ServerConnection connection = null;

            synchronized (openConnections)
              {
                if (!openConnections.isEmpty())
                  {
                    connection = (ServerConnection)openConnections.getFirst();
                  }
              }

            if (connection == null)
              {
                break;
              }
            else
              {
                connection.close();
              }
          }
      }

    /**
     * Counts every open connection, including anonymous ones and those still authorizing.
     */
    public int getCallCount()
      {
        synchronized (openConnections)
          {
            return openConnections.size();
          }
      }

    // / THREADS

    class ServerThread implements Runnable
      {
        public void run()
          {
            // The flag is checked once per accepted connection, so a shutdown is noticed when
            // acceptCall returns or fails.
            while (!isShutdownGet())
              {
                try
                  {
                    final ServerConnection connection = acceptCall();
                    (new ServerConnectionThread(connection)).start();
                  }
                catch (OmeaException e)
                  {
                    // A failure after shutdown is the expected result of shutdownServer and ends
                    // the loop silently; any other failure is logged and accepting goes on.
                    if (isShutdownGet())
                      {
                        break;
                      }

                    printIfNotCommon(e);
                  }
              }
          }
      }

    ///

    class ServerConnectionThread extends TraceableThread
      {
        private final ServerConnection connection;

        public ServerConnectionThread(ServerConnection connection)
          {
            super("Server process, port: " + port);

            setDaemon(true); // Daemons hold no program alive
            this.connection = connection;
          }

        public void run()
          {
            // Stays null for an anonymous caller, which decides the thread name and whether the
            // dispatcher files the connection by user.
            User caller = null;

            try
              {
                connection.open();

                // Handles authorization
                caller = delegate.performAuthorization(connection);

                // Tells user about successful authorization
                connection.say(caller);

                // The stored user is what ServiceMultiplexer later reads through
                // getAuthorizedUser.
                connection.setAuthorizedUser(caller);
                ServerUtils.setUser(caller);
              }
            catch (OmeaException e)
              {
                // The client gets the exception as its reply; a failure to send it is ignored
                // because the connection is closed right after.
                e.printStackTrace();

                try
                  {
                    connection.say(e);
                  }
                catch (OmeaException ex)
                  {
                  }

                connection.close();
                return;
              }

            try
              {
                final String name;

                if (caller != null)
                  {
                    name = "Server process, user: " + caller.toString() + ", port: " + port;
                  }
                else
                  {
                    name = "Server process, anonymous user, port: " + port;
                  }

                setName(name);
                while (true)
                  {
                    // Checked once per pass of the outer loop, that is on each service switch, not
                    // on each message.
                    if (isShutdownGet())
                      {
                        connection.close();
                        return;
                      }

                    // The first object of each pass is either SWITCH_TO_LISTENING or the name of
                    // the service for the messages that follow.
                    Object result = connection.listenTo();

                    // From here on this thread only reads replies to dispatcher pushes.
                    // CONFIRMATION releases the dispatcher's waitForConfirmation, KEEP_ALIVE is
                    // answered with CONFIRMATION, and anything else throws. The inner loop ends
                    // only through an exception.
                    if (CallParts.SWITCH_TO_LISTENING.equals(result))
                      { // User wants to have listener open
                        connection.say(CallParts.CONFIRMATION);

                        dispatcher.putConnection(connection, caller);
                        // 600000 as a TimePeriod is 10 minutes, since TimePeriod counts
                        // milliseconds.
                        connection.setListenTimeout(new TimePeriod(DEFAULT_CONNECTION_TIMEOUT));

                        while (true)
                          {
                            result = connection.listenTo();

                            if (CallParts.CONFIRMATION.equals(result))
                              {
                                dispatcher.confirmationGot(connection);
                              }
                            else if (CallParts.KEEP_ALIVE.equals(result))
                              {
                                connection.say(CallParts.CONFIRMATION);
                              }
                            else
                              {
                                throw new OmeaException("Internal error: " + result);
                              }
                          }
                      }

                    // The agent is looked up once per service; an unknown name fails only when its
                    // first message arrives. A name that is not a String throws a
                    // ClassCastException, which the catch below handles.
                    final ServiceAgent agent = (ServiceAgent)services.get(result);
                    final String service = (String)result;

                    // Just waiting for next message
                    connection.setListenTimeout(new TimePeriod(DEFAULT_CONNECTION_TIMEOUT));

                    while(true)
                      {

                        result = connection.listenTo();

                        // Mirrors ServerConnection.say: messages go to the agent until
                        // SERVICE_CHANGE, and then the outer loop reads the next service name.
                        if (!CallParts.SERVICE_CHANGE.equals(result))
                          {
                            if (agent == null)
                              {
                                throw OmeaErrors.unknownService(service);
                              }

                            agent.handleCall(result, connection);
                          }
                        else
                          {// We are requested to switch use another service
                            break;
                          }

                      }
                  }
              }
            catch (Throwable e)
              {
                // Any failure, including an unknown service or an agent exception, closes the
                // connection and ends the thread.
                connection.close();

                e.printStackTrace();
                printIfNotCommon(e);
              }
          }
      }

    /**
     * Runs on the dispatcher thread each time a user's connection is registered; every agent is
     * told about the user.
     */
    private void fireSubscriptionRequest(final User user)
      {
        for (final Iterator iterator = services.values().iterator(); iterator.hasNext();)
          {
            final ServiceAgent agent = (ServiceAgent)iterator.next();
            agent.addNotificationListener(user);
          }
      }

    /**
     * Called when a user has no listening connection left, and for every user at dispatcher
     * shutdown.
     */
    private void fireSubscriptionCancelled(final User user)
      {
        for (final Iterator iterator = services.values().iterator(); iterator.hasNext();)
          {
            final ServiceAgent agent = (ServiceAgent)iterator.next();
            agent.removeNotificationListener(user);
          }
      }

    /**
     * Created by a field initializer, so its thread starts before the constructor body runs.
     */
    private final ServerDispatcher dispatcher = new ServerDispatcher();

    /**
     * One thread that owns connectionsByUsers and anonymousConnections. Callers queue Tasks with
     * putTask and the tasks run in order, one at a time, so every change to these maps happens on
     * this thread.
     */
    private class ServerDispatcher extends TraceableThread
      {
        /**
         * A value is one ServerConnection while the user has a single listening connection, and a
         * LinkedList once a second one arrives (see putConnection).
         */
        private final HashMap connectionsByUsers = new HashMap();

        private final LinkedList anonymousConnections = new LinkedList();

        /**
         * The dispatcher's own flag, guarded by the tasksToExecute lock; it is set only by the
         * shutdown task, apart from the server-wide flag.
         */
        private boolean isShutdown = false;

        public ServerDispatcher()
          {
            super("Server dispatcher, port: " + port);

            setDaemon(true);
            start();
          }

        // /// TASK

        private abstract class Task
          {
            public abstract void performTask();

            public void taskRejected()
              {
              }
          }

        // //////////

        private final LinkedList tasksToExecute = new LinkedList();

        /**
         * Takes tasks in order under the queue lock and runs each outside it. Once the shutdown
         * task has set the flag, every task still queued gets taskRejected and the thread ends. An
         * exception from a task is logged and the loop starts again.
         */
        public void run()
          {
            try
              {
                while (true)
                  {
                    try
                      {
                        while (true)
                          {
                            // Task to be performed
                            //
                            final Task task;

                            synchronized (tasksToExecute)
                              {
                                if (!isShutdown)
                                  {
                                    if (tasksToExecute.isEmpty())
                                      {
                                        try
                                          {
                                            tasksToExecute.wait();
                                          }
                                        catch (InterruptedException ex)
                                          {
                                            // Some idiot has interrupted us.
                                            // Well who cares.
                                          }

                                        // Rechecks the flag and the queue after every wake-up, so
                                        // interrupts and spurious wake-ups are harmless.
                                        continue;
                                      }
                                    else
                                      {
                                        task = (Task)tasksToExecute.removeFirst();
                                      }
                                  }
                                else
                                  {
                                    final Iterator iterator = tasksToExecute.iterator();

                                    while (iterator.hasNext())
                                      {
                                        final Task aTask = (Task)iterator.next();
                                        aTask.taskRejected();
                                      }

                                    return;
                                  }
                              }

                            if (task != null)
                              {
                                task.performTask();
                              }
                          }
                      }
                    catch (Throwable e)
                      {
                        OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE, "Followed error occured during task processing", e);
                      }
                  }
              }
            finally
              {
                OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Shutdown server message dispatcher");
              }
          }

        /**
         * Once the server flag is set, tasks are rejected at once. A call from the dispatcher
         * thread itself runs the task inline, because a task queued behind the running one would
         * never run while it waits. For example, an agent calling sendToUser during
         * fireSubscriptionRequest gets its result at once instead of hanging.
         */
        private void putTask(final Task task)
          {
            if (isShutdownGet())
              {
                task.taskRejected();
                return;
              }

            if (Thread.currentThread() != this)
              {
                synchronized (tasksToExecute)
                  {
                    if (!isShutdown)
                      {
                        tasksToExecute.addLast(task);
                        tasksToExecute.notifyAll();
                        return;
                      }
                    else
                      {
                        task.taskRejected();
                      }
                  }
              }
            else
              {
                task.performTask();
              }
          }

        // //////////////////////////

        public void shutdown()
          {
            // Runs after every task queued before it. It sets the flag, closes every listening
            // connection, cancels each user's subscriptions and empties both collections; later
            // tasks are rejected.
            putTask(new Task()
              {
                public void taskRejected()
                  {
                    assert false;
                  }

                public void performTask()
                  {
                    synchronized (tasksToExecute)
                      {
                        assert !isShutdown;
                        isShutdown = true;
                      }

                    for(final Iterator it = connectionsByUsers.entrySet().iterator(); it.hasNext(); )
                      {
                        final Map.Entry entry = (Map.Entry)it.next();

                        final Object connection = entry.getValue();

                        if (connection instanceof LinkedList)
                          {
                            final Iterator iterator2 = ((LinkedList)connection).iterator();

                            while(iterator2.hasNext())
                              {
                                final ServerConnection _connection = (ServerConnection)iterator2.next();
                                _connection.close();
                              }

                            ((LinkedList)connection).clear();
                          }
                        else
                          {
                            final ServerConnection _connection = (ServerConnection)connection;
                            _connection.close();
                          }

                        // The entry is removed before its listeners are cancelled, so agents see
                        // the user already gone.
                        it.remove();
                        fireSubscriptionCancelled((User)entry.getKey());
                      }

                    connectionsByUsers.clear();

                    for (final Iterator iterator = anonymousConnections.iterator(); iterator.hasNext(); )
                      {
                        final ServerConnection connection = (ServerConnection)iterator.next();
                        connection.close();
                      }

                    anonymousConnections.clear();
                  }
              });
          }

        /**
         * Connections whose client sent CONFIRMATION; connection threads add to it and the
         * dispatcher's waitForConfirmation takes entries out, all under the set's own lock.
         */
        private final HashSet confirmedConnections = new HashSet();

        public void confirmationGot(final ServerConnection connection)
          {
            synchronized (confirmedConnections)
              {
                confirmedConnections.add(connection);
                confirmedConnections.notifyAll();
              }
          }

        /**
         * Consumes one confirmation for the connection, or throws once the deadline passes. The
         * remaining time is recomputed on each pass, so wake-ups meant for other connections do
         * not extend it. Example: with 10000 ms, a wake-up after 3000 ms leads to a wait of at
         * most 7000 ms more.
         */
        private void waitForConfirmation(final ServerConnection connection, final int miliseconds) throws OmeaIOException
          {
            final long deadline = System.currentTimeMillis() + miliseconds;

            while (true)
              {
                synchronized (confirmedConnections)
                  {
                    if (confirmedConnections.remove(connection))
                      {
                        break;
                      }

                    try
                      {
                          final long milisecondsLeft = deadline - System.currentTimeMillis();

                          if (milisecondsLeft <= 0)
                            {
                              throw new OmeaIOException("Message receive have not been confirmed");
                            }

                          confirmedConnections.wait(milisecondsLeft);
                      }
                    catch (InterruptedException e)
                      {
                      }
                  }
              }
          }

        /**
         * A confirmation already present would satisfy the next wait before the client replied, so
         * it is logged here but left in place.
         */
        private void assertNoConfirmation(final ServerConnection connection)
          {
            synchronized (confirmedConnections)
              {
                if (confirmedConnections.contains(connection))
                  {
                    OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "There is already confirmation for connection");
                  }
              }
          }

        /**
         * Pushes one message on the dispatcher thread, to anonymous connections first and then to
         * each user the handler accepts. Each send waits up to 10 s for its confirmation before
         * the next one starts. A connection that fails is closed and dropped, and a user left with
         * no connections has its subscriptions cancelled.
         */
        public void broadcastToAll(final String service, final Object message, final BroadcastHandler handler)
          {
            putTask(new Task()
              {
                public void taskRejected()
                  {
                    OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "Message broadcast request rejected");
                  }

                public void performTask()
                  {
                    if (handler.sendToAnonymous(message))
                      {
                        for (final Iterator iterator = anonymousConnections.iterator(); iterator.hasNext();)
                          {
                            final ServerConnection connection = (ServerConnection)iterator.next();

                            try
                              {
                                assertNoConfirmation(connection);

                                // The message travels wrapped in a one-element array.
                                connection.say(service, new Object[] { message });
                                waitForConfirmation(connection, DEFAULT_BROADCAST_CONFIRMATION);
                              }
                            catch (OmeaException e)
                              {
                                connection.close();
                                iterator.remove();

                                printIfNotCommon(e);
                              }
                          }
                      }

                    for (final Iterator iterator = connectionsByUsers.entrySet().iterator(); iterator.hasNext();)
                      {
                        final Map.Entry entry = (Map.Entry)iterator.next();
                        final User user = (User)entry.getKey();

                        // Users the handler declines are skipped and keep their connections
                        // untouched.
                        if (!handler.sendToUser(user, message))
                          {
                            continue;
                          }

                        final Object connection = entry.getValue();

                        if (connection instanceof LinkedList)
                          {
                            for (final Iterator iterator2 = ((LinkedList)connection).iterator(); iterator2.hasNext();)
                              {
                                final ServerConnection _connection = (ServerConnection)iterator2.next();
                                assertNoConfirmation(_connection);

                                try
                                  {
                                    _connection.say(service, new Object[] { message });
                                    waitForConfirmation(_connection, DEFAULT_BROADCAST_CONFIRMATION);
                                  }
                                catch (OmeaException e)
                                  {
                                    OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE, "Communication with user " + user + " corrupted. Closing onnection " +
                                      _connection.hashCode(), e);
                                    _connection.close();
                                    iterator2.remove();
                                  }
                              }

                            if (((LinkedList)connection).isEmpty())
                              {
                                iterator.remove();
                                fireSubscriptionCancelled(user);
                              }
                          }
                        else
                          {
                            final ServerConnection _connection = (ServerConnection)connection;
                            assertNoConfirmation(_connection);

                            try
                              {
                                _connection.say(service, new Object[] { message });
                                waitForConfirmation(_connection, DEFAULT_BROADCAST_CONFIRMATION);
                              }
                            catch (OmeaException e)
                              {
                                OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE, "Communication with user " + user + " corrupted. Closing onnection " +
                                  _connection.hashCode());

                                _connection.close();
                                iterator.remove();

                                fireSubscriptionCancelled(user);
                              }
                          }
                      }
                  }
              });
          }

        /**
         * Blocks the caller until the queued task reports back: "OK" on success, or an
         * OmeaException when the server has shut down, the user has no listening connection or a
         * send fails. The message goes to each of the user's connections in turn; the first
         * failure closes that connection and stops there.
         */
        public void sendToUser(final String service, final User user, final Object message) throws torn.omea.framework.errors.OmeaException
          {
            if (user == null)
              {
                throw new NullPointerException("User cannot be null");
              }

            // Serves as both the lock and the result slot; null means the task has not finished.
            final Object[] result = new Object[] { null };

            putTask(new Task()
              {
                public void taskRejected()
                  {
                    synchronized (result)
                      {
                        result[0] = OmeaErrors.serverShutdown();
                        result.notifyAll();
                      }
                  }

                public void performTask()
                  {
                    final Object connection = connectionsByUsers.get(user);

                    if (connection == null)
                      {
                        synchronized (result)
                          {
                            result[0] = OmeaErrors.noSuchUser(user);
                            result.notifyAll();
                          }

                        return;
                      }

                    if (connection instanceof LinkedList)
                      {
                        for (final Iterator iterator = ((LinkedList)connection).iterator(); iterator.hasNext();)
                          {
                            final ServerConnection _connection = (ServerConnection)iterator.next();
                            assertNoConfirmation(_connection);

                            try
                              {
                                _connection.say(service, new Object[] { message });
                                waitForConfirmation(_connection, DEFAULT_BROADCAST_CONFIRMATION);
                              }
                            catch (OmeaException e)
                              {
                                OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user " + user + " corrupted. Closing onnection " +
                                  _connection.hashCode());
                                _connection.close();
                                iterator.remove();

                                synchronized (result)
                                  {
                                    result[0] = e;
                                    result.notifyAll();
                                  }

                                return;
                              }
                          }

                        // A list emptied by earlier failures counts as no connection, so the entry
                        // is dropped and noSuchUser reported.
                        if (((LinkedList)connection).isEmpty())
                          {
                            connectionsByUsers.remove(user);
                            fireSubscriptionCancelled(user);

                            synchronized (result)
                              {
                                result[0] = OmeaErrors.noSuchUser(user);
                                result.notifyAll();
                              }

                            return;
                          }
                      }
                    else
                      {
                        final ServerConnection _connection = (ServerConnection)connection;
                        assertNoConfirmation(_connection);

                        try
                          {
                            _connection.say(service, new Object[] { message });
                            waitForConfirmation(_connection, DEFAULT_BROADCAST_CONFIRMATION);
                          }
                        catch (OmeaException e)
                          {
                            OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user " + user + " corrupted. Closing onnection " +
                              _connection.hashCode());
                            _connection.close();
                            connectionsByUsers.remove(user);
                            fireSubscriptionCancelled(user);

                            synchronized (result)
                              {
                                result[0] = e;
                                result.notifyAll();
                              }

                            return;
                          }
                      }

                    synchronized (result)
                      {
                        result[0] = "OK";
                        result.notifyAll();
                      }
                  }
              });

            // Interrupts are ignored; the loop returns on any non-exception value and rethrows an
            // OmeaException on the caller's thread.
            while (true)
              {
                synchronized (result)
                  {
                    if (result[0] == null)
                      {
                        try
                          {
                            result.wait();
                          }
                        catch (InterruptedException e)
                          {
                          }
                      }

                    if (result[0] instanceof OmeaException)
                      {
                        throw (OmeaException)result[0];
                      }
                    else if (result[0] != null)
                      {
                        return;
                      }
                  }
              }
          }

        /**
         * Anonymous connections go to their own list. For a user u, the first connection c1 is
         * stored as u -> c1, and a second turns the entry into [c1, c2]; later ones are appended.
         * Each registration fires a subscription request, even for a user already subscribed.
         */
        public void putConnection(final ServerConnection connection, final User user)
          {
            putTask(new Task()
              {
                public void performTask()
                  {
                    if (user == null)
                      {
                        anonymousConnections.add(connection);
                      }
                    else
                      {
                        final Object connections = connectionsByUsers.get(user);

                        if (connections instanceof LinkedList)
                          {
                            ((LinkedList)connections).add(connection);
                          }
                        else if (connections != null)
                          {
                            final LinkedList _connections = new LinkedList();
                            _connections.add(connections);
                            _connections.add(connection);

                            connectionsByUsers.put(user, _connections);
                          }
                        else
                          {
                            connectionsByUsers.put(user, connection);
                          }

                        fireSubscriptionRequest(user);
                      }
                  }
              });
          }
      }

    public boolean isUserListening(final User user)
      {
        // Always false after shutdown, whatever the map still holds.
        return !isShutdownGet() && dispatcher.connectionsByUsers.containsKey(user);
      }

    public void dispatchMessage(final String service, final Object message, final BroadcastHandler handler)
      {
        dispatcher.broadcastToAll(service, message, handler);
      }

    public void sendToUser(final String service, final User user, final Object message) throws torn.omea.framework.errors.OmeaException
      {
        dispatcher.sendToUser(service, user, message);
      }

    // //////////////////////////

    public void enableStandardUtilities()
      {
        // Registers "/std": PING is echoed and TIME answers with the server's current Date; any
        // other request gets no reply.
        setServiceProvider("/std", new ServiceAgent()
          {
          public void handleCall(final Object request, final Call call) throws OmeaIOException
            {
              if ("PING".equals(request))
                {
                  call.say("PING");
                }
              else if ("TIME".equals(request))
                {
                  call.say(new Date());
                }
            }

          public void addNotificationListener(final User user)
            {
            }

          public void removeNotificationListener(final User user)
            {
            }
          });
      }

    /**
     * Logs every communication error at FINE, whatever its kind.
     */
    public static void printIfNotCommon(final Throwable ex)
      {
        OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication error", ex);
      }

    // ///////////////////////////// INTERFACES

    public interface Delegate
      {
        /**
         * A null result makes the caller anonymous; an exception is sent to the client and the
         * connection closed.
         */
        User performAuthorization(final Call call) throws OmeaException;
      }

    /**
     * Milliseconds a push waits for a client's confirmation: 10 s.
     */
    private static final int DEFAULT_BROADCAST_CONFIRMATION = 10000;

    /**
     * Listen timeout in milliseconds for authorized connections: 10 minutes.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 600000;
  }
