package torn.omea.gui.models;

import torn.omea.framework.errors.OmeaException;

/**
 * Listener for {@link ObjectTransferModel transfers}.
 */
public interface ObjectTransferListener {
  /**
   * Method fired after starting of transfers. Note that starting of transfers means
   * that state of model's content becomes {@link ObjectTransferState#WAITING}.
   * This method should not be called twice before
   * {@link #objectTransferCompleted complete} or {@link #objectTransferFailed failure} method.
   * Also this method may be called from any thread and so implementation of this listener should consider
   * multithread calling either.
   */
  public void objectTransferStarted();

 /**
   * Method fired after completing of transfers. Note that completing of transfers means
   * that state of model's content becomes {@link ObjectTransferState#READY}.
   * This method should not be called before {@link #objectTransferStarted start} method.
   * Also this method may be called from any thread and so implementation of this listener should consider
   * multithread calling either.
   */
  public void objectTransferCompleted();

   /**
   * Method fired after failing of transfers. Note that if transfer fails
   * state of model's content becomes {@link ObjectTransferState#FAILED}.
   * This method should not be called before {@link #objectTransferStarted start} method.
   * Also this method may be called from any thread and so implementation of this listener should consider
   * multithread calling either.
   */
  public void objectTransferFailed();

  /**
   * Method fired from model when the transfer should experience an exceptional behaviour (this method must
   * be fired only in error way, otherwise listeners will lost data integrity). After this method transfer
   * process should be either completed ({@link #objectTransferCompleted()}) or failed
   * ({@link #objectTransferFailed}).
   *
   * @param ex transfer exception
   */
  public void objectTransferError(OmeaException ex);
}
