/*
 * A JTextPane shows the code of the item that the ObjectEditContext hands to the inner Bridge,
 * which the constructor registers as the context's CODE editor and dispose unregisters. setContent
 * installs a fresh SyntaxDocument for each item, chooses the tokenizer from the object's type and
 * resets undo, and edits to the document report back through fireContentChanged. Regex scans of
 * the whole text find the object reference or function call under the mouse, for tool tips and
 * Ctrl+click browsing. The edit, search and customize menus, the popup and the file actions all
 * work on this same pane.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyleContext;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.modules.object.ObjectEditContext;
import solvitix.parts.TextInsertable;
import solvitix.project.Session;
import solvitix.util.DescriptionResolver;
import solvitix.util.FileOperation;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.editor.context.AbstractEditor;
import torn.editor.context.StorageException;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.Tokenizer;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.CascadeSelector;
import torn.prefs.Preferences;
import torn.util.Disposable;
import torn.util.Property;

/**
 * The code of the object being edited (content type CODE of the edit context), highlighted as PCML or, for objects of
 * type 101, as Groovy; its edit, search and customize menus, files, inserted parts, tool tips and Ctrl+click browsing.
 */
public class ObjectContentEditor extends JPanel implements Disposable {
	/**
	 * OBJECT_REFERENCE matches object( followed by a number and captures the number; FUNCTION_CALL
	 * matches $module.name( or $module:name( and captures module and name with their separator.
	 */
	private static final Pattern OBJECT_REFERENCE = Pattern.compile("object\\(\\s*(\\d+)"),
		FUNCTION_CALL = Pattern.compile("\\$(\\w+[.:]\\w+)\\s*\\(");

	/**
	 * PCML highlighting: $// line comments, double-quoted strings with backslash escapes, and
	 * $-prefixed names (with an optional @) with dotted or colon parts as keywords.
	 */
	private static final Tokenizer PCML = new Tokenizer(new String[] {"comment", "string", "keyword"}, new String[] {
		"\\$//[^\\n]*", "\"(?:[^\"\\\\\\n]|\\\\.)*\"", "\\$@?\\w+(?:[.:]\\w+)*"}, 0);
	/**
	 * Groovy highlighting: line and block comments, double- and single-quoted strings, numbers
	 * with an optional suffix letter, and a fixed word list as keywords.
	 */
	private static final Tokenizer GROOVY = new Tokenizer(new String[] {"comment", "string", "number", "keyword"}, new String[] {
		"//[^\\n]*|/\\*(?:.|\\n)*?\\*/", "\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*'", "\\b\\d+(?:\\.\\d+)?[LlGgDdFf]?\\b",
		"\\b(?:def|if|else|for|while|do|return|new|class|import|try|catch|finally|throw|in|as|instanceof|null|true|false|switch|"
			+ "case|default|break|continue|static|final|void|this|super|boolean|int|long|String|Object)\\b"}, 0);

	private final Session session;
	private final ObjectEditContext editContext;
	private final DescriptionResolver describer;
	private final BrowseRequestHandler browser;
	private final StyleContext styles;
	/**
	 * One UndoManager serves every document; setContent attaches it to each new document and
	 * discards the earlier edits, so undo never reaches into another item's code.
	 */
	private final UndoManager undo = new UndoManager();
	private final Bridge bridge = new Bridge();
	private final JPopupMenu popup = new JPopupMenu();
	/**
	 * The last search text, shared by find, find-next and replace; it stays null until a search is
	 * entered.
	 */
	private String searched;

	private final JTextPane text = new JTextPane() {
		// Works out the tip on each hover from the text under the mouse: the item found there, as
		// described by the resolver, or null for no tip.
		public String getToolTipText(MouseEvent e) {
			Object[] item = itemAt(viewToModel2D(e.getPoint()));
			return item == null ? null : describer.describe((String) item[0], item[1]);
		}

		public boolean getScrollableTracksViewportWidth() { // fills the view, and scrolls sideways for long lines
			return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getWidth();
		}
	};

