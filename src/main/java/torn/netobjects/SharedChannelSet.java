/*
 * Pools ObjectChannel instances from the ClientManager with the same cap-and-wait rules as
 * PooledConnection and reads the same MaxPoolSize property. Each getChannel call must be paired
 * with a putChannel call, passing null for a channel that was dropped so that its slot is freed.
 */
package torn.netobjects;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * SharedChannelSet - a pool of channels created by the ClientManager.
 */
public final class SharedChannelSet {
   private final LinkedList channels = new LinkedList();
   private final ClientManager manager;
   private final Object id;
   private int allChannels = 0;
   private int maxChannels = 0;

   SharedChannelSet(ClientManager manager, Object id) {
      this.manager = manager;
      this.id = id;

      String maxConns = Manager.getProperty("PooledConnection.MaxPoolSize");
      if (maxConns != null) {
         maxChannels = Integer.parseInt(maxConns);
      }
      if (maxChannels <= 0)
         maxChannels = Integer.MAX_VALUE;

      manager.logWhenVerbose("SharedChannelSet opened, max connections: " + Integer.toString(maxChannels));
   }

   public void close() {
      synchronized (channels) {
         for (Iterator iter = channels.iterator(); iter.hasNext();) {
            ObjectChannel c = ((ObjectChannel)iter.next());
            c.close();
         }
         channels.clear();
         allChannels = 0;
         // Waiters wake up, find the counter at zero, and may create fresh channels.
         channels.notifyAll();
      }
   }

   public Object getId() {
     return id;
   }

   public ObjectChannel getChannel() throws Exception {
      ObjectChannel conn = null;
      synchronized (channels) {
         for (;;) {
            if (channels.size() > 0) {
               conn = (ObjectChannel)channels.remove(0);
            }
            if (conn != null) {
               return conn;
            }
            if (allChannels < maxChannels) {
               // The slot is claimed under the lock, and the channel is then created outside it.
               allChannels++;
               break;
            }
            // pool is full, wait until a channel is returned
            try {
               channels.wait();
            } catch (InterruptedException ie) {}
         }
      }

      try {
         conn = manager.createChannel();
      } catch (IOException e) {
         synchronized (channels) {
            // Releases the claimed slot and wakes one waiter so that it can try again.
            allChannels--;
            channels.notify();
         }
         throw e;
      }
      return conn;
   }

   public void putChannel(ObjectChannel channel) {
      synchronized (channels) {
         if (channel != null) {
            channels.add(channel);
         } else {
            // Null means the caller dropped the channel, so its slot is freed for a new one.
            allChannels--;
         }
         channels.notify();
      }
   }
}
