package torn.omea.framework.errors;

/**
 * The connection to the other side failed or was closed.
 */
public class OmeaIOException extends OmeaException
{
  public OmeaIOException(String message)
  {
    super(message);
  }

  /**
   * Wraps the I/O failure; the message is the cause's string form.
   */
  public OmeaIOException(Throwable cause)
  {
    super(cause);
  }
}
