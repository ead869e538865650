/* Small replacement for the maker's torn.util library: a function; subclasses override the invoke of their arity. */
package torn.util;

public abstract class Function {
	private final int arity;

	public Function(int arity) {
		this.arity = arity;
	}

	public Object invoke() {
		throw new UnsupportedOperationException("arity " + arity);
	}

	public Object invoke(Object argument) {
		throw new UnsupportedOperationException("arity " + arity);
	}

	/** Calls the invoke of as many arguments. */
	public Object invoke(Object[] arguments) {
		return arguments.length == 0 ? invoke() : invoke(arguments[0]);
	}
}
