package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Set;

/**
 * The ids of the objects a committed transaction created, changed and deleted.
 */
public interface TransactionNotice extends Serializable
{
  /**
   * Each set holds object ids, which tests compare with contains.
   */
  Set getCreatedObjects();

  Set getChangedObjects();

  Set getDeletedObjects();
}
