package palio.application.util;

/** The texts of the actions on a kind of item. */
public interface ActionLocale {
	String creation();
}
