/*
 * Builds the framework's standard exceptions with fixed messages, adding the id, service or user
 * where one is given. It also finds the innermost OmeaException in a cause chain.
 */
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.net.User;

/**
 * Factory of the framework's standard errors.
 */
public class OmeaErrors
{
  public static OmeaObjectDoesNotExistException objectDoesNotExist(OmeaObjectId id)
  {
    return new OmeaObjectDoesNotExistException(id);
  }

  public static OmeaException contextNotConnected()
  {
    return new OmeaException("Context is not connected");
  }

  public static OmeaIOException connectionShutdown()
  {
    return new OmeaIOException("Connection has been shut down");
  }

  public static OmeaIOException waitingForFreeCallTimeout()
  {
    return new OmeaIOException("Timeout while waiting for a free connection");
  }

  public static OmeaException unknownService(String service)
  {
    return new OmeaException("Unknown service: " + service);
  }

  public static OmeaException serverShutdown()
  {
    return new OmeaException("Server has been shut down");
  }

  public static OmeaException noSuchUser(User user)
  {
    return new OmeaException("No such user listening: " + user);
  }

  /**
   * The innermost OmeaException of the error's cause chain.
   */
  public static OmeaException firstOmeaCause(OmeaException error)
  {
    OmeaException result = error;
    // Walks the getCause links and keeps the last OmeaException met, stopping at null or at a
    // throwable that is its own cause. For example, A (OmeaException) caused by B (IOException)
    // caused by C (OmeaException) gives C, and A with no OmeaException below it gives A.
    for (Throwable t = error; t != null && t.getCause() != t; t = t.getCause())
      if (t instanceof OmeaException)
        result = (OmeaException) t;
    return result;
  }
}
