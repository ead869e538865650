package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.parser.Parser;

/**
 * The PCML compiler and executor: a source compiles to a list of text (String) and value nodes (Node);
 * running it prints the text and every non-null value to the current writer (dropped when there is none).
 */
public final class PalioCompiler {

    private PalioCompiler() {
    }

    public static LinkedList compileTag(String source, boolean compress) throws PalioException {
        return new Parser(source, compress).parse();
    }

    public static void execute(LinkedList code) throws PalioException {
        Current current = Instance.getCurrent();
        current.counterCheck();
        for (Iterator iter = code.iterator(); iter.hasNext(); ) {
            Object node = iter.next();
            Object value = node instanceof Node ? ((Node) node).eval() : node;
            PrintWriter out = current.getWriter();
            if (value != null && out != null) {
                out.print(value);
            }
        }
    }

    /** Runs the code and returns the value of its $return(...), else null. */
    public static Object executeWithReturn(LinkedList code) throws PalioException {
        try {
            execute(code);
            return null;
        } catch (ReturnException e) {
            return e.getValue();
        }
    }

    /** Runs the code with the writer swapped for a buffer and returns what it printed. */
    public static String executeToBuffer(LinkedList code) throws PalioException {
        Current current = Instance.getCurrent();
        PrintWriter writer = current.getWriter();
        StringWriter buffer = new StringWriter();
        current.setWriter(new PrintWriter(buffer));
        try {
            executeWithReturn(code);
        } finally {
            current.setWriter(writer);
        }
        return buffer.toString();
    }

    /** Runs the code with try-handling on: a failing call propagates to the caller instead of being written. */
    public static void tryExecute(LinkedList code) throws PalioException {
        boolean enabled = MethodCaller.isTryHandling();
        MethodCaller.enableTryHandling();
        try {
            execute(code);
        } finally {
            if (!enabled) {
                MethodCaller.disableTryHandling();
            }
        }
    }
}
