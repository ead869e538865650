package solvitix.modules.functions;

import palio.services.modules.PalioFunctionEntry;

/** A function of a server module: its overloads. */
public class FunctionInfo {
	public final String module;
	public final PalioFunctionEntry[] overloads;

	FunctionInfo(String module, PalioFunctionEntry[] overloads) {
		this.module = module;
		this.overloads = overloads;
	}

	/** The call with the first overload's arguments, as PCML writes it. */
	public String callText() {
		return "$" + module + "." + overloads[0].name + "(" + String.join(", ", overloads[0].parameterTypes) + ")";
	}

	/** Each overload on a line: module.name(types) : return type. */
	public String toolTipText() {
		StringBuilder text = new StringBuilder("<html>");
		for (PalioFunctionEntry entry : overloads)
			text.append(module).append('.').append(entry.name).append('(').append(String.join(", ", entry.parameterTypes))
				.append(") : ").append(entry.returnType).append("<br>");
		return text.toString();
	}

	public String toString() {
		return overloads[0].name;
	}
}
