/* Small replacement for the maker's torn.util library: text forms of values by their class. */
package torn.util;

public class FormatHandlers {
	public interface FormatHandler {
		String format(Object value);
	}

	private static final FormatHandler TO_STRING = new FormatHandler() {
		public String format(Object value) {
			return String.valueOf(value);
		}
	};

	/** The handler of values of the class: their toString, which the class's String constructor reads back. */
	public static FormatHandler formatHandlerForClass(Class clazz) {
		return TO_STRING;
	}
}
