package solvitix.util;

import palio.application.util.ActionLocale;

/** The texts of the actions on items of a type, from the keys <type>.<action>. */
public class DefaultActionLocale implements ActionLocale {
	private final String typeId;

	public DefaultActionLocale(String typeId) {
		this.typeId = typeId;
	}

	public String creation() {
		return Language.getText(typeId + ".creation");
	}
}
