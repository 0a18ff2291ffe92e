/*
 * Hands out connections from the ClientManager to callers of sendObject, keeps finished ones in an
 * idle list for reuse, and caps how many exist at once. getConnection takes an idle connection,
 * creates a new one while under the cap, or else waits. putConnection either returns the
 * connection to the pool or frees its slot, and every counter changes under the pool's monitor. A
 * failed send closes that connection and retries once on a fresh one.
 */
package torn.netobjects;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * PooledConnection - a connection that keeps a pool of connections created by the ClientManager.
 * <p>
 * It doesn't use Channel.
 *
 */
final class PooledConnection implements Connection {
   /**
    * Holds only idle connections; they are taken from the head and returned at the tail.
    */
   private final LinkedList connectionPool = new LinkedList();
   private final ClientManager manager;
   private final Object id;
   private ReceiveHandler handler = null;
   /**
    * Counts idle and checked-out connections, plus ones still being created, and is bounded by
    * maxConnections.
    */
   private int allConnections = 0;
   private int busyConnections = 0;
   private int maxConnections = 0;

   PooledConnection(ClientManager manager, Object id) {
      this.manager = manager;
      this.id = id;

      // A value of "4" caps the pool at four connections, while a missing, zero or negative value
      // leaves it unbounded; a non-numeric value makes parseInt throw.
      String maxConns = Manager.getProperty("PooledConnection.MaxPoolSize");
      if (maxConns != null) {
         maxConnections = Integer.parseInt(maxConns);
      }
      if (maxConnections <= 0)
         maxConnections = Integer.MAX_VALUE;

      manager.logWhenVerbose("PooledConnection opened, max connections: " + Integer.toString(maxConnections));
   }

   /**
    * Sends the object over a pooled connection, reconnecting once on failure.
    * @param object Request
    */

   public Object sendObject(Object object) throws IOException {
      Object o;
      Connection conn = getConnection();
      try {
         return conn.sendObject(object);
     } catch (IOException e) {
        manager.logWhenVerbose("Making reconnect: " + e.getMessage());
        Connection failed = conn;
        conn = null;
        // If reconnect throws, conn is already null, so the finally block frees the slot instead
        // of pooling a closed connection.
        conn = reconnect(failed);
        try {
           o = conn.sendObject(object);
        } catch (IOException e2) {
           // When the retry also fails, conn is set to null so the finally block frees its slot
           // rather than re-pooling it.
           conn.close(); // connection fails twice from above, so close it
           conn = null;
           throw e2;
        }
     } finally {
        putConnection(conn);
     }

     return o;
   }

   public void close() {
      synchronized (connectionPool) {
         for (Iterator iter = connectionPool.iterator(); iter.hasNext();) {
            Connection c = ((Connection)iter.next());
            c.close();
         }
         connectionPool.clear();
         busyConnections = 0;
         allConnections = 0;
         // Waiters in getConnection wake up and see zero connections, so they may create new ones.
         connectionPool.notifyAll();
      }
   }

   public void setReceiveHandler(ReceiveHandler handler) {
      this.handler = handler;
      synchronized (connectionPool) {
        for (Iterator iter = connectionPool.iterator(); iter.hasNext();) {
           ((Connection)iter.next()).setReceiveHandler(handler);
        }
      }
   }

   public ReceiveHandler getReceiveHandler() {
      return handler;
   }

   public Object getId() {
     return id;
   }

   private Connection getConnection() throws IOException {
      Connection conn = null;
      synchronized (connectionPool) {
         for (;;) {
            if (connectionPool.size() > 0) {
               // An interrupt during the wait below is swallowed and the loop checks again.
               conn = (Connection)connectionPool.remove(0);
            }
            if (conn != null) {
               busyConnections++;
               return conn;
            }
            if (allConnections < maxConnections) {
               // Reserves a slot before leaving the lock, so concurrent callers cannot overshoot
               // the cap while the connection is being built.
               allConnections++;
               break;
            }
            // pool is full, wait until a connection is returned
            try {
               connectionPool.wait();
            } catch (InterruptedException ie) {}
         }
      }

      try {
         // The connection is created outside the lock so a slow connect does not block returns or
         // other callers.
         conn = newConnection();
      } catch (IOException e) {
         synchronized (connectionPool) {
            allConnections--;
            // Gives the reserved slot back and wakes one waiter so it can try to create a
            // connection.
            connectionPool.notify();
         }
         throw e;
      }
      synchronized (connectionPool) {
         busyConnections++;
      }
      return conn;
   }

   private void putConnection(Connection connection) {
      synchronized (connectionPool) {
         if (connection != null) {
            connectionPool.add(connection);
         } else {
            allConnections--;
         }
         busyConnections--;
         connectionPool.notify();
      }
   }

   /**
    * Creates a new connection with the current receive handler.
    * @return New connection
    */
   private Connection newConnection() throws IOException {
      Connection conn = manager.createConnection();
      conn.setReceiveHandler(handler);
      return conn;
   }

   private Connection reconnect(Connection connection) throws IOException {
      connection.close();
      return newConnection();
   }
}
