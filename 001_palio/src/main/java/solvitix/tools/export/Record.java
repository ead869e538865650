package solvitix.tools.export;

import java.util.LinkedHashMap;
import java.util.Map;

/** One exported item: its type and its fields as text. */
public class Record {
	private final String type;
	final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

	public Record(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/** The field's text, or null when the record has no such field. */
	public String getFieldValue(String name) {
		return fields.get(name);
	}

	/** Sets the field; a null value leaves it out. */
	public void setFieldValue(String name, Object value) {
		if (value != null) fields.put(name, value.toString());
	}

	Map<String, String> getFields() {
		return fields;
	}
}
