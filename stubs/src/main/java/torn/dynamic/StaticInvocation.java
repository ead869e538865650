/* Small replacement for the maker's torn.dynamic library: a call of a class's static method by its name. */
package torn.dynamic;

import torn.util.Function;

public class StaticInvocation extends Function {
	private final Class clazz;
	private final String method;

	public StaticInvocation(Class clazz, String method) {
		super(-1);
		this.clazz = clazz;
		this.method = method;
	}

	public Object invoke() {
		return invoke(new Object[0]);
	}

	public Object invoke(Object argument) {
		return invoke(new Object[] {argument});
	}

	public Object invoke(Object[] arguments) {
		return Dynamic.call(clazz, null, method, arguments);
	}
}
