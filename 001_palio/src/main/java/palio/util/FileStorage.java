package palio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading streams and writing files (texts in UTF-8), creating the parent directories.
 */
public final class FileStorage {

    private FileStorage() {
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void writeToFile(File file, String text) throws IOException {
        writeToFile(file, text != null ? text.getBytes(StandardCharsets.UTF_8) : null);
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (data != null) {
                out.write(data);
            }
        } finally {
            out.close();
        }
    }

    /** The extension of a file name (without the dot), or null when it has none. */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return dot > separator && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : null;
    }
}
