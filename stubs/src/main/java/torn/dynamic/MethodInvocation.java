/* Small replacement for the maker's torn.dynamic library: a call of a target's method by its name. */
package torn.dynamic;

import torn.util.Function;

public class MethodInvocation extends Function {
	private final Class clazz;
	private final Object target;
	private final String method;

	public MethodInvocation(Object target, String method) {
		this(target.getClass(), target, method);
	}

	/** A call of the method of the class on the target (null for a static method). */
	protected MethodInvocation(Class clazz, Object target, String method) {
		super(-1);
		this.clazz = clazz;
		this.target = target;
		this.method = method;
	}

	/** Calls the method, without arguments; what it throws comes out unchecked. */
	public Object invoke() {
		return invoke(new Object[0]);
	}

	public Object invoke(Object argument) {
		return invoke(new Object[] {argument});
	}

	public Object invoke(Object[] arguments) {
		return Dynamic.call(clazz, target, method, arguments);
	}
}
