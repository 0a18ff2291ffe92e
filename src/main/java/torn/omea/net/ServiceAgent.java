/*
 * A service answers each request through handleCall and tracks which users subscribe to its
 * notifications.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface ServiceAgent
  {
    public void handleCall(final Object request, final Call call) throws OmeaException;

    public void addNotificationListener(final User user);

    public void removeNotificationListener(final User user);
  }
