package torn.omea.framework.utils;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 * Result of a query that failed: reading it throws the error.
 */
public class ErrorQueryResult implements QueryResult
{
  public ErrorQueryResult(OmeaException error)
  {
    this.error = error;
  }

  public boolean hasNext() throws OmeaException
  {
    throw error;
  }

  public OmeaObject next() throws OmeaException
  {
    throw error;
  }

  private final OmeaException error;
}
