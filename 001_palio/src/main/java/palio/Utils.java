package palio;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.pelements.PSession;

/**
 * Server utilities: the common date formats, the checksum of generated URLs,
 * the session cookies, manifests and "Y"/"N" flags.
 */
public final class Utils {
    /**
     * Non-lenient: a day or month out of range is refused rather than rolled over.
     */
    public static final DateFormat dateFormat = createFormat("dd-MM-yyyy");
    public static final DateFormat timeStampFormat1 = createFormat("dd-MM-yyyy HH:mm:ss");
    public static final DateFormat timeStampFormat2 = createFormat("dd-MM-yyyy HH:mm");

    /** Name of the URL parameter holding the checksum; always the last parameter. */
    public static final String CHECKSUM_PARAM = "_CheckSum";

    /**
     * Suffixes of the session cookies: the cookies of instance <i>name</i> are
     * <i>name</i> + SESSION_ID_COOKIE (the session ID) and <i>name</i> + SESSION_KEY_COOKIE (its key).
     */
    public static final String SESSION_ID_COOKIE = "_SessionID";
    public static final String SESSION_KEY_COOKIE = "_SessionKey";

    private Utils() {
    }

    private static DateFormat createFormat(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }

    /**
     * Appends "&amp;_CheckSum=..." computed over the query part <code>buf[offset..]</code>.
     */
    public static void HTTPaddCheckSum(Instance instance, StringBuffer buf, int offset) {
        // offset must be the start of the query, so the hashed text equals what getQueryString()
        // gives before the checksum; the '&' means the query already holds a parameter.
        String checkSum = checkSum(instance, buf.substring(offset));
        buf.append('&').append(CHECKSUM_PARAM).append('=').append(checkSum);
    }

    /**
     * Whether a query string (as the request gives it) ends with the checksum
     * that HTTPaddCheckSum wrote for the parameters before it.
     */
    public static boolean HTTPcheckCheckSum(Instance instance, String queryString) {
        if (queryString == null) {
            return false;
        }
        // lastIndexOf makes the final checksum count. For "a=1&_CheckSum=ff" the index is 3, the
        // value starts at 3 + 9 + 2 = 14, and "a=1" is hashed.
        int index = queryString.lastIndexOf('&' + CHECKSUM_PARAM + '=');
        return index >= 0 && queryString.substring(index + CHECKSUM_PARAM.length() + 2)
                .equals(checkSum(instance, queryString.substring(0, index)));
    }

    /**
     * Digest (the instance's algorithm) of the instance SID and the URL-decoded query,
     * so that a query the browser re-encodes keeps its checksum; an encoded %, &amp; or = stays encoded,
     * so that it differs from a separator.
     */
    private static String checkSum(Instance instance, String query) {
        String decoded;
        try {
            // %25, %26 and %3D (any case) get an extra %25, so decoding leaves them as "%25",
            // "%26", "%3D": "x%26b" and "x&b" then hash differently. A malformed escape hashes the
            // raw query.
            decoded = URLDecoder.decode(query.replaceAll("(?i)%(25|26|3D)", "%25$1"), Charset.forName(PalioConfig.getCharset()));
        } catch (IllegalArgumentException e) {
            decoded = query;
        }
        MessageDigest digest = instance.getMessageDigest();
        byte[] hash;
        // The digest is shared per instance, so its use is serialised and it is reset first; the
        // SID prefix ties the checksum to the instance.
        synchronized (digest) {
            digest.reset();
            digest.update(instance.getSID().getBytes(StandardCharsets.UTF_8));
            hash = digest.digest(decoded.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            // Two lowercase hex digits per byte, e.g. (byte) 0xF3 gives "f3"; the & 15 removes the
            // sign extension. A checksum in upper case fails the equals test.
            hex.append(Character.forDigit((hash[i] >> 4) & 15, 16)).append(Character.forDigit(hash[i] & 15, 16));
        }
        return hex.toString();
    }

    /**
     * Sets the session cookies of the instance (see SESSION_ID_COOKIE).
     */
    public static void loginCookies(HttpServletResponse response, String instanceName, PSession session) {
        // Without a response no cookie is set.
        if (response == null) {
            return;
        }
        Cookie id = new Cookie(instanceName + SESSION_ID_COOKIE, String.valueOf(session.getID()));
        Cookie key = new Cookie(instanceName + SESSION_KEY_COOKIE, session.getKey());
        // HttpOnly keeps the cookies from page scripts; with no max age they last until the
        // browser closes.
        id.setHttpOnly(true);
        key.setHttpOnly(true);
        response.addCookie(id);
        response.addCookie(key);
    }

    /**
     * The main attributes of the manifest of a jar, or null when there is no such file.
     */
    public static Properties readJARManifest(File file) throws IOException {
        // Null when the path is not a file or the jar has no manifest; the jar is always closed.
        if (!file.isFile()) {
            return null;
        }
        JarFile jar = new JarFile(file);
        try {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return null;
            }
            Properties properties = new Properties();
            for (Iterator iter = manifest.getMainAttributes().entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                properties.setProperty(entry.getKey().toString(), (String) entry.getValue());
            }
            return properties;
        } finally {
            jar.close();
        }
    }

    /** "Y" is true, anything else false. */
    public static boolean getBoolean(String value) {
        // Only an upper-case "Y" is true; null and "y" are false.
        return "Y".equals(value);
    }
}
