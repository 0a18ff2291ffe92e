package torn.omea.framework.transaction;

public interface TransactionNoticeDeliverConfirmation
  {
  TransactionNotice getNotice();

  /**
   * Confirm that the notice has been distributed to all contexts which are potentially
   * interested in that notice.
   */
  void confirmNoticeDelivered();

  } // interface TransactionNoticeDeliverConfirmation
