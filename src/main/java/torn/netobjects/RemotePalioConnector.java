package torn.netobjects;

/**
 * Program for testing the connection and client authentication against a remote palio server.
 * Arguments: host:port:instance login password
 */

public class RemotePalioConnector {
   private final String login; // user login
   private final String password; // user password
   private final String instance; //palio instance id

   private final ClientManager manager = new ClientManager(new Logger() {
      public void log(Throwable e) {
         e.printStackTrace();
      }

      public void log(String msg) {
         System.out.println(msg);
      }
   });

   /**
    * Main for RemotePalioConnector
    * @param args[0] - address as "host:port:instance", then authentication with 'user' 'password'
    */
   public static void main(String[] args) {
      RemotePalioConnector connector = new RemotePalioConnector(args[0], args[1], args[2]);
      // Object count
      try {
         System.out.println("Server has " + ((Object[]) connector.invoke("sql", "readLine", new Object[]{"select count(*) from p_objects"}))[0] + " objects");
      } catch (Throwable e){
         e.printStackTrace();
      }

      // Server Time
      try {
         System.out.println("Server time is " + connector.invoke("time", "now", null));
      } catch (Throwable e){
         e.printStackTrace();
      }

      connector.close();
   }

   public RemotePalioConnector(String url, String login, String password) {
      String[] splitted = url.split(":");        //str[0]: host; str[1]: port; str[2]: instance
      String host = splitted[0];
      int port = Integer.parseInt(splitted[1]);
      instance = splitted[2];

      this.login = login;
      this.password = password;

      manager.setConnectionType(0);
      manager.setAddress(host, port);
   }

   /**
    * Creates new connection, after connection will be creted,
    * authorization for connection will be automaticly executed.
    * If authorization fails the connection will be closed and
    * exception thrown.
    */
   private Connection newConnection() throws Throwable {
      Connection connection = manager.createConnection();
      try {
         authorizeConnection(connection);
         return connection;
      } catch (Throwable e) {
         connection.close();
         throw e;
      }
   }

   public void close() {
      manager.shutdown();
   }

   /**
    * It authorizes connection with the login request.
    * @throws Exception If user or password was wrong.
    */
   private void authorizeConnection(Connection connection) throws Exception {
      if(login == null) {
         return;
      }

      Response r = (Response) connection.sendObject(new Request(null, "login", new String[]{login, password}, null, instance+":RemoteConnector"));
      if (!r.wasSuccessful())
         throw new Exception("Authorization failed");
   }


   /**
    * It creates request, sends it to connection and returns result
    */
   private Object sendInternalRequest(Connection connection, String query, Object[] args) throws Throwable {
     Response resp = (Response) connection.sendObject(new Request(null, query, args, null, null));

     Object result = resp.getResult();

     if(resp.wasSuccessful())
        return result;
     else
        throw (Throwable) result;
   }

    /**
     * Creates new connection and sends request with parameters
     * @param query Query/command which will be executed at server
     * @param args Parameters given to query command
     */
    private Object sendRequest(String query, Object[] args) throws Throwable {
      Connection connection = newConnection();
         try {
           return sendInternalRequest(connection, query, args);
         } finally {
            connection.close();
         }
   }

    public Object invoke(String moduleName, String methodName, Object[] parameters) throws Throwable {
        return sendRequest("invoke", new Object[]{moduleName, methodName, parameters});
    }
}
