package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * Receives the results of an asynchronous query: performObject for each object,
 * then exactly one of queryCompleted and queryError.
 */
public interface QueryMonitor
{
  void performObject(OmeaObject object);

  void queryError(OmeaException e);

  void queryCompleted();
}
