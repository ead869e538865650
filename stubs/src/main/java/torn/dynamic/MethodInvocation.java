/* Small replacement for the maker's torn.dynamic library: a call of a target's public method by its name. */
package torn.dynamic;

import java.lang.reflect.InvocationTargetException;

public class MethodInvocation {
	private final Object target;
	private final String method;

	public MethodInvocation(Object target, String method) {
		this.target = target;
		this.method = method;
	}

	/** Calls the method, without arguments; what it throws comes out unchecked. */
	public Object invoke() {
		try {
			return target.getClass().getMethod(method).invoke(target);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
