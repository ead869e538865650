/* Small replacement for the maker's torn.dynamic library: a maker of objects. */
package torn.dynamic;

public interface Factory {
	Object createObject();
}
