/*
 * The pages version of PoolParts, which refers to a page by its code attribute rather than its
 * key: code home gives $page.url("home", null).
 */
package solvitix.parts;

import solvitix.project.Session;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;

/** Inserts the address of a page: $page.url("code", null). */
public class PageParts extends PoolParts {
	public PageParts(Session session, TextInsertable target) {
		super(session, target, "pages", "cool/pages.gif");
	}

	protected String reference(OmeaObject item) throws OmeaException {
		return "$page.url(\"" + item.getAttribute("code") + "\", null)";
	}
}
