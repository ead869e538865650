package palio.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Texts of the server (palio/resources/resources.properties) with named placeholders ${name}.
 */
public final class PResources {
    private static final Properties texts = new Properties();

    static {
        try {
            InputStream in = PResources.class.getResourceAsStream("resources.properties");
            try {
                texts.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private PResources() {
    }

    /** The text of the key with ${name} replaced by the value following that name. */
    public static String get(String key, String... nameValuePairs) {
        String text = texts.getProperty(key, key);
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            text = text.replace("${" + nameValuePairs[i] + '}', nameValuePairs[i + 1]);
        }
        return text;
    }
}
