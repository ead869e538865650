/*
 * Runs a load or save callback on a file the user picks in a JFileChooser, and remembers the last
 * directory across calls. Each overload asks choose for a file, opens a stream on it, passes the
 * stream and the file to the callback and returns the callback's result. The stream is closed
 * afterwards.
 */
package solvitix.util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;

import palio.application.util.Messages;

/** Reading or writing a file the user chooses; null when the user cancels or the file cannot be opened. */
public class FileOperation {
	/**
	 * Shared by all calls and static; it is null at first, so the first chooser starts in its
	 * default directory.
	 */
	private static File directory;

	public interface FileLoadOperation {
		Object perform(InputStream stream, File fileName);
	}

	public interface FileSaveOperation {
		Object perform(OutputStream stream, File fileName);
	}

	public static Object performFileOperation(Component parent, FileLoadOperation operation) {
		File file = choose(parent, false);
		if (file == null) return null;
		try (InputStream stream = new FileInputStream(file)) {
			return operation.perform(stream, file);
		} catch (IOException e) {
			Messages.showErrorMessage(e);
			return null;
		}
	}

	public static Object performFileOperation(Component parent, FileSaveOperation operation) {
		File file = choose(parent, true);
		if (file == null) return null;
		try (OutputStream stream = new FileOutputStream(file)) {
			return operation.perform(stream, file);
		} catch (IOException e) {
			Messages.showErrorMessage(e);
			return null;
		}
	}

	private static File choose(Component parent, boolean save) {
		JFileChooser chooser = new JFileChooser(directory);
		if ((save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent)) != JFileChooser.APPROVE_OPTION) return null;
		// Only an approved choice updates the remembered directory.
		directory = chooser.getCurrentDirectory();
		return chooser.getSelectedFile();
	}
}
