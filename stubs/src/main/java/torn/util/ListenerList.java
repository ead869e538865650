/* Small replacement for the maker's torn.util library: a list of listeners (callers only create one). */
package torn.util;

public class ListenerList {
}
