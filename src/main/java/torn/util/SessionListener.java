/*
 * Callbacks Session fires to every registered listener on open, close and password change.
 */
package torn.util;

import java.util.EventListener;

public interface SessionListener extends EventListener
{
    public void sessionOpened(Session session);
    public void sessionClosed(Session session);
    public void passwordChanged(Session session);
}
