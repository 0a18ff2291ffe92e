/*
 * Builds TLS client and server sockets from one lazily created SSLContext whose keys come from a
 * keystore named in the properties given to setProperties. setProperties must be called before the
 * first socket is made. The context and each socket factory are built once and cached in static
 * fields, so the passphrase only counts on the call that first builds them.
 */
package torn.netobjects;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Secure Socket helper
 */

final class SSLHelper {

   private SSLHelper() {
   }

   private static Properties properties = null;

   static void setProperties(Properties properties) {
      SSLHelper.properties = properties;
   }

   static Socket createSocket(String host, int port, char[] passphrase) throws IOException {
      SSLSocket socket = (SSLSocket)getSocketFactory(passphrase).createSocket(host, port);
      // Handshaking here makes certificate or protocol failures surface when the socket is
      // created, not on first use.
      socket.startHandshake();
      return socket;
   }

   static ServerSocket createServerSocket(int port, char[] passphrase) throws IOException {
      ServerSocket sSocket = getServerSocketFactory(passphrase).createServerSocket(port);
      ((SSLServerSocket)sSocket).setNeedClientAuth(true);
      return sSocket;
   }

   private static SocketFactory socketFactory = null;

   private static SocketFactory getSocketFactory(char[] passphrase) throws IOException {
      if (socketFactory == null) {
         socketFactory = getContext(passphrase).getSocketFactory();
      }
      return socketFactory;
   }

   private static ServerSocketFactory serverSocketFactory = null;

   private static ServerSocketFactory getServerSocketFactory(char[] passphrase) throws IOException {
      if (serverSocketFactory == null) {
         serverSocketFactory = getContext(passphrase).getServerSocketFactory();
      }
      return serverSocketFactory;
   }

   private static SSLContext context = null;

   private static synchronized SSLContext getContext(char[] passphrase) throws IOException {
      if (properties == null) {
         // Fails fast when setProperties was never called.
         throw new NullPointerException("properties");
      }

      if (context == null) {
         String protocol  = properties.getProperty("SSL.Context.Protocol");
         String algorithm = properties.getProperty("SSL.KeyManagerFactory.Algorithm");
         String type      = properties.getProperty("SSL.KeyStore.Type");
         String file      = properties.getProperty("SSL.KeyStore.FileName");

         // Unset properties fall back to TLS, the platform's default key manager algorithm and
         // keystore type, and a resource named "/keystore".
         if (protocol == null  ) protocol  = "TLS";
         if (algorithm == null ) algorithm = KeyManagerFactory.getDefaultAlgorithm();
         if (type == null      ) type = KeyStore.getDefaultType();
         if (file == null      ) file = "/keystore";

         try {
            SSLContext newContext = SSLContext.getInstance(protocol);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
            KeyStore keystore = KeyStore.getInstance(type);
            // The keystore is read as a classpath resource, so a leading slash resolves from the
            // classpath root.
            keystore.load(SSLHelper.class.getResourceAsStream(file), passphrase);

            keyManagerFactory.init(keystore, passphrase);
            // Null trust managers and random source select the provider's defaults.
            newContext.init(keyManagerFactory.getKeyManagers(), null, null);
            context = newContext;

         } catch (IOException e) {
            throw e;
         } catch (Exception e) {
            // Other checked exceptions, such as an unknown algorithm or bad key, are wrapped in an
            // IOException that keeps the original cause.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
         }
      }
      return context;
   }
}
