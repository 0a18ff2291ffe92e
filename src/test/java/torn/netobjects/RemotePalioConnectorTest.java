/*
 * Runs RemotePalioConnector against a PalioServerStub started once on a free port, with login
 * palio and password secret, addressed as localhost:port:test. main's console output is captured
 * to check the printed object count and server time, that a wrong password makes each call print
 * Authorization failed on standard error, and that invoking an unknown module throws the server's
 * exception.
 */
package torn.netobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.PalioServerStub;

class RemotePalioConnectorTest {
   static PalioServerStub server;
   static String url;

   @BeforeAll
   static void startServer() throws Exception {
      int port;
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      server = new PalioServerStub(port, "palio", "secret");
      // Host, port and a trailing name in the form the connector is given on its command line.
      url = "localhost:" + port + ":test";
   }

   @AfterAll
   static void stopServer() throws Exception {
      server.shutdown();
   }

   /** Runs main and returns what it printed to standard output and standard error. */
   static String[] runMain(String... args) {
      // The real streams are saved and restored in finally, so a failure in main does not leave
      // the console captured.
      PrintStream out = System.out, err = System.err;
      ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(outBytes, true));
      System.setErr(new PrintStream(errBytes, true));
      try {
         RemotePalioConnector.main(args);
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      return new String[] {outBytes.toString(), errBytes.toString()};
   }

   @Test
   void printsObjectCountAndServerTime() {
      String[] printed = runMain(url, "palio", "secret");
      assertTrue(printed[0].contains("Server has 3 objects"), printed[0]);
      assertTrue(printed[0].contains("Server time is "), printed[0]);
   }

   @Test
   void wrongPasswordFailsEachCall() {
      String[] printed = runMain(url, "palio", "wrong");
      // A split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is the
      // number of occurrences: two occurrences give three pieces, even when the text ends with
      // one.
      assertEquals(2, printed[1].split("Authorization failed", -1).length - 1, printed[1]);
      assertTrue(!printed[0].contains("Server has"), printed[0]);
   }

   @Test
   void unknownModuleIsAnsweredWithTheServersException() throws Throwable {
      RemotePalioConnector connector = new RemotePalioConnector(url, "palio", "secret");
      try {
         connector.invoke("mail", "send", null);
         // AssertionError is an Error, not an Exception, so the catch below does not swallow it.
         throw new AssertionError("no exception");
      } catch (Exception e) {
         // The server's refusal is expected to reach the caller with its message.
         assertTrue(e.getMessage().startsWith("Not supported"), e.getMessage());
      } finally {
         connector.close();
      }
   }
}
