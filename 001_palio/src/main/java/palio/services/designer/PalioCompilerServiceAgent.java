/*
 * Compiles designer-supplied code on request and replies with the list of compilation error
 * messages. handleCall installs a per-call Current whose error formatter appends each formatted
 * error to a local list, and sends its output to a discarded writer. A three-element request
 * compiles one piece of code, while a null request compiles every object returned by the
 * connector. Language type 1 goes through PalioCompiler.compileTag and type 101 through the
 * instance's Groovy engine; other types are skipped. The Current is reset to null in a finally
 * block.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;
import palio.pelements.PObject;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioCompilerServiceAgent implements ServiceAgent {
    private final Instance instance;

    public PalioCompilerServiceAgent(Instance instance) {
        this.instance = instance;
    }

    public void removeNotificationListener(User user) {
    }

    public void addNotificationListener(User user) {

    }

    /**
     * Keeps only the message, with no stack trace; a throwable with a null message adds a null
     * entry to the reply array.
     */
    private String printToString(Throwable throwable) {
        return throwable.getMessage();
    }

    public void handleCall(Object request, final Call call) throws OmeaException {
        // Filled by the anonymous formatter below and returned at the end, so it must be
        // effectively final.
        final ArrayList<String> errors = new ArrayList<String>(1);        
        try { 
            // Builds labelMessage plus labelExtension, then " : " with message and extension only
            // when message is not null, then " (exception)" when present; label "Error" with
            // message "x" gives "Error : x".
            Current current = new Current(instance, new ErrorFormatter() {
                @Override
                public void writeError(PrintWriter out, String labelMessage, Object labelExtension, String message, Object extension, Object exception) {
                    StringBuffer buffer = new StringBuffer(128);
                    buffer.append(labelMessage);
                    if (labelExtension != null)
                        buffer.append(labelExtension);
                    if (message != null) {
                        buffer.append(" : ");
                        buffer.append(message);
                        if (extension != null)
                            buffer.append(extension);
                    }
                    if (exception != null)
                        buffer.append(" (").append(exception).append(')');
                    errors.add(buffer.toString());
                    buffer.setLength(0);
                }
            });
            // Compiler output is thrown away; only the errors list reaches the caller.
            current.setWriter(new PrintWriter(new StringWriter()));
            // Installed before compiling and cleared in the finally below, whatever the outcome.
            Instance.setCurrent(current);
            try {
                if (request != null) {
                    // Expected layout is [0] Long language type id, [1] code, [2] body; any other
                    // shape throws ClassCastException, which the generic catch reports.
                    Object[] req = (Object[]) request;
                    long typeID = (Long) req[0];
                    String code = (String) req[1];
                    String body = (String) req[2];

                    if (typeID == 1L) {
                        PalioCompiler.compileTag(body, true);
                        // Called after every type 1 compile so local types do not carry over to
                        // the next compile; the returned value is ignored.
                        Language.getAndClearLocalTypes();
                    } else if (typeID == 101L) { // Groovy
                        // A non-null result means compilation failed; its cause is reported when
                        // present, otherwise the exception itself.
                        Exception e = instance.getGroovyEngine().getCompilationError(code, body);
                        if (e != null)
                            errors.add(printToString(e.getCause() != null ? e.getCause() : e));
                    }
                } else { // compile if requested all objects
                    for (PObject object : instance.getPalioConnector().getAllObjects()) {
                        long typeID = object.getLanguageTypeId();
                        String code = object.getCode();
                        String body = object.getTag();

                        if (typeID == 1L) {
                            // Each stored object gets its own execution context before compiling;
                            // the single-request path sets none.
                            current.setObjectExecutionContext(new ObjectExecutionContext(object, null));
                            PalioCompiler.compileTag(body, true);
                            Language.getAndClearLocalTypes();
                        } else if (typeID == 101L) { // Groovy
                            Exception e = instance.getGroovyEngine().getCompilationError(code, body);
                            if (e != null)
                                errors.add(printToString(e.getCause() != null ? e.getCause() : e));
                        }
                    }
                }
            } finally {
                Instance.setCurrent(null);
            }
        } catch (PalioException e1) {
            // A PalioException replaces the error list in the reply, so errors collected so far
            // are not sent.
            call.say(e1);
            return;
        } catch (Throwable e1) {
            Logger.error(instance, "Cannot execute object", e1);
            // Other failures are logged and wrapped with PalioException.putException before being
            // sent.
            call.say(PalioException.putException(e1));
            return;
        }
        // Normal reply is a String array, empty when nothing was reported.
        call.say(errors.toArray(new String[errors.size()]));
    }
}
