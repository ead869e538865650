package palio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Labels of the server's messages, read from palio/labels.properties.
 */
public final class Messages {
    private static final Properties labels = new Properties();

    static {
        try {
            InputStream in = Messages.class.getResourceAsStream("labels.properties");
            try {
                labels.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Messages() {
    }

    /** The label of a key, or the key itself when it has none. */
    public static String getLabel(String key) {
        return labels.getProperty(key, key);
    }
}
