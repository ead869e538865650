/* Small replacement for the maker's torn.dynamic library: a new instance of a class, made with the constructor the arguments fit. */
package torn.dynamic;

import torn.util.Function;

public class ConstructorInvocation extends Function {
	private final Object clazz;

	public ConstructorInvocation(String className) {
		super(-1);
		this.clazz = className;
	}

	ConstructorInvocation(Class clazz) {
		super(-1);
		this.clazz = clazz;
	}

	public Object invoke() {
		return invoke(new Object[0]);
	}

	public Object invoke(Object[] arguments) {
		try {
			return Dynamic.construct(clazz instanceof Class ? (Class) clazz : Class.forName((String) clazz), arguments);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
