/*
 * Finds accessor methods by name and type in the class, then in its superclasses. Checked
 * reflection failures are turned into unchecked ones. getGetter and getSetter throw
 * RuntimeException when nothing matches, so they never return null.
 */
package torn.omea.utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to the slot getters and setters of a BeanObject:
 * slot "name" is read by getName() (or isName() for booleans) and written by setName(value).
 */
public class ReflectionUtils {

    public static Method getGetter(Class clazz, String slot, Class type) {
        Method method = find(clazz, "get" + capitalize(slot), type, false);
        // The is-prefix is tried only for boolean or Boolean, and only after no get-prefixed
        // getter matched.
        if (method == null && (type == Boolean.class || type == boolean.class))
            method = find(clazz, "is" + capitalize(slot), type, false);
        if (method == null)
            throw new RuntimeException("No getter of slot " + slot + " (" + type.getName() + ") in " + clazz.getName());
        return method;
    }

    public static Method getSetter(Class clazz, String slot, Class type) {
        Method method = find(clazz, "set" + capitalize(slot), type, true);
        if (method == null)
            throw new RuntimeException("No setter of slot " + slot + " (" + type.getName() + ") in " + clazz.getName());
        return method;
    }

    public static Object invoke(Method method, Object target, Object[] args) {
        try {
            // The method's own RuntimeException or Error is rethrown unchanged, and any other
            // cause is wrapped.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String capitalize(String slot) {
        // Only the first character is upper-cased, so "name" becomes "Name"; an empty slot throws
        // StringIndexOutOfBoundsException.
        return Character.toUpperCase(slot.charAt(0)) + slot.substring(1);
    }

    /** Looks for the method up the class hierarchy: a getter returning the type, or a setter accepting it. */
    private static Method find(Class clazz, String name, Class type, boolean setter) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Class[] parameters = method.getParameterTypes();
                if (!method.getName().equals(name) || parameters.length != (setter ? 1 : 0))
                    continue;
                // Both sides are boxed so int and Integer match. A setter fits if its parameter
                // accepts the type, and a getter fits if its return type is assignable to it. The
                // first match wins, so subclass declarations come before superclass ones.
                if (setter ? box(parameters[0]).isAssignableFrom(box(type)) : box(type).isAssignableFrom(box(method.getReturnType()))) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static Class box(Class type) {
        // A primitive is boxed by reading the element of a one-element array, for example Integer
        // for int; void is left as it is.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }
}
