package palio.modules;

import java.io.PrintWriter;
import java.io.StringWriter;

import palio.Current;
import palio.Instance;

/**
 * Errors of page code: writes the last error (palio:lastError).
 */
public final class Error {

    private Error() {
    }

    /** Writes the stack trace of the last error of the request into the page, as HTML. */
    public static void stackTrace() {
        Current current = Instance.getCurrent();
        Throwable exception = current.getLastException();
        PrintWriter out = current.getWriter();
        if (exception != null && out != null) {
            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            out.print("<pre>");
            out.print(trace.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            out.print("</pre>");
        }
    }
}
