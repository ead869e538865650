/* Small replacement for the maker's torn.dynamic library: invocations wrapped as plain Java interfaces. */
package torn.dynamic;

public class Dynamic {

	public static Runnable runnable(final MethodInvocation invocation) {
		return new Runnable() {
			public void run() {
				invocation.invoke();
			}
		};
	}
}
