package torn.netobjects;

/**
 * ReceiveHandler
 * <p>
 * Use <b>setReceiveHandler</b> method to join client with handler. Many clients can be
 * joined with one handler - you must take care about synchronization which can take place
 * in <b>objectReceived</b>.
 */

public interface ReceiveHandler {
   void objectReceived(Connection connection, Object object);
}
