package torn.netobjects;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLException;

/**
 * Server manager
 * <p>
 * ServerManager is a server application class which supports servers-like requirements.
 * Use <b>ClientManager</b> class for a client part of your application.
 *
 */

public final class ServerManager extends Manager {
   private ServerSocket serverSocket = null;

   public ServerManager() {
      connectionType = 1;
   }

   public ServerManager(Logger logger) {
      super(logger);
      connectionType = 1;
   }

   /**
    * Closes all connections, stops new connections from arriving.
    * Note that this method does not wait for graceful termination of connections nor does nothing special to
    * receive threads.
    */
   public void shutdown() {
      super.closeAllConnections();
      try {
         if (serverSocket != null) {
            serverSocket.close();
         }
      } catch (IOException ioe) {
      }
   }

   /**
    * Initializes the manager, opens the server socket and starts the listener thread.
    */
   public void initialize() throws IOException  {
      super.initialize();

      switch(secureType) {
         case 22 :
              serverSocket = SSLHelper.createServerSocket(servicePort, passphrase);
              break;
         default:
              serverSocket = new ServerSocket(servicePort);
      }
      Thread listener = new Thread() {
         public void run() {
            while (true) {
               try {
                  Socket socket = serverSocket.accept();
                  Object id = nextId();
                  ServerManager.this.createConnection(socket, id);
                 ServerManager.this.log("Connection [" + id + "] with client " + socket.getInetAddress() + " opened.");
               } catch (SSLException ssl) {
                  ServerManager.this.log(ssl); //client cert problem, only this client is refused
               } catch (SocketException se) {
                  if (serverSocket.isClosed()) return; // ok, will die on shutdown
               } catch (Throwable e) {
                  ServerManager.this.log(e);
               }
            }
         }
      };

      String setDaemon = Manager.getProperty("ServerManager.SetDaemon");
      if (setDaemon == null || "true".equalsIgnoreCase(setDaemon)) {
         listener.setDaemon(true);
      } else if (!"false".equalsIgnoreCase(setDaemon)) {
         throw new IllegalArgumentException("Property: ServerManager.SetDaemon (true/false)");
      }

      listener.start();
      log("Server listening on port " + servicePort + "...");
   }
}
