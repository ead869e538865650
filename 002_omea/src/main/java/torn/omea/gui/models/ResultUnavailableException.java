/*
 * Thrown when a result cannot be produced; the variant tells why: missing object, no access, or
 * otherwise unavailable.
 */
package torn.omea.gui.models;

public class ResultUnavailableException extends Exception {
    private final Variant variant;

    public enum Variant {  NOT_EXIST, NO_ACCESS, UNAVAILABLE  }

    public Variant getVariant() {   return variant;  }
    public ResultUnavailableException(Variant variant) {   this.variant = variant;  }
}
