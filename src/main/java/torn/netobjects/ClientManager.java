package torn.netobjects;

import java.io.IOException;
import java.net.Socket;

/**
 * Client manager
 * <p>
 * Opens the connections of a client to the server at a given address.
 * Use <b>ServerManager</b> class for a server part of your application.
 */
public final class ClientManager extends Manager {
   private String host = null;

   public ClientManager(Logger logger) {
      super(logger);
   }

   public void setConnectionType(int type) {
      connectionType = type;
   }

   public void setAddress(String host, int port) {
      this.host = host;
      servicePort = port;
   }

   private Socket openSocket() throws IOException {
      switch(secureType) {
         case 22 :
              return SSLHelper.createSocket(host, servicePort, passphrase);
         default:
              return new Socket(host, servicePort);
      }
   }

   /**
    * Opens a new connection of the connection type to the server.
    */
   public Connection createConnection() throws IOException {
      return createConnection(openSocket(), nextId());
   }

   /**
    * Opens a new channel to the server; the objects it receives go to the receive handler.
    */
   public ObjectChannel createChannel() throws IOException {
      return (ObjectChannel)addConnection(new ObjectChannel(this, openSocket(), nextId()));
   }

   /**
    * Creates a connection that keeps a pool of connections to the server and reconnects once when one fails.
    */
   public Connection createPooledConnection() {
      return new PooledConnection(this, nextId());
   }

   public SharedChannelSet createSharedChannelSet() {
      return new SharedChannelSet(this, nextId());
   }
}
