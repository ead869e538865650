package torn.omea.framework.transaction;

/**
 * The notice of a commit; the context's listeners learn of it once the delivery is confirmed.
 */
public interface TransactionNoticeDeliverConfirmation
{
  TransactionNotice getNotice();

  void confirmNoticeDelivered();
}
