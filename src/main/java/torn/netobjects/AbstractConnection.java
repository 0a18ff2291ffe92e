/*
 * Wraps a socket in object streams for the concrete connections: writeObject serializes under a
 * lock and flushes, readObject returns the next incoming object, and close shuts the socket and
 * then has the manager drop the connection.
 */
package torn.netobjects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A connection over a socket that carries serialized objects.
 */
abstract class AbstractConnection implements Connection {
   protected final Manager manager;
   private final Socket socket;
   private final Object id;
   private final ObjectOutputStream output;
   private final ObjectInputStream input;

   AbstractConnection(Manager manager, Socket socket, Object id) throws IOException {
      this.manager = manager;
      this.socket = socket;
      this.id = id;
      output = new ObjectOutputStream(socket.getOutputStream());
      // Flushing the header before opening the input stream matters because the ObjectInputStream
      // constructor blocks until it reads the other side's header; if both sides waited first,
      // neither would send it.
      output.flush();
      input = new ObjectInputStream(socket.getInputStream());
   }

   /**
    * Called by the manager once the connection is ready.
    */
   abstract void initialize();

   void writeObject(Object object) throws IOException {
      synchronized (output) {
         output.writeObject(object);
         output.flush();
         // Reset clears the stream's table of written objects, so an object sent again after a
         // change is written in full rather than as a back-reference.
         output.reset();
      }
   }

   Object readObject() throws IOException, ClassNotFoundException {
      return input.readObject();
   }

   public Object getId() {
      return id;
   }

   public void close() {
      try {
         socket.close();
      } catch (IOException e) {
      }
      manager.connectionClosed(this);
   }
}
