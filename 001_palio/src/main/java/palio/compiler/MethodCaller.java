/*
 * Evaluates a compiled call to a module function. It resolves the module through the current
 * instance and narrows the module's described methods to those with the called name (or the name
 * with a leading underscore) and as many parameters as there are arguments. It then evaluates the
 * arguments in order, picks the one most specific method that fits their run-time types, and
 * invokes it. The candidate list is cached per module class in a volatile field that every thread
 * running this node shares. Every failure, from lookup or from the call, goes through failed.
 */
package palio.compiler;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * The compiled call $module.function(args): picks the module's public method by name (or _name), argument
 * count and run-time argument types, counts the call, and writes its error into the page unless try-handling
 * is on (then, like a ReturnException always, the error propagates).
 */
public final class MethodCaller extends Node {
    /**
     * Per-thread flag where any non-null value means on; PalioCompiler.tryExecute turns it on and
     * clears it only when it was off before, so nested try blocks keep it on.
     */
    private static final ThreadLocal tryHandling = new ThreadLocal();

    private final String module;
    private final String name;
    private final Node[] args;
    private final String position;
    /**
     * The class and its methods are replaced together as one array, so a reader never pairs one
     * class with another class's methods.
     */
    private volatile Object[] resolved; // {module class, its candidate methods}

    /** Checks the function exists when an instance is at hand (otherwise at the first run). */
    public MethodCaller(String module, String name, Node[] args, String position) throws PalioException {
        this.module = module;
        this.name = name;
        this.args = args;
        this.position = position;
        Current current = Instance.getCurrent();
        // During compilation there may be no current request or instance; lookup then waits until
        // eval, and an unknown function fails there instead of at parse time.
        if (current != null && current.getInstance() != null) {
            candidates(module(current));
        }
    }

    public static void enableTryHandling() {
        tryHandling.set(Boolean.TRUE);
    }

    public static void disableTryHandling() {
        tryHandling.remove();
    }

    static boolean isTryHandling() {
        return tryHandling.get() != null;
    }

    public Object eval() throws PalioException {
        Current current = Instance.getCurrent();
        try {
            // Inside the try, so a failure here is also handled by failed like any other error.
            current.counterCheck();
            Module target = module(current);
            // Candidates are resolved before the arguments run, so an unknown function fails
            // before any argument has side effects.
            Method[] candidates = candidates(target);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i].eval();
            }
            Method method = choose(candidates, values);
            // Static methods get a null receiver; the evaluated values are passed as the argument
            // array.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, values);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so a ReturnException thrown inside the called
            // function still matches the check in failed.
            return failed(current, e.getCause());
        } catch (Throwable e) {
            return failed(current, e);
        }
    }

    private Object failed(Current current, Throwable e) throws PalioException {
        // A ReturnException must always propagate to executeWithReturn; otherwise $return inside a
        // call would be printed as an error.
        if (e instanceof ReturnException || isTryHandling()) {
            throw PalioException.putException(e);
        }
        current.setLastException(e);
        current.writeError(Messages.getLabel("Error.MethodException"), null, module + ':' + name + " at " + position, null, e);
        return null;
    }

    private Module module(Current current) throws PalioException {
        try {
            return current.getInstance().getModule(module);
        } catch (PalioException e) {
            // The caught message is prefixed to the module name and the call position.
            throw new PalioException(e.getMessage() + module + " at " + position);
        }
    }

    /** The module's methods named name, else _name, with as many parameters as there are arguments. */
    private Method[] candidates(Module target) throws PalioException {
        Object[] r = resolved;
        // The cache is keyed by the module's class, so another module object of the same class
        // reuses the methods, while a different class rebuilds them.
        if (r == null || r[0] != target.getClass()) {
            List found = find(target, name);
            if (found.isEmpty()) {
                // The underscore form is tried only when no plain-named method of this arity
                // exists; the two are never mixed.
                found = find(target, '_' + name);
            }
            if (found.isEmpty()) {
                throw new PalioException("Unknown function " + module + ':' + name + " of " + args.length
                        + " arguments at " + position);
            }
            resolved = r = new Object[]{target.getClass(), found.toArray(new Method[found.size()])};
        }
        return (Method[]) r[1];
    }

    private List find(Module target, String methodName) {
        List found = new ArrayList();
        // Each element is cast to Method, so the description must hold only Method objects.
        Object[] methods = target.getDescription();
        for (int i = 0; i < methods.length; i++) {
            Method method = (Method) methods[i];
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                found.add(method);
            }
        }
        return found;
    }

    /** The one fitting method more specific than every other fitting one (more general where the value is null). */
    private Method choose(Method[] candidates, Object[] values) throws PalioException {
        List fitting = new ArrayList();
        for (int i = 0; i < candidates.length; i++) {
            if (fits(candidates[i].getParameterTypes(), values)) {
                fitting.add(candidates[i]);
            }
        }
        Method best = null;
        int winners = 0;
        for (int i = 0; i < fitting.size(); i++) {
            Class[] m = ((Method) fitting.get(i)).getParameterTypes();
            boolean wins = true;
            for (int j = 0; j < fitting.size() && wins; j++) {
                Class[] o = ((Method) fitting.get(j)).getParameterTypes();
                for (int k = 0; k < values.length && wins && i != j; k++) {
                    // For a non-null value, m beats o when m's boxed type is a subtype of o's; for
                    // null the test flips, so the general one wins. With f(Object) and f(String):
                    // the value "x" selects String, because Object is assignable from String but
                    // not the reverse, while null selects Object. The check i != j skips
                    // self-comparison, and two identical signatures both win.
                    wins = values[k] != null ? box(o[k]).isAssignableFrom(box(m[k])) : box(m[k]).isAssignableFrom(box(o[k]));
                }
            }
            if (wins) {
                best = (Method) fitting.get(i);
                winners++;
            }
        }
        // No fitting method gives "No function"; several fitting ones with zero or more than one
        // winner give "Ambiguous call".
        if (winners != 1) {
            StringBuilder types = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                // Lists run-time simple class names, e.g. "(Long, null)".
                types.append(i == 0 ? "" : ", ").append(values[i] == null ? "null" : values[i].getClass().getSimpleName());
            }
            throw new PalioException((fitting.isEmpty() ? "No function " : "Ambiguous call of ") + module + ':' + name
                    + '(' + types + ") at " + position);
        }
        return best;
    }

    private static boolean fits(Class[] types, Object[] values) {
        for (int i = 0; i < types.length; i++) {
            // Null never fits a primitive, and a PalioCode block fits only a parameter declared
            // exactly PalioCode. Any other value must be an instance of the boxed type, so a Long
            // fits long or Long but not int.
            if (values[i] == null ? types[i].isPrimitive()
                    : values[i] instanceof PalioCode ? types[i] != PalioCode.class : !box(types[i]).isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class box(Class type) {
        // MethodType.wrap maps a primitive to its wrapper, e.g. long to Long.
        return type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
    }
}
