package palio.compiler;

import java.util.LinkedList;

import palio.PalioException;

/**
 * The PCML compiler and executor: placeholder until issue [pcml].
 */
public final class PalioCompiler {

    private PalioCompiler() {
    }

    public static LinkedList compileTag(String source, boolean compress) throws PalioException {
        throw new UnsupportedOperationException("[pcml]");
    }

    public static void execute(LinkedList code) throws PalioException {
        throw new UnsupportedOperationException("[pcml]");
    }

    public static Object executeWithReturn(LinkedList code) throws PalioException {
        throw new UnsupportedOperationException("[pcml]");
    }

    public static String executeToBuffer(LinkedList code) throws PalioException {
        throw new UnsupportedOperationException("[pcml]");
    }

    public static void tryExecute(LinkedList code) throws PalioException {
        throw new UnsupportedOperationException("[pcml]");
    }
}
