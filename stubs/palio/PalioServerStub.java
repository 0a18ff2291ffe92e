package palio;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.ReceiveHandler;
import torn.netobjects.Request;
import torn.netobjects.Response;
import torn.netobjects.ServerManager;

/**
 * STAND-IN for a Palio server, not the real one: only what RemotePalioConnector asks of it.
 * <p>
 * It listens through the project's own ServerManager and checks "login" against the user and
 * password given at its start. Of "invoke" it answers module "sql", method "readLine" by running
 * the statement over JDBC on an in-memory H2 database filled at start from stubs/palio.sql (the
 * first row, as Object[]), and module "time", method "now" with the current Date; anything else
 * gets an unsuccessful Response whose result is the exception.
 * <p>
 * Settings: system properties <i>palio.port</i> (default 7001) and <i>palio.script</i>
 * (default stubs/palio.sql). Start: <code>PalioServerStub login password</code>.
 */
public class PalioServerStub implements ReceiveHandler {
   private final String login;
   private final String password;
   private final java.sql.Connection database;
   private final ServerManager manager;
   private final Set authorized = Collections.synchronizedSet(new HashSet());

   public PalioServerStub(int port, String login, String password) throws Exception {
      this.login = login;
      this.password = password;
      database = DriverManager.getConnection("jdbc:h2:mem:");
      database.createStatement().execute("RUNSCRIPT FROM '" + System.getProperty("palio.script", "stubs/palio.sql") + "'");
      manager = new ServerManager(new Logger() {
         public void log(Throwable e) {
            e.printStackTrace();
         }

         public void log(String message) {
            System.out.println(message);
         }
      });
      manager.setServicePort(port);
      manager.setReceiveHandler(this);
      manager.initialize();
   }

   public void shutdown() throws Exception {
      manager.shutdown();
      database.close();
   }

   public void objectReceived(Connection connection, Object object) {
      Request request = (Request) object;
      Response response;
      try {
         response = new Response(request.getId(), true, answer(connection, request), null, null);
      } catch (Exception e) {
         response = new Response(request.getId(), false, e, null, null);
      }
      try {
         connection.sendObject(response);
      } catch (IOException e) {
         connection.close();
      }
   }

   private Object answer(Connection connection, Request request) throws Exception {
      Object[] params = request.getParameters();
      if ("login".equals(request.getQuery())) {
         if (!login.equals(params[0]) || !password.equals(params[1]))
            throw new Exception("Wrong login or password");
         authorized.add(connection.getId());
         return Boolean.TRUE;
      }
      if (!authorized.contains(connection.getId()))
         throw new Exception("Not logged in");
      if ("invoke".equals(request.getQuery())) {
         if ("sql".equals(params[0]) && "readLine".equals(params[1]))
            return readLine((String) ((Object[]) params[2])[0]);
         if ("time".equals(params[0]) && "now".equals(params[1]))
            return new Date();
      }
      throw new Exception("Not supported: " + request.getQuery());
   }

   private synchronized Object[] readLine(String sql) throws Exception {
      Statement statement = database.createStatement();
      try {
         ResultSet rows = statement.executeQuery(sql);
         if (!rows.next())
            return null;
         Object[] row = new Object[rows.getMetaData().getColumnCount()];
         for (int i = 0; i < row.length; i++)
            row[i] = rows.getObject(i + 1);
         return row;
      } finally {
         statement.close();
      }
   }

   public static void main(String[] args) throws Exception {
      new PalioServerStub(Integer.getInteger("palio.port", 7001).intValue(), args[0], args[1]);
      Thread.currentThread().join();
   }
}
