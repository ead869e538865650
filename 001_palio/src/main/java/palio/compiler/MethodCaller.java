package palio.compiler;

/**
 * The PCML call of a module function: placeholder until issue [pcml].
 */
public final class MethodCaller {

    private MethodCaller() {
    }

    public static void enableTryHandling() {
        throw new UnsupportedOperationException("[pcml]");
    }

    public static void disableTryHandling() {
        throw new UnsupportedOperationException("[pcml]");
    }
}
