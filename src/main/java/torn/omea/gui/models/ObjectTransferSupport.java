/*
 * Counts the object transfers in progress and fires started, completed or failed events only when
 * the count moves between zero and one. The state records the result of the last such move. It can
 * also combine other transfer models by attaching one relay listener to them, so their transfers
 * count toward this one. Every start must be matched by exactly one completion or failure.
 */
package torn.omea.gui.models;

import java.util.LinkedList;

import torn.omea.framework.errors.OmeaException;

/**
 * This class supports classes which implements {@link ObjectTransferModel}.
 */
public class ObjectTransferSupport implements ObjectTransferModel {
  private final LinkedList<ObjectTransferListener> listeners = new LinkedList<ObjectTransferListener>();

  public void addObjectTransferListener(ObjectTransferListener l) {
    listeners.add(l);
  }

  public void removeObjectTransferListener(ObjectTransferListener l) {
    if (!listeners.remove(l))
      throw new RuntimeException("Listener has not been registered: " + l);
  }

  private ObjectTransferState state = ObjectTransferState.READY;

  public ObjectTransferState getObjectTransferState() {
    return state;
  }

  /**
   * For example, two starts followed by two completions fire "started" only at count 1 and
   * "completed" only when the second completion brings the count back to 0.
   */
  private int transferCount = 0;

  public void transferStarted() {
    transferCount++;
    if (transferCount == 1) {
      state = ObjectTransferState.WAITING;
      for (ObjectTransferListener listener : listeners) listener.objectTransferStarted();
    }
  }

  /**
   * Errors are forwarded at once whatever the count, and the state is left unchanged.
   */
  public void transferError(OmeaException ex) {
    for (ObjectTransferListener listener : listeners) listener.objectTransferError(ex);
  }

  public void transferCompleted() {
    transferCount--;
    if (transferCount == 0) {
      state = ObjectTransferState.READY;
      for (ObjectTransferListener listener : listeners) listener.objectTransferCompleted();
    }
  }

  /**
   * If the last outstanding transfer fails, the state becomes FAILED even though earlier transfers
   * completed.
   */
  public void transferFailed() {
    transferCount--;
    if (transferCount == 0) {
      state = ObjectTransferState.FAILED;
      for (ObjectTransferListener listener : listeners) listener.objectTransferFailed();
    }
  }

  /**
   * Created once and reused, so the listener removed in dropAnotherTransfers is the same instance
   * that was added.
   */
  private ObjectTransferListener listener = null;

  private ObjectTransferListener getListener() {
    if (listener == null) {
      listener = new ObjectTransferListener() {
        public void objectTransferStarted() {
          transferStarted();
        }

        public void objectTransferCompleted() {
          transferCompleted();
        }

        public void objectTransferFailed() {
          transferFailed();
        }

        @Override
        public void objectTransferError(OmeaException ex) {
          transferError(ex);
        }
      };
    }
    return listener;
  }

  public void useAnotherTransfers(ObjectTransferModel model) {
    // The other model's start event has already fired, so its transfer is counted here; its later
    // completion will decrement the count.
    if (model.getObjectTransferState() == ObjectTransferState.WAITING) transferStarted();
    model.addObjectTransferListener(getListener());
  }

  public void dropAnotherTransfers(ObjectTransferModel model) {
    model.removeObjectTransferListener(getListener());
    // The model's pending completion will no longer reach this object, so the count is balanced
    // here.
    if (model.getObjectTransferState() == ObjectTransferState.WAITING) transferCompleted();
  }

}
