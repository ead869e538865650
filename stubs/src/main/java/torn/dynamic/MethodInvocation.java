/* Small replacement for the maker's torn.dynamic library: a call of a target's method by its name. */
package torn.dynamic;

import torn.util.Function;

public class MethodInvocation extends Function {
	private final Object target;
	private final String method;

	public MethodInvocation(Object target, String method) {
		super(-1);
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
		return Dynamic.call(target.getClass(), target, method, arguments);
	}
}
