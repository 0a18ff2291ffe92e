package torn.omea.net;

/**
 * Users on the client side must implement this interface to
 * receive notifications.
 */
public interface NotificationConsumer
  {
    /**
     * Called after notification process is started. Channel
     * to server is ready to send notification.
     */
    public void subscriptionStarted();

    /**
     * This method is called only after enabling of notification.
     * Any object can be sent by server.
     */
    public void consumeNotification(Object notification);

    /**
     * Called to notify notifier that channel to server has
     * been closed or notification service has been stoped.
     */
    public void subscriptionStoped();
  }
