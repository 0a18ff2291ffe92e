package torn.netobjects;

import java.io.IOException;
import java.net.Socket;

/**
 * A <i>request response</i>-only type connection.
 *
 */

final class RequestResponseConnection extends AbstractConnection {

   RequestResponseConnection(Manager manager, Socket s, Object id) throws IOException {
      super(manager, s, id);
   }

   /**
    * <b>sendObject</b> - method sends a object to the other side and waits for response. If the response is received
    * the response object is returned.
    * <p>
    * @param object A object to send. Null is not sent and null is returned.
    * @return The response object.
    */

   public Object sendObject(Object object) throws IOException {
      if (object == null) {
         return null;
      }

      writeObject(object);

      try {
         return readObject();
      } catch (ClassNotFoundException e) {
         manager.log(e);
         throw new IOException("Class not found");
      }
   }

   public void setReceiveHandler(ReceiveHandler handler) {
   }

   public ReceiveHandler getReceiveHandler() {
      return null;
   }

   final void initialize() {}
}
