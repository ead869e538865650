/*
 * The media version of PoolParts. Its action lets the user pick an item of type "media" and
 * inserts a mediaURL call built from the item's simple key, so key 15 gives "$page.mediaURL(15)".
 * browseMedia separately shows a media item's attributes in an info message, and shows a lookup
 * failure as an error instead.
 */
package solvitix.parts;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/** Inserts the address of a media item: $page.mediaURL(id). */
public class MediaParts extends PoolParts {
	public MediaParts(Session session, TextInsertable target) {
		super(session, target, "media", "cool/picture.gif");
	}

	protected String reference(OmeaObject item) {
		// Assumes media ids are SimplePool ids; the key is inserted as it prints.
		return "$page.mediaURL(" + ((SimplePool.Id) item.getId()).getKey() + ")";
	}

	/** Shows what the media item is: name, code, file name, size. */
	public void browseMedia(OmeaObjectId id) {
		try {
			OmeaObject media = session.palio().context().get(id);
			// String.valueOf turns a missing attribute into the text "null" rather than failing.
			Messages.showInfoMessage(null, Language.getText("parts.media-info", String.valueOf(media.getAttribute("name")),
				String.valueOf(media.getAttribute("code")), String.valueOf(media.getAttribute("fileName")), String.valueOf(media.getAttribute("docSize"))));
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		}
	}
}
