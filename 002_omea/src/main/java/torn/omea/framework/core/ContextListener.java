/*
 * Receives a context's commit notices and the opening and closing of the context.
 */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener
{
  void transactionCommited(TransactionNotice notice);

  void contextOpened();

  void contextClosed();
}