	/**
	 * CannotUndoException is swallowed, so a failed undo leaves the text as it is.
	 */
	private final Action undoAction = action("editor.undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), () -> {
		try {
			if (undo.canUndo()) undo.undo();
		} catch (CannotUndoException e) {
		}
	});
	private final Action redoAction = action("editor.redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), () -> {
		if (undo.canRedo()) undo.redo();
	});

	public ObjectContentEditor(Session session, CascadeSelector selector, ObjectEditContext editContext, DescriptionResolver describer,
		BrowseRequestHandler browser) {
		super(new BorderLayout());
		this.session = session;
		this.editContext = editContext;
		this.describer = describer;
		this.browser = browser;
		// Syntax colours and the text appearance come from the global preference nodes.
		Preferences appearance = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
		styles = SyntaxHighlightingFeature.createStyleContext(appearance.node("syntax"), appearance, null);
		// Registering the bridge makes it the context's editor for CODE content; dispose must
		// unregister it.
		editContext.register(bridge);
		// The pane stays read-only until setContent receives an item.
		text.setEditable(false);
		text.setToolTipText("");
		text.setComponentPopupMenu(popup);
		text.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a Ctrl+click browses; a plain click just moves the caret.
				Object[] item = e.isControlDown() ? itemAt(text.viewToModel2D(e.getPoint())) : null;
				if (item != null) browser.browse((String) item[0], item[1]);
			}
		});
		add(new JScrollPane(text), BorderLayout.CENTER);
		getActionMap().put("export-content-to-file", action("objects.export-content-to-file", null, this::exportContent));
		getActionMap().put("import-content-from-file", action("objects.import-content-from-file", null, this::importContent));
		// The popup starts with cut, copy and paste alone until part actions are supplied.
		setInsertPartActions(new Action[0]);
	}

	/**
	 * Every action of the editor is built here: its label comes from the language key, and running
	 * it runs the Runnable.
	 */
	private static Action action(String key, KeyStroke accelerator, final Runnable runnable) {
		return new ExtendedAction(Language.getText(key), new Property(Action.ACCELERATOR_KEY, accelerator)) {
			public void actionPerformed(ActionEvent e) {
				runnable.run();
			}
		};
	}

	/** {"object", its number} or {"function", module.name} at the offset of the text, or null. */
	private Object[] itemAt(int offset) {
		// Object references are checked before function calls, so at an offset both match, the
		// object wins. A match counts when the offset lies between its start and its end, both
		// included. For example, in "object( 12" the offsets 0 to 10 give {"object", 12}, and
		// "$db:sql(" gives {"function", "db.sql"}, the same as "$db.sql(", because the colon
		// becomes a dot.
		String code = text.getText();
		for (Matcher m = OBJECT_REFERENCE.matcher(code); m.find();)
			if (m.start() <= offset && offset <= m.end()) return new Object[] {"object", Long.valueOf(m.group(1))};
		for (Matcher m = FUNCTION_CALL.matcher(code); m.find();)
			if (m.start() <= offset && offset <= m.end()) return new Object[] {"function", m.group(1).replace(':', '.')};
		return null;
	}

	/** Edits the code of the object (null: nothing). */
	public void startEditing(Object item) {
		try {
			// A StorageException while loading clears the editor.
			if (item != null) editContext.setEditedItem(bridge, item);
			else editContext.clearEditedItem(bridge);
		} catch (StorageException e) {
			editContext.clearEditedItem(bridge);
		}
	}

	public void stopEditing() {
		editContext.clearEditedItem(bridge);
	}

	public void dispose() {
		editContext.unregister(bridge);
	}

	/**
	 * The context's side of this editor: it keeps the edited item id, hands out the pane's text as
	 * content, and reports insertions and removals as content changes.
	 */
	final class Bridge extends AbstractEditor implements DocumentListener {
		private Object item;

		public String getContentType() {
			return ObjectEditContext.CODE;
		}

		public Object getEditedItem() {
			return item;
		}

		public Object getContent() {
			return text.getText();
		}

		public void clearContent() {
			setContent(null, null);
		}

		/**
		 * The text is set before the listener and the undo manager are attached, so loading
		 * neither reports a content change nor becomes an undoable edit. A null item gives an
		 * empty, read-only pane with PCML highlighting.
		 */
		public void setContent(Object itemID, Object content) {
			item = itemID;
			SyntaxDocument document = new SyntaxDocument(styles, isGroovy(itemID) ? GROOVY : PCML);
			text.setDocument(document);
			text.setText(content != null ? (String) content : "");
			text.setCaretPosition(0);
			text.setEditable(itemID != null);
			document.addDocumentListener(this);
			document.addUndoableEditListener(undo);
			undo.discardAllEdits();
		}

		private boolean isGroovy(Object itemID) {
			try {
				if (itemID == null) return false;
				OmeaObjectId type = session.palio().context().get((OmeaObjectId) itemID).getReference("object-type");
				// Groovy is chosen only when the object-type reference has key 101; a null item, a
				// missing type or an OmeaException all give PCML.
				return type != null && "101".equals(String.valueOf(((SimplePool.Id) type).getKey()));
			} catch (OmeaException e) {
				return false;
			}
		}

		public void insertUpdate(DocumentEvent e) {
			fireContentChanged();
		}

		public void removeUpdate(DocumentEvent e) {
			fireContentChanged();
		}

		/**
		 * Changes of attributes alone are not reported as content changes.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}

	public TextInsertable textInsertionTarget() {
		return new TextInsertable() {
			public void insertText(String inserted) {
				// Parts are inserted only into editable text, where they replace the selection,
				// and focus then returns to the pane.
				if (!text.isEditable()) return;
				text.replaceSelection(inserted);
				text.requestFocusInWindow();
			}
		};
	}

	/** The actions of the text's popup menu after cut, copy and paste. */
	public void setInsertPartActions(Action[] actions) {
		// The popup is rebuilt from scratch each time, so part actions from an earlier call are
		// dropped.
		popup.removeAll();
		for (String name : new String[] {DefaultEditorKit.cutAction, DefaultEditorKit.copyAction, DefaultEditorKit.pasteAction})
			popup.add(editorAction(name));
		popup.addSeparator();
		for (Action action : actions)
			popup.add(action);
	}

	/** The text's own action, which Swing shares between all text components, under a name of its own. */
	private Action editorAction(String name) {
		Action action = text.getActionMap().get(name);
		// Each run sends the shared action an event whose source is this pane, so it acts on this
		// text.
		return action("editor." + name, null, () -> action.actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, name)));
	}

	public JMenu createEditMenu(String title) {
		return GUIUtils.createMenu(title, new Object[] {undoAction, redoAction, "-", editorAction(DefaultEditorKit.cutAction),
			editorAction(DefaultEditorKit.copyAction), editorAction(DefaultEditorKit.pasteAction), "-",
			editorAction(DefaultEditorKit.selectAllAction)});
	}

	public Object[] getSearchActions() {
		return new Object[] {
			action("editor.find", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), this::find),
			action("editor.find-next", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), this::findNext),
			action("editor.replace", KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK), this::replace)};
	}

	public JMenu createCustomizeMenu(String title) {
		return GUIUtils.createMenu(title, new Object[] {
			action("editor.larger-font", KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK), () -> resizeFont(2)),
			action("editor.smaller-font", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK), () -> resizeFont(-2))});
	}

	private void resizeFont(int change) {
		Font font = text.getFont();
		// The font changes in steps of 2 points and never goes below 8: at 9 points, a smaller
		// step gives 8, not 7.
		text.setFont(font.deriveFont((float) Math.max(8, font.getSize() + change)));
	}

	// searching

	private void find() {
		String what = JOptionPane.showInputDialog(this, Language.getText("editor.find"), searched);
		// Cancelling, or entering nothing, keeps the previous search; the dialog opens with the
		// last searched text.
		if (what == null || what.length() == 0) return;
		searched = what;
		findNext();
	}

	private void findNext() {
		// With nothing searched yet, find-next asks for a search first.
		if (searched == null) {
			find();
			return;
		}
		// The search ignores case, starts at the end of the selection and wraps to the start when
		// nothing follows. For example, "ab" in "Ab xab" with the selection ending at 2 is found
		// at 4; the next search starts at 6, finds nothing after it and wraps to 0.
		String code = text.getText().toLowerCase(), what = searched.toLowerCase();
		int found = code.indexOf(what, text.getSelectionEnd());
		if (found < 0) found = code.indexOf(what);
		if (found < 0)
			Messages.showInfoMessage(this, Language.getText("editor.not-found", searched));
		else {
			text.select(found, found + what.length());
			text.requestFocusInWindow();
		}
	}

	private void replace() {
		// Does nothing while no item is edited, since the pane is then read-only.
		if (!text.isEditable()) return;
		String what = JOptionPane.showInputDialog(this, Language.getText("editor.find"), searched);
		if (what == null || what.length() == 0) return;
		String with = JOptionPane.showInputDialog(this, Language.getText("editor.replace-with"), "");
		if (with == null) return;
		searched = what;
		// Unlike find, replace is case-sensitive and changes every occurrence at once; setting the
		// whole text goes through the document, so the listener reports the change.
		text.setText(text.getText().replace(what, with));
	}

	// files

	private void exportContent() {
		if (bridge.getEditedItem() == null) return;
		// The code is captured as UTF-8 bytes before the dialog opens, and a write failure is
		// shown to the user rather than thrown.
		final byte[] code = text.getText().getBytes(StandardCharsets.UTF_8);
		FileOperation.performFileOperation(this, new FileOperation.FileSaveOperation() {
			public Object perform(OutputStream stream, File fileName) {
				try {
					stream.write(code);
				} catch (IOException e) {
					Messages.showErrorMessage(e);
				}
				return null;
			}
		});
	}

	private void importContent() {
		if (bridge.getEditedItem() == null) return;
		Object code = FileOperation.performFileOperation(this, new FileOperation.FileLoadOperation() {
			public Object perform(InputStream stream, File fileName) {
				try {
					// The file is read whole as UTF-8; a read failure is shown and yields null.
					return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					Messages.showErrorMessage(e);
					return null;
				}
			}
		});
		// A null result leaves the text as it was; otherwise the new text passes through the
		// document listener, so the context sees the import as a content change.
		if (code != null) text.setText((String) code);
	}
}
