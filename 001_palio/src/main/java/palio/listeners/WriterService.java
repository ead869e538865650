/*
 * Runs an omea server on the configured port that executes PalioConnectable calls sent by
 * RemoteConnector clients. At authorization the client sends an instance name, which is kept in a
 * Target user. Each later call carries {method name, arguments}; run resolves the method by
 * reflection on PalioConnectable and invokes it on that instance's palio connector. Results and
 * exceptions are both sent back as the call's answer, so the client tells them apart by type.
 */
package palio.listeners;

import groovy.lang.Closure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Server of netobjects:// connectors (RemoteConnector) on its "port": runs the PalioConnectable method a request
 * {method, arguments} names on the palio connector of the instance the connection named; answers the result or the error.
 */
public class WriterService extends PalioListener {
    public static final String SERVICE = "palio.writer";

    /** Parameter types of the methods that call back into the caller: never sent, so not chosen for a null argument. */
    private static final List CALLBACKS = Arrays.asList(new Class[]{Closure.class, PalioCode.class, SQLConnectable.QueryReader.class});

    private final GenericServer server;

    public WriterService(String name, final Instance instance, Properties properties) throws PalioException {
        super(name, instance, properties);
        // A missing or non-numeric port property makes parseInt throw NumberFormatException, so
        // the service is not created.
        int port = Integer.parseInt(properties.getProperty("port"));
        try {
            server = new DefaultServer(port, new GenericServer.Delegate() {
                public User performAuthorization(Call call) throws OmeaException {
                    Object target = call.listenTo();
                    // Unknown instance names are rejected, and so is any other name when the
                    // service belongs to an instance. A service with no instance accepts every
                    // existing instance.
                    if (Instance.getInstance((String) target) == null || instance != null && !instance.getName().equals(target)) {
                        throw new OmeaException("No instance " + target + " on writer " + WriterService.this.name);
                    }
                    return new Target((String) target);
                }
            });
        } catch (OmeaException e) {
            throw new PalioException(e);
        }
        server.enableStandardUtilities();
        server.setServiceProvider(SERVICE, new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException {
                // Each call runs on the instance remembered at authorization, not on one named in
                // the request.
                call.say(run(((Target) call.getAuthorizedUser()).instance, (Object[]) request));
            }

            public void addNotificationListener(User subscriber) {
            }

            public void removeNotificationListener(User subscriber) {
            }
        });
        Logger.info(instance, "Writer service " + name + " started on port " + port);
    }

    private static Object run(String instanceName, Object[] request) {
        Object[] args = (Object[]) request[1];
        try {
            // args is passed as received, so a call with no arguments sends null, which invoke
            // accepts for a method without parameters.
            return method((String) request[0], args).invoke(Instance.getInstance(instanceName).getPalioConnector(), args);
        } catch (InvocationTargetException e) {
            // The connector's own exception is unwrapped, so the client receives a PalioException
            // itself rather than the reflection wrapper. Any other failure, including
            // NoSuchMethodException from lookup, is returned as it is.
            return e.getCause();
        } catch (Exception e) {
            return e;
        }
    }

    /** The PalioConnectable method of that name whose parameters take the arguments. */
    private static Method method(String name, Object[] args) throws NoSuchMethodException {
        int count = args != null ? args.length : 0;
        Method[] methods = PalioConnectable.class.getMethods();
        next:
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            // Candidates must match the name and the exact argument count; overloads with that
            // count are then told apart by the checks below.
            if (!methods[i].getName().equals(name) || types.length != count) continue;
            for (int j = 0; j < count; j++) {
                // A null argument fits any parameter except a callback type. A non-null argument
                // must be an instance of the parameter type. For example, {"select ...", null}
                // fits an overload taking (String, Object[]) but not one taking (String, Closure).
                if (args[j] == null ? CALLBACKS.contains(types[j]) : !types[j].isInstance(args[j])) continue next;
            }
            return methods[i];
        }
        // Reached when no overload fits; run returns this exception to the client as the answer.
        throw new NoSuchMethodException(name);
    }

    public void close() {
        server.shutdown();
    }

    /** The instance a connection works on. */
    private static final class Target implements User {
        final String instance;

        Target(String instance) {
            this.instance = instance;
        }
    }
}
