/*
 * Executes a stored object for a designer client and returns the text it wrote. A Long request
 * runs the object on the calling thread and replies with the captured output. An array request
 * runs it on a new asynchronous thread and answers at once with a confirmation; the output is
 * later pushed to the calling user through server.sendToUser as [objectId, output]. Both paths
 * install a Current with HTML-style error formatting that writes into a StringWriter, and reset it
 * to null in finally.
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.pelements.PObject;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class PalioExecutorServiceAgent implements ServiceAgent {
    private final Instance instance;
    private final Server server;
    /**
     * Service name under which asynchronous results are pushed back to the user.
     */
    private final String serviceName;

    public PalioExecutorServiceAgent(Instance instance, Server server, String serviceName) {
        this.instance = instance;
        this.server = server;
        this.serviceName = serviceName;
    }

    public void removeNotificationListener(User user) {
    }

    public void addNotificationListener(User user) {
    }

    public void handleCall(Object request, final Call call) throws OmeaException {
        // Synchronous mode: the request is the object id itself.
        if (request instanceof Long) {
            StringWriter sw = new StringWriter(256);
            PrintWriter printer = new PrintWriter(sw);
            Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
            current.setWriter(printer);
            Instance.setCurrent(current);
            try {
                PObject object = instance.getObject((Long) request);
                object.execute(null);
            } catch (Throwable t) {
                // report the root cause
                while (t.getCause() != null && t.getCause() != t)
                    t = t.getCause();
                // The loop above walks down to the innermost cause, stopping when a throwable is
                // its own cause; that message is appended after whatever the object already
                // printed.
                printer.println(t.getMessage());
            } finally {
                Instance.setCurrent(null);
            }
            // Flushed before reading the StringWriter so buffered text is included in the reply.
            printer.flush();
            printer.close();
            call.say(sw.toString());
        } else {
            // Only element 0 of the array is read, as the Long object id.
            final Long objectId = (Long) ((Object[]) request)[0];
            // Captured now because the call is answered before the worker thread runs.
            final User caller = call.getAuthorizedUser();
            Threads.startAsynchronous("jPALIO - " + instance.getName() + " - solviTix - Execution of object " + objectId, false, new Runnable() {
                public void run() {
                    StringWriter sw = new StringWriter(256);
                    PrintWriter printer = new PrintWriter(sw);
                    Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
                    current.setWriter(printer);
                    Instance.setCurrent(current);
                    try {
                        PObject object = instance.getObject(objectId);
                        object.execute(null);
                    } catch (Throwable e) {
                        // This path prints the top-level message, not the root cause as the
                        // synchronous path does.
                        printer.println(e.getMessage());
                    } finally {
                        Instance.setCurrent(null);
                    }
                    printer.flush();
                    printer.close();
                    try {
                        // The object id travels with the output so the client can match the result
                        // to its request.
                        server.sendToUser(serviceName, caller, new Object[]{objectId, sw.toString()});
                    } catch (OmeaException e) {
                        // Delivery failure is only logged; the execution result is then lost.
                        Logger.getDesignerLogger().log(Level.SEVERE,"Cannot send results of object execution to user "+caller,e);
                    }
                }
            });
            // Sent immediately, usually before execution has finished.
            call.say(CallParts.CONFIRMATION);
        }
    }
}
