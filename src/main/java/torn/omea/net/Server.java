package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public interface Server
  {
    /**
     * Sets service provider for specific service.
     */
    void setServiceProvider(final String service, final ServiceAgent agent);

    /**
     * Checks whether there is active listener for given user
     */
    boolean isUserListening(final User user);

    /**
     * Sends message to all clients listening on given service. The
     * BroadcastHandler decides which clients receive the message.
     *
     * @param object - object to be sent to clients
     * @param handler
     *            - handler to intercept broadcasting process. It decides
     *            whether a user has right to receive object.
     */
    public void dispatchMessage(final String receiveCall, final Object object,
                                final BroadcastHandler handler);

    /**
     * Sends message to the specific user
     */
    public void sendToUser(final String receiveCall, final User user, final Object object)
      throws OmeaException;
  }
