/*
 * Holds the settings and the live connections shared by the client and server managers.
 * createConnection picks the connection class by connectionType. addConnection gives the new
 * connection the current receive handler, records it, and only then calls initialize. Each
 * connection reports its own close through connectionClosed, which removes it from the list, and
 * shutdown closes every connection still recorded.
 */
package torn.netobjects;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Manager
 * <p>
 * Base of the <b>ServerManager</b> and the <b>ClientManager</b>: creates and keeps the connections.
 * The settings (<i>PooledConnection.MaxPoolSize</i>, <i>ServerManager.SetDaemon</i>, <i>Manager.Verbose</i>
 * and <i>SSL.*</i>) are read from the system properties.
 */
public abstract class Manager {
   /**
    * Taken once when the class loads; the static block hands this same object to SSLHelper before
    * any manager is built.
    */
   private static final Properties properties = System.getProperties();

   static {
      SSLHelper.setProperties(properties);
   }

   /** 0 - request/response connections, 1 - connections that hand the objects they receive to the receive handler */
   protected int connectionType = 0;
   /** 22 - SSL */
   protected int secureType = 0;
   protected int servicePort = 0;
   protected char[] passphrase = null;

   private final Logger logger;
   private final List connections = new LinkedList();
   private ReceiveHandler receiveHandler = null;
   private int lastId = 0;

   protected Manager() {
      this(null);
   }

   protected Manager(Logger logger) {
      this.logger = logger;
   }

   static String getProperty(String name) {
      return properties.getProperty(name);
   }

   public void setServicePort(int port) {
      servicePort = port;
   }

   public void setSecureType(int type) {
      secureType = type;
   }

   public void setPassphrase(char[] passphrase) {
      this.passphrase = passphrase;
   }

   /**
    * Sets the handler that receives the objects arriving at the connections created from now on.
    */
   public void setReceiveHandler(ReceiveHandler handler) {
      // Connections already created keep the handler they were given in addConnection.
      receiveHandler = handler;
   }

   public void initialize() throws IOException {
   }

   public void shutdown() {
      closeAllConnections();
   }

   void log(String message) {
      if (logger != null)
         logger.log(message);
   }

   void log(Throwable e) {
      if (logger != null)
         logger.log(e);
      else
         e.printStackTrace();
   }

   void logWhenVerbose(String message) {
      // Only the text true, in any letter case, turns verbose logging on; an unset property gives
      // null and nothing is logged.
      if ("true".equalsIgnoreCase(getProperty("Manager.Verbose")))
         log(message);
   }

   /**
    * Synchronized so concurrent callers never share an id; ids start at 1 and count up, so the
    * third call returns 3.
    */
   synchronized Object nextId() {
      return new Integer(++lastId);
   }

   Connection createConnection(Socket socket, Object id) throws IOException {
      AbstractConnection connection;
      if (connectionType == 1)
         connection = new ObjectChannel(this, socket, id);
      else
         connection = new RequestResponseConnection(this, socket, id);
      return addConnection(connection);
   }

   AbstractConnection addConnection(AbstractConnection connection) {
      // The handler is set before initialize, so a reader thread started there already sees it.
      connection.setReceiveHandler(receiveHandler);
      synchronized (connections) {
         connections.add(connection);
      }
      connection.initialize();
      return connection;
   }

   void connectionClosed(Connection connection) {
      synchronized (connections) {
         connections.remove(connection);
      }
   }

   void closeAllConnections() {
      List all;
      synchronized (connections) {
         // The list is copied under the lock and closed outside it, because each close calls
         // connectionClosed, which removes from this same list and would otherwise disturb the
         // iteration.
         all = new ArrayList(connections);
      }
      for (Iterator iter = all.iterator(); iter.hasNext();) {
         ((Connection)iter.next()).close();
      }
   }
}
