/*
 * Boxed Long values 0 and 1, kept as shared constants.
 */
package palio;

public interface Constants {
  Long LONG_ZERO = Long.valueOf(0);
  Long LONG_ONE = Long.valueOf(1);
}
