/* Small replacement for the maker's torn.editor library: an editor of one content type of the items of an edit context. */
package torn.editor.context;

public abstract class AbstractEditor {
	EditContext context;

	public abstract String getContentType();

	public abstract Object getEditedItem();

	/** The content as the user has it now. */
	public abstract Object getContent();

	public abstract void clearContent();

	public abstract void setContent(Object itemID, Object content);

	/** Tells the context that the user changed the content. */
	protected void fireContentChanged() {
		if (context != null && getEditedItem() != null) context.contentChanged(this);
	}
}
