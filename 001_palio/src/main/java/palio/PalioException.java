package palio;

/**
 * An error of the jPALIO server: a message, an optional extension (the element or value it concerns)
 * and a code (1: the connection was refreshed inside a transaction, which may be retried).
 */
public class PalioException extends Exception {
  private String message;
  private Object extension;
  private int code;

  public PalioException(String message) {
    this.message = message;
  }

  public PalioException(Throwable cause) {
    super(cause);
    this.message = cause.getMessage();
  }

  public PalioException(String message, Throwable cause) {
    super(cause);
    this.message = message;
  }

  public PalioException(String message, Object extension) {
    this.message = message;
    this.extension = extension;
  }

  public PalioException(int code, String message, Throwable cause) {
    this(message, cause);
    this.code = code;
  }

  /** The exception itself if it is a PalioException, else a PalioException wrapping it. */
  public static PalioException putException(Throwable e) {
    return e instanceof PalioException ? (PalioException) e : new PalioException(e);
  }

  public static PalioException putException(String message, Throwable e) {
    return e instanceof PalioException ? (PalioException) e : new PalioException(message, e);
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Object getExtension() {
    return extension;
  }

  public int getCode() {
    return code;
  }
}
