/*
 * Defines how an error reaches the response writer. The built-in form, HTML_STYLE, prints a red
 * bordered div holding the bold label and its extension, then " : " with the message and its
 * extension, then the exception in parentheses.
 */
package palio;

import java.io.PrintWriter;

/**
 * Writes an error into the output of the current request; HTML_STYLE writes it as an HTML block.
 */
public abstract class ErrorFormatter {

    public abstract void writeError(PrintWriter out, String labelMessage, Object labelExtension,
                                    String message, Object extension, Object exception);

    public static final ErrorFormatter HTML_STYLE = new ErrorFormatter() {
        @Override
        public void writeError(PrintWriter out, String labelMessage, Object labelExtension,
                               String message, Object extension, Object exception) {
            out.print("<div class=\"palio-error\" style=\"color:#c00;border:1px solid #c00;padding:4px;font-family:monospace\"><b>");
            out.print(escape(labelMessage));
            if (labelExtension != null) {
                out.print(escape(labelExtension));
            }
            out.print("</b>");
            // The extension is printed only together with a message; without a message it is
            // dropped.
            if (message != null) {
                out.print(" : ");
                out.print(escape(message));
                if (extension != null) {
                    out.print(escape(extension));
                }
            }
            if (exception != null) {
                out.print(" (");
                out.print(escape(exception));
                out.print(')');
            }
            out.println("</div>");
        }
    };

    /**
     * Replaces &, <, > and double quotes so the text shows literally instead of as markup; & goes
     * first, or the entities added after it would be escaped again. Null becomes the text "null".
     */
    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
