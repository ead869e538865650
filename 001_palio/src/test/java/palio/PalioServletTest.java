package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample web application (target/palio) hosted by Jetty, with the rows of test-data.sql: start and stop,
 * the default page, checksums, login, logout, a protected page, media and uploads.
 */
public class PalioServletTest {
    private static final File WEB_INF = new File("target/palio/WEB-INF");
    private static Server server;
    private static String host;
    private static String entry;

    /** The sample database, as the sample instance creates it, with the test rows. */
    @BeforeClass
    public static void start() throws Exception {
        delete("db");
        delete("logs");
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + WEB_INF + "/db/sample;shutdown=true", "SA", "")) {
            for (String script : new String[]{"connectors/schema-hsqldb.sql", "test-data.sql"}) {
                try (InputStream in = PalioServletTest.class.getResourceAsStream(script)) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                        connection.createStatement().execute(sql);
                    }
                }
            }
        }
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebAppContext(WEB_INF.getParent(), "/palio"));
        server.start();
        host = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        entry = host + "/palio/html.run?_Instance=sample&_PageID=3";
        for (int i = 0; i < 150 && request(entry, null, null)[0].equals("404"); i++) {
            Thread.sleep(200); // the instance starts in a thread of its own
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        delete("db"); // the sample starts on a new database
        assertTrue(Files.readString(new File(WEB_INF, "logs/sample.log").toPath()).contains("Instance stopped"));
    }

    private static void delete(String dir) throws Exception {
        if (new File(WEB_INF, dir).exists()) {
            Files.walk(new File(WEB_INF, dir).toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void startAndDefaultPage() throws Exception {
        assertTrue(Files.readString(new File(WEB_INF, "logs/sample.log").toPath()).contains("Instance started"));
        String[] page = request(host + "/palio/html.run?_Instance=sample", null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].startsWith("text/html") && page[2].contains("jPALIO"));
    }

    @Test
    public void checksum() throws Exception {
        String url = link(request(entry, null, null)[2], "page4");
        assertTrue(request(url, null, null)[2].startsWith("page=4"));
        assertEquals("403", request(url.replaceAll("_CheckSum=.", "_CheckSum=x"), null, null)[0]);
        assertEquals("403", request(host + "/palio/html.run?_Instance=sample&_PageID=4", null, null)[0]);
    }

    @Test
    public void loginLogoutAndProtectedPage() throws Exception {
        String page = request(entry, null, null)[2];
        String form = "application/x-www-form-urlencoded";
        assertEquals("403", request(link(page, "protected"), null, null)[0]);
        assertTrue(request(link(page, "login"), form, "_Login=admin&_Password=bad")[2].startsWith("page=3"));
        assertTrue(request(link(page, "login"), form, "_Login=locked&_Password=admin")[2].startsWith("page=3"));
        String[] logged = request(link(page, "login"), form, "_Login=admin&_Password=admin");
        assertTrue(logged[2].startsWith("page=2"));
        assertEquals("200", request(link(page, "protected"), null, null)[0]);
        assertTrue(request(link(logged[2], "logout"), null, null)[2].startsWith("page=3"));
        assertEquals("403", request(link(page, "protected"), null, null)[0]);
    }

    @Test
    public void mediaAndUpload() throws Exception {
        String url = link(request(entry, null, null)[2], "media");
        String[] media = request(url, null, null);
        assertEquals("text/plain hello", media[1] + ' ' + media[2]);
        assertEquals("403", request(url.replaceAll("_CheckSum=.", "_CheckSum=x"), null, null)[0]);
        String[] upload = request(entry, "multipart/form-data; boundary=xx",
                "--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c:\\\\tmp\\\\up.txt\"\r\n"
                        + "Content-Type: text/plain\r\n\r\nabc\r\n--xx\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--xx--\r\n");
        assertTrue(upload[2].contains("upload=up.txt:3:hi"));
    }

    /** The absolute URL written on the line "name=..." of a test page. */
    private static String link(String page, String name) {
        Matcher matcher = Pattern.compile("(?m)^" + name + "=(.*)$").matcher(page);
        assertTrue(page, matcher.find());
        return host + matcher.group(1);
    }

    /** {status, content type, body} of a GET, or of a POST when there is a body. */
    private static String[] request(String url, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[]{String.valueOf(status), connection.getContentType(),
                in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }
}
