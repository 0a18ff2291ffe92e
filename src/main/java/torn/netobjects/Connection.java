package torn.netobjects;

import java.io.IOException;

/**
 * A connection that carries objects to the other side.
 */
public interface Connection {

   /**
    * Sends an object to the other side.
    * @return the response, when the connection waits for one
    */
   Object sendObject(Object object) throws IOException;

   void close();

   void setReceiveHandler(ReceiveHandler handler);

   ReceiveHandler getReceiveHandler();

   Object getId();
}
