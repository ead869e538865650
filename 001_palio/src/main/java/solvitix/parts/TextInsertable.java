package solvitix.parts;

/** Where the parts insert their text: at the caret, over the selection. */
public interface TextInsertable {
	void insertText(String text);
}
