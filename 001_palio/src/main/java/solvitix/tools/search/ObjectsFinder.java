/*
 * A selection frame with a search field, a find button and a checkbox for program text. find scans
 * every object and keeps those whose code or name contains the text, ignoring case. With the
 * checkbox on, it also scans every "object tags" item and adds the object with the same key when
 * the tag's content matches. The ids found, in order and without duplicates, fill a list built by
 * ObjectRelationshipTools; choosing an entry there calls select.
 */
package solvitix.tools.search;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import solvitix.modules.object.ObjectEditContext;
import solvitix.project.Session;
import solvitix.tools.relgraph.ObjectRelationshipTools;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.SelectionFrame;
import palio.application.util.Messages;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;

/** Finds the objects whose code or name (and, when asked, whose program text) hold a text; a double click selects one. */
public class ObjectsFinder extends SelectionFrame {
	private final Session session;
	private final JTextField text = new JTextField(24);
	private final JCheckBox inContent = new JCheckBox(Language.getText("objects.finder.in-content"));
	private final JPanel results = new JPanel(new BorderLayout());

	public ObjectsFinder(Session session, ObjectEditContext editContext) {
		super(Language.getText("objects.find-objects"));
		this.session = session;
		JButton find = new JButton(Language.getText("objects.finder.find"));
		// Both the button and Enter in the field run the same search.
		find.addActionListener(e -> find());
		text.addActionListener(e -> find());
		JPanel query = new JPanel(new BorderLayout(4, 4));
		query.add(text, BorderLayout.CENTER);
		query.add(find, BorderLayout.EAST);
		query.add(inContent, BorderLayout.SOUTH);
		JPanel pane = new JPanel(new BorderLayout(4, 4));
		pane.add(query, BorderLayout.NORTH);
		pane.add(results, BorderLayout.CENTER);
		pane.setBorder(Borders.empty4Pixels);
		setContentPane(pane);
		setSize(420, 400);
	}

	private void find() {
		// Both sides are lowercased, so the search ignores case: "Menu" finds the code
		// "main_menu". An empty text matches every object with a non-null code or name, since
		// every string contains "".
		String wanted = text.getText().toLowerCase();
		// A LinkedHashSet keeps the order in which objects were found and lists an object matched
		// by both name and content only once.
		LinkedHashSet<OmeaObjectId> found = new LinkedHashSet<OmeaObjectId>();
		try {
			OmeaContext context = session.palio().context();
			QueryResult objects = context.select(Queries.all(session.palio().pool("objects")));
			while (objects.hasNext()) {
				OmeaObject object = objects.next();
				if (contains(object.getAttribute("code"), wanted) || contains(object.getAttribute("name"), wanted)) found.add(object.getId());
			}
			if (inContent.isSelected()) {
				SimplePool pool = (SimplePool) session.palio().pool("objects");
				QueryResult tags = context.select(Queries.all(session.palio().pool("object tags")));
				while (tags.hasNext()) {
					OmeaObject tag = tags.next();
					// A tag's key maps to the object id with the same key in the objects pool.
					if (contains(tag.getAttribute("content"), wanted)) found.add(pool.getObjectId(((SimplePool.Id) tag.getId()).getKey()));
				}
			}
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
			// After a failure the previous results stay on screen.
			return;
		}
		JList list = ObjectRelationshipTools.list(session, found, this::select);
		// The old list is replaced. revalidate and repaint are needed because the panel's children
		// change after it is shown.
		results.removeAll();
		results.add(new JScrollPane(list), BorderLayout.CENTER);
		results.revalidate();
		results.repaint();
	}

	/**
	 * A null attribute never matches.
	 */
	private static boolean contains(Object value, String wanted) {
		return value != null && value.toString().toLowerCase().contains(wanted);
	}
}
