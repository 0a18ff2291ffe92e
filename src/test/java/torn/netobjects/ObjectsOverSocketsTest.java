/*
 * Runs a ServerManager and a ClientManager against each other on a free local port. It checks
 * request/response traffic over plain and TLS connections, pooled connections that survive a
 * server-side drop, and shared channels whose answers arrive through a receive handler. Every test
 * calls start first, because start fills the server, client and port fields that the tests and the
 * @AfterEach stop method use.
 */
package torn.netobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ObjectsOverSocketsTest {
   /**
    * Set by start and shut down by stop after each test.
    */
   ServerManager server;
   ClientManager client;
   int port;

   /** Starts a server that answers each request with "echo:" and its query. */
   void start(int secureType) throws Exception {
      // Binding port 0 makes the system pick a free port; the socket is closed at once so the
      // server can bind that number itself.
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      server = new ServerManager();
      server.setServicePort(port);
      server.setSecureType(secureType);
      server.setPassphrase("secret".toCharArray());
      // The handler casts each received object to Request and answers with a Response carrying the
      // same id, a true flag and "echo:" plus the query; a failed send is rethrown wrapped in
      // RuntimeException.
      server.setReceiveHandler(new ReceiveHandler() {
         public void objectReceived(Connection connection, Object object) {
            Request request = (Request) object;
            try {
               connection.sendObject(new Response(request.getId(), true, "echo:" + request.getQuery(), null, null));
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      });
      server.initialize();
      // The client is given the same port, secure type and passphrase as the server.
      client = new ClientManager(null);
      client.setAddress("localhost", port);
      client.setSecureType(secureType);
      client.setPassphrase("secret".toCharArray());
   }

   @AfterEach
   void stop() {
      // The client shuts down before the server.
      client.shutdown();
      server.shutdown();
   }

   static Object result(Object response) {
      return ((Response) response).getResult();
   }

   @Test
   void requestAndResponse() throws Exception {
      start(0);
      // sendObject on a client connection returns the answer, which result unwraps; two requests
      // in a row check that one connection carries several exchanges.
      Connection connection = client.createConnection();
      assertEquals("echo:a", result(connection.sendObject(new Request(1, "a", null, null, null))));
      assertEquals("echo:b", result(connection.sendObject(new Request(2, "b", null, null, null))));
      connection.close();
   }

   @Test
   void serverListenerEndsOnShutdown() throws Exception {
      start(0);
      // Threads whose class name begins with ServerManager's name, which includes its nested and
      // anonymous classes, must each end within 5 seconds of shutdown.
      server.shutdown();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         if (thread.getClass().getName().startsWith(ServerManager.class.getName())) {
            thread.join(5000);
            assertFalse(thread.isAlive());
         }
      }
   }

   @Test
   void requestAndResponseOverTls() throws Exception {
      // The key store is written to the root of the test classpath, so the same file is named by a
      // classpath-root path in SSL.KeyStore.FileName and by file path as the trust store.
      File keystore = new File(new File(getClass().getResource("/").toURI()), "test-keystore.p12");
      // Any store left by an earlier run is deleted, as keytool refuses to generate a key under an
      // alias that already exists.
      keystore.delete();
      // The running JDK's keytool creates an RSA key pair with a self-signed certificate for
      // CN=localhost, valid for 2 days, in a PKCS12 store; exit code 0 means success.
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      System.setProperty("SSL.KeyStore.FileName", "/test-keystore.p12");
      System.setProperty("SSL.KeyStore.Type", "PKCS12");
      // Using the same store as the JVM-wide trust store lets the client accept the server's
      // self-signed certificate.
      System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "secret");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      // The properties are all set before start initializes the server.
      start(22);
      // A raw socket sends plain text and reads until the server ends the stream; the test then
      // checks that a proper client still gets through afterwards.
      try (Socket plain = new Socket("localhost", port)) {
         plain.getOutputStream().write("no TLS here\r\n".getBytes());
         while (plain.getInputStream().read() != -1) {
            // the server's alert, then the end of the refused connection
         }
      }
      Connection connection = client.createConnection();
      assertEquals("echo:tls", result(connection.sendObject(new Request(1, "tls", null, null, null))));
      connection.close();
   }

   @Test
   void pooledConnectionReconnectsWhenTheServerDropsIt() throws Exception {
      start(0);
      // After closeAllConnections drops the server side, the pooled connection must still deliver
      // the second request and return its echo.
      Connection pooled = client.createPooledConnection();
      assertEquals("echo:first", result(pooled.sendObject(new Request(1, "first", null, null, null))));
      server.closeAllConnections();
      assertEquals("echo:second", result(pooled.sendObject(new Request(2, "second", null, null, null))));
      pooled.close();
   }

   @Test
   void sharedChannelsReceiveAnswersThroughTheirHandler() throws Exception {
      start(0);
      // Answers on shared channels come back through the client's receive handler rather than as
      // return values, so they are gathered in a queue.
      final BlockingQueue received = new LinkedBlockingQueue();
      client.setReceiveHandler(new ReceiveHandler() {
         public void objectReceived(Connection connection, Object object) {
            received.add(result(object));
         }
      });
      SharedChannelSet channels = client.createSharedChannelSet();
      ObjectChannel channel = channels.getChannel();
      // sendObject on a shared channel returns null, and the echo is awaited from the queue for up
      // to 10 seconds.
      assertEquals(null, channel.sendObject(new Request(1, "x", null, null, null)));
      assertEquals("echo:x", received.poll(10, TimeUnit.SECONDS));
      // A channel handed back with putChannel is the one the next getChannel returns.
      channels.putChannel(channel);
      assertSame(channel, channels.getChannel());
      channels.close();
   }
}
