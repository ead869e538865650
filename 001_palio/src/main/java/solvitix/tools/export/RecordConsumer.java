package solvitix.tools.export;

import torn.omea.framework.errors.OmeaException;
import torn.util.FileFormatException;

/** Takes the records read from an export file, one by one. */
public interface RecordConsumer {
	void consumeRecord(Record record) throws OmeaException, FileFormatException;
}
