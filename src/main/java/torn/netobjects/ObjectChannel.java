package torn.netobjects;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * A two-way channel: the objects sent are only written to the other side; a reader thread
 * hands each object that arrives to the receive handler, which may answer through <b>sendObject</b>.
 */
public final class ObjectChannel extends AbstractConnection {
   private ReceiveHandler handler = null;

   ObjectChannel(Manager manager, Socket socket, Object id) throws IOException {
      super(manager, socket, id);
   }

   /**
    * Writes the object to the other side.
    * @return null
    */
   public Object sendObject(Object object) throws IOException {
      writeObject(object);
      return null;
   }

   public void setReceiveHandler(ReceiveHandler handler) {
      this.handler = handler;
   }

   public ReceiveHandler getReceiveHandler() {
      return handler;
   }

   void initialize() {
      Thread reader = new Thread("ObjectChannel [" + getId() + "] reader") {
         public void run() {
            try {
               for (;;) {
                  Object object = readObject();
                  ReceiveHandler h = handler;
                  if (h != null)
                     h.objectReceived(ObjectChannel.this, object);
               }
            } catch (EOFException e) {
               // the other side has closed the channel
            } catch (SocketException e) {
               // the channel is closed
            } catch (Throwable e) {
               manager.log(e);
            } finally {
               close();
            }
         }
      };
      reader.setDaemon(true);
      reader.start();
   }
}
