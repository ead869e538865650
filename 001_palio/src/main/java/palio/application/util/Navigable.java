package palio.application.util;

/** A module that can show one of its items. */
public interface Navigable {
	void showItem(Object item);
}
