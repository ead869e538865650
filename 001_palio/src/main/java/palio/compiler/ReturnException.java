package palio.compiler;

import palio.PalioException;

/**
 * Thrown by palio:return to end the executed code with a value.
 */
public class ReturnException extends PalioException {
    private final Object value;

    public ReturnException(Object value) {
        super("return");
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
