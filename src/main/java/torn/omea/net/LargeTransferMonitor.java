package torn.omea.net;

/**
 * Monitors the progress of a large data transfer.
 */
public interface LargeTransferMonitor
  {
    /**
     * Asks whether the data transfer should be cancelled.
     *
     * @return true if data transfer should be terminated
     */
    public boolean askForCancel();

    /**
     * This method is invoked whenever any data are sent to client application.
     */
    public void transferProgress(long bytesSent);

    /**
     * This method is invoked to notify that the data source has failed.
     */
    public void sourceFailed(Throwable t);

    /**
     * This method is invoked to notify that the data target has failed.
     */
    public void targetFailed(Throwable t);
  }
