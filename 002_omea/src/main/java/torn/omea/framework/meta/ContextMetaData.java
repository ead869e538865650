/*
 * Describes a context's pools, listing their ids and finding each pool by id.
 */
package torn.omea.framework.meta;

import java.util.Collection;

import torn.omea.framework.core.OmeaPool;

public interface ContextMetaData
{
  OmeaPool getPool(String id);

  Collection getPoolIds();
}
