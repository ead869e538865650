package solvitix.editor;

/** Shows an item the user points at in the editor: type "object" (an id or a code) or "function" (module.name). */
public interface BrowseRequestHandler {
	void browse(String type, Object id);
}
