package torn.omea.framework.errors;

/**
 * An error of the omea framework: of a context, a query or the connection to a server.
 */
public class OmeaException extends Exception
{
  public OmeaException(String message)
  {
    super(message);
  }

  /**
   * Wraps another failure; the message is then the cause's string form.
   */
  public OmeaException(Throwable cause)
  {
    super(cause);
  }
}
