package torn.omea.framework.utils;

import java.util.NoSuchElementException;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;

/**
 * Result of a query that has no objects.
 */
public class EmptyQueryResult implements QueryResult
{
  public boolean hasNext()
  {
    return false;
  }

  public OmeaObject next()
  {
    throw new NoSuchElementException();
  }
}
