/* Small replacement for the maker's torn.dynamic library: a call of a class's static method by its name. */
package torn.dynamic;

public class StaticInvocation extends MethodInvocation {

	public StaticInvocation(Class clazz, String method) {
		super(clazz, null, method);
	}
}
