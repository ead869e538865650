/*
 * Iterates over query results; both calls may throw OmeaException.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface QueryResult
{
  boolean hasNext() throws OmeaException;

  OmeaObject next() throws OmeaException;
}
