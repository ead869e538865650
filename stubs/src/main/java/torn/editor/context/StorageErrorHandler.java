/* Small replacement for the maker's torn.editor library: told when an item's content cannot be loaded or stored. */
package torn.editor.context;

public interface StorageErrorHandler {
	void handleStorageError(Object itemID, String contentType, StorageException ex);
}
