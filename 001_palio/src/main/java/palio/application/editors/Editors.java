package palio.application.editors;

import javax.swing.Action;

import torn.gui.form.Form;
import torn.omea.framework.core.EditableContext;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;

/** The entity editors of the module screens; they come with the issue of those screens. */
public class Editors {

	public static void connectSelectorToEditor(Editor editor, Selector selector) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Editor createDefaultEntityEditor(EditableContext context, Selector selector, Object module) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Editor createDefaultEntityEditor(EditableContext context, Selector selector, Object module, Action[] actions) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Object createFormEditorModule(String title, EditableContext context, Form form) {
		throw new UnsupportedOperationException("[designer-objects]");
	}
}
