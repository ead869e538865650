package torn.omea.framework.errors;

/**
 * The other side did not answer in time.
 */
public class OmeaIOTimeoutException extends OmeaIOException
{
  public OmeaIOTimeoutException(Throwable cause)
  {
    super(cause);
  }
}
