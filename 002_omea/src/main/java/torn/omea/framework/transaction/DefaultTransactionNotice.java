package torn.omea.framework.transaction;

import java.util.Set;

/**
 * TransactionNotice holding the id of the transaction and the sets of ids it created, changed and deleted.
 */
public class DefaultTransactionNotice implements TransactionNotice
{
  public DefaultTransactionNotice(Object id, Set created, Set changed, Set deleted)
  {
    this.id = id;
    this.created = created;
    this.changed = changed;
    this.deleted = deleted;
  }

  public Set getCreatedObjects()
  {
    return created;
  }

  public Set getChangedObjects()
  {
    return changed;
  }

  public Set getDeletedObjects()
  {
    return deleted;
  }

  public String toString()
  {
    return "Transaction " + id + ": created " + created + ", changed " + changed + ", deleted " + deleted;
  }

  private final Object id;
  private final Set created;
  private final Set changed;
  private final Set deleted;
}
