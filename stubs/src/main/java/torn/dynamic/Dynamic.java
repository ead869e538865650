/* Small replacement for the maker's torn.dynamic library: invocations wrapped as plain Java interfaces. */
package torn.dynamic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import torn.util.Function;

public class Dynamic {

	public static Runnable runnable(final Function function) {
		return new Runnable() {
			public void run() {
				function.invoke(new Object[0]);
			}
		};
	}

	/** A factory whose objects are the function's results for the bound arguments. */
	public static Factory factory(final Function function, final Object[] arguments) {
		return new Factory() {
			public Object createObject() {
				return function.invoke(arguments);
			}
		};
	}

	public static Factory factory(Function function) {
		return factory(function, new Object[0]);
	}

	/** A factory of new instances of the class, made with the constructor the arguments fit. */
	public static Factory factory(Class clazz, Object[] arguments) {
		return factory(new ConstructorInvocation(clazz), arguments);
	}

	// the method or constructor the arguments fit: by their runtime classes, so a subclass or null fits a parameter

	private static Executable find(Executable[] candidates, String name, Object[] arguments) {
		for (Executable candidate : candidates) {
			if (name != null && !name.equals(candidate.getName()) || candidate.getParameterCount() != arguments.length)
				continue;
			Class[] types = candidate.getParameterTypes();
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++)
				fits = arguments[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(arguments[i]);
			if (fits) {
				candidate.setAccessible(true);
				return candidate;
			}
		}
		throw new IllegalArgumentException("no " + (name != null ? name : "constructor") + " for " + arguments.length + " arguments");
	}

	private static Class box(Class type) {
		if (!type.isPrimitive()) return type;
		if (type == boolean.class) return Boolean.class;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == char.class) return Character.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		return type == short.class ? Short.class : Byte.class;
	}

	/** Calls the method of the target (or the static one of the class when target is null); what it throws comes out unchecked. */
	static Object call(Class clazz, Object target, String method, Object[] arguments) {
		Method found = (Method) find(methods(clazz), method, arguments);
		try {
			return found.invoke(Modifier.isStatic(found.getModifiers()) ? null : target, arguments);
		} catch (InvocationTargetException e) {
			throw unchecked(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// public methods first, then the class's own

	private static Method[] methods(Class clazz) {
		Method[] open = clazz.getMethods(), own = clazz.getDeclaredMethods();
		Method[] all = new Method[open.length + own.length];
		System.arraycopy(open, 0, all, 0, open.length);
		System.arraycopy(own, 0, all, open.length, own.length);
		return all;
	}

	static Object construct(Class clazz, Object[] arguments) {
		Constructor found = (Constructor) find(clazz.getDeclaredConstructors(), null, arguments);
		try {
			return found.newInstance(arguments);
		} catch (InvocationTargetException e) {
			throw unchecked(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static RuntimeException unchecked(Throwable cause) {
		if (cause instanceof Error)
			throw (Error) cause;
		return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
	}

	/** A factory of new instances (of the given type) of the named class, made with the constructor the arguments fit. */
	public static Factory factory(String className, Class type, Object[] arguments) {
		return factory(new ConstructorInvocation(className), arguments);
	}

	/** A factory of new instances of the named class (an inner class takes its outer instance first). */
	public static Factory factory(String className, Object[] arguments) {
		try {
			return factory(Class.forName(className), arguments);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
