/* Small replacement for the maker's torn.editor library: keeps the unsaved contents of items, per content type, for the editors showing them. */
package torn.editor.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class EditContext {
	private final ArrayList<AbstractEditor> editors = new ArrayList<AbstractEditor>();
	/** item -> content type -> changed content */
	private final LinkedHashMap<Object, HashMap<String, Object>> changes = new LinkedHashMap<Object, HashMap<String, Object>>();
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	/** The editor being filled by the context, whose changes are not the user's. */
	private AbstractEditor filling;

	/** The stored content of the item. */
	protected abstract Object loadContent(Object itemID, String contentType) throws StorageException;

	/** Stores the item's changed contents (content type -> content). */
	protected abstract void storeContents(Object itemID, Map<String, Object> contents) throws StorageException;

	public void register(AbstractEditor editor) {
		editor.context = this;
		editors.add(editor);
	}

	public void unregister(AbstractEditor editor) {
		editors.remove(editor);
		editor.context = null;
	}

	/** Shows the item in the editor: its unsaved content, else the stored one. Showing it is no change. */
	public void setEditedItem(AbstractEditor editor, Object itemID) throws StorageException {
		HashMap<String, Object> changed = changes.get(itemID);
		String type = editor.getContentType();
		Object content = changed != null && changed.containsKey(type) ? changed.get(type) : loadContent(itemID, type);
		filling = editor;
		try {
			editor.setContent(itemID, content);
		} finally {
			filling = null;
		}
	}

	public void clearEditedItem(AbstractEditor editor) {
		filling = editor;
		try {
			editor.clearContent();
		} finally {
			filling = null;
		}
	}

	void contentChanged(AbstractEditor editor) {
		if (editor == filling) return;
		Object item = editor.getEditedItem();
		if (!changes.containsKey(item)) changes.put(item, new HashMap<String, Object>());
		changes.get(item).put(editor.getContentType(), editor.getContent());
		fireStateChanged();
	}

	public boolean isItemModified(Object itemID) {
		return changes.containsKey(itemID);
	}

	public boolean isAnyItemModified() {
		return !changes.isEmpty();
	}

	/** The modified items, the first modified first. */
	public Object[] getModifiedItems() {
		return changes.keySet().toArray();
	}

	public void saveChanges(Object itemID) throws StorageException {
		HashMap<String, Object> changed = changes.get(itemID);
		if (changed == null) return;
		storeContents(itemID, changed);
		changes.remove(itemID);
		fireStateChanged();
	}

	public void saveAllChanges() throws StorageException {
		for (Object item : getModifiedItems())
			saveChanges(item);
	}

	/** Forgets the item's changes and shows its stored contents again. */
	public void revokeChanges(Object itemID, StorageErrorHandler handler) {
		changes.remove(itemID);
		for (AbstractEditor editor : new ArrayList<AbstractEditor>(editors))
			if (itemID.equals(editor.getEditedItem()))
				try {
					setEditedItem(editor, itemID);
				} catch (StorageException e) {
					handler.handleStorageError(itemID, editor.getContentType(), e);
				}
		fireStateChanged();
	}

	public void revokeAllChanges(StorageErrorHandler handler) {
		for (Object item : getModifiedItems())
			revokeChanges(item, handler);
	}

	public void addModificationStateListener(ChangeListener listener) {
		listeners.add(listener);
	}

	private void fireStateChanged() {
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners))
			listener.stateChanged(new ChangeEvent(this));
	}
}
