package palio.modules;

/**
 * Helpers of the modules.
 */
public final class Util {

    private Util() {
    }

    /** The file name without the client's directory path ("C:\dir\a.txt" gives "a.txt"). */
    public static String removePath(String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }
}
