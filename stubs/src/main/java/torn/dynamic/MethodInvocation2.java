/* Small replacement for the maker's torn.dynamic library: a call of the argument's method by its name. */
package torn.dynamic;

import torn.util.Function;

public class MethodInvocation2 extends Function {
	private final Class clazz;
	private final String method;

	public MethodInvocation2(Class clazz, String method) {
		super(1);
		this.clazz = clazz;
		this.method = method;
	}

	public Object invoke(Object target) {
		return Dynamic.call(clazz, target, method, new Object[0]);
	}
}
