/*
 * Boots the sample web application in an embedded Jetty server on a free loopback port and drives
 * it over HTTP, checking the status, content type, body and headers of its pages. start rebuilds
 * the HSQLDB file database from two SQL scripts, creates a PostgreSQL schema, and patches
 * sample.xml and config.xml before the server starts. stop restores both files and drops the
 * schema, so the two static methods must run as a pair around the tests. Tests take links from
 * page text with link, send them through request, and run PCML source through page 11 with pcml;
 * VersionerTest reuses start, stop, request, host and designerPort.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import torn.omea.net.Call;
import torn.util.CollectionUtils;

/**
 * The sample web application (target/palio) hosted by Jetty, with the rows of test-data.sql: start and stop,
 * the default page, checksums, login, logout, a protected page, media, buffered content and uploads; PCML pages, also on a
 * PostgreSQL connector "pg" (schema palio_pcml) added to the sample instance.
 */
public class PalioServletTest {
    /**
     * The path is relative to the working directory, so the tests run from the module root, where
     * target/palio has been built.
     */
    private static final File WEB_INF = new File("target/palio/WEB-INF");
    /**
     * pg() connects to this URL as postgres with an empty password, and start writes the same URL,
     * plus currentSchema, into sample.xml.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final Path SAMPLE = new File(WEB_INF, "instances/sample.xml").toPath();
    private static final Path CONFIG = new File(WEB_INF, "config.xml").toPath();
    /**
     * The original text of sample.xml and config.xml, kept by start so that stop can write it
     * back.
     */
    private static String sample;
    private static String config;
    /** The port of the designer service (config.xml); a test may choose it before start. */
    static int designerPort;
    private static Server server;
    static String host;
    /**
     * Page 3 of the sample instance; start polls it until the instance answers, and most tests
     * read their links from it.
     */
    private static String entry;

    /** The sample database, as the sample instance creates it, with the test rows. */
    @BeforeClass
    public static void start() throws Exception {
        // Both directories are cleared so the database holds only the script rows, and stop's log
        // check sees only this run's lines.
        delete("db");
        delete("logs");
        // With shutdown=true, HSQLDB closes the file database when this connection closes, so the
        // instance can open the same files afterwards.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + WEB_INF + "/db/sample;shutdown=true", "SA", "")) {
            for (String script : new String[]{"connectors/schema-hsqldb.sql", "test-data.sql"}) {
                try (InputStream in = PalioServletTest.class.getResourceAsStream(script)) {
                    // Lines starting with "--" are blanked first, then the text is cut at each
                    // semicolon followed by whitespace that ends in a newline; for example "a;\n--
                    // c\nb;\n" becomes "a;\n\nb;\n" and splits into "a" and "b".
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                        connection.createStatement().execute(sql);
                    }
                }
            }
        }
        // The schema is dropped and recreated so table T starts empty and sequence S starts fresh,
        // which the leading "1a" expected by pcmlOnPostgreSQL relies on.
        pg("drop schema if exists palio_pcml cascade");
        pg("create schema palio_pcml");
        pg("create table palio_pcml.T (ID bigint primary key, NAME varchar(100))");
        pg("create sequence palio_pcml.S");
        sample = Files.readString(SAMPLE);
        // The connector "pg" and a GMT+05:00 locale are inserted before the first "<session" of
        // sample.xml; if that text is absent, the file is written back unchanged.
        Files.writeString(SAMPLE, sample.replace("<session", "<connector name=\"pg\" url=\"" + PG
                + "?currentSchema=palio_pcml\" user=\"postgres\" password=\"\"/>\n  <locale timezone=\"GMT+05:00\"/>\n  <session"));
        config = Files.readString(CONFIG);
        // A caller such as VersionerTest may set designerPort before start; otherwise binding port
        // 0 finds a free port, which is released at once.
        if (designerPort == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                designerPort = free.getLocalPort();
            }
        }
        // Replaces the designer service's default port attribute in config.xml with the chosen
        // port.
        Files.writeString(CONFIG, config.replace("port=\"5465\"", "port=\"" + designerPort + '"'));
        // Port 0 lets Jetty choose a free port; host reads the real one back from the first
        // connector after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webApp = new WebAppContext(WEB_INF.getParent(), "/palio");
        // omea and stubs of the web application's own (after its classes), as in a server of its own: the designer
        // service's clients here use the classes of this class path
        webApp.addServerClass("torn.");
        WebAppClassLoader loader = new WebAppClassLoader(webApp);
        loader.addClassPath(new File(WEB_INF, "classes").getPath());
        // Each class's code source location is the jar or directory that holds it, so the whole
        // library of Call and of CollectionUtils joins the web application's class path.
        for (Class type : new Class[]{Call.class, CollectionUtils.class}) {
            loader.addClassPath(type.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
        webApp.setClassLoader(loader);
        server.setHandler(webApp);
        server.start();
        host = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        entry = host + "/palio/html.run?_Instance=sample&_PageID=3";
        // Polls every 200 ms while the entry page answers 404, at most 150 times (about 30 s); the
        // tests then run even if the page never appeared.
        for (int i = 0; i < 150 && request(entry, null, null)[0].equals("404"); i++) {
            Thread.sleep(200); // the instance starts in a thread of its own
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        delete("db"); // the sample starts on a new database
        // Both patched files get their original text back, so the added connector and the port
        // don't carry over to the next run.
        Files.writeString(SAMPLE, sample);
        Files.writeString(CONFIG, config);
        pg("drop schema if exists palio_pcml cascade");
        // Checked after the cleanup, so a failing assertion still leaves the files restored and
        // the schema dropped.
        assertTrue(Files.readString(new File(WEB_INF, "logs/sample.log").toPath()).contains("Instance stopped"));
    }

    /**
     * Opens a new connection for each statement; in auto-commit mode each DDL step takes effect at
     * once.
     */
    private static void pg(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(PG, "postgres", "")) {
            connection.createStatement().execute(sql);
        }
    }

    private static void delete(String dir) throws Exception {
        if (new File(WEB_INF, dir).exists()) {
            // Files.walk lists a directory before its contents; reverse order deletes the children
            // first, so each directory is empty when its own turn comes.
            Files.walk(new File(WEB_INF, dir).toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void startAndDefaultPage() throws Exception {
        assertTrue(Files.readString(new File(WEB_INF, "logs/sample.log").toPath()).contains("Instance started"));
        // Without _PageID the instance serves its default page.
        String[] page = request(host + "/palio/html.run?_Instance=sample", null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].startsWith("text/html") && page[2].contains("jPALIO"));
    }

    @Test
    public void checksum() throws Exception {
        // The "page4" line of page 3 carries a valid _CheckSum; the link is refused with 403 if
        // the character after "_CheckSum=" is changed to x, or if the checksum is missing.
        String url = link(request(entry, null, null)[2], "page4");
        assertTrue(request(url, null, null)[2].startsWith("page=4"));
        assertEquals("403", request(url.replaceAll("_CheckSum=.", "_CheckSum=x"), null, null)[0]);
        assertEquals("403", request(host + "/palio/html.run?_Instance=sample&_PageID=4", null, null)[0]);
        // The parameter string holds an encoded ampersand; decoding it makes b a parameter of its
        // own, which changes the signed query and gives 403.
        String encoded = host + pcml("$page.pageURL(4, \"&a=x%26b=y\")", false);
        assertTrue(request(encoded, null, null)[2].startsWith("page=4"));
        assertEquals("403", request(encoded.replace("%26", "&"), null, null)[0]);
    }

    @Test
    public void loginLogoutAndProtectedPage() throws Exception {
        String page = request(entry, null, null)[2];
        String form = "application/x-www-form-urlencoded";
        assertEquals("403", request(link(page, "protected"), null, null)[0]);
        // A wrong password and a locked account both fall back to page 3; only admin/admin reaches
        // page 2.
        assertTrue(request(link(page, "login"), form, "_Login=admin&_Password=bad")[2].startsWith("page=3"));
        assertTrue(request(link(page, "login"), form, "_Login=locked&_Password=admin")[2].startsWith("page=3"));
        String[] logged = request(link(page, "login"), form, "_Login=admin&_Password=admin");
        assertTrue(logged[2].startsWith("page=2"));
        assertEquals("200", request(link(page, "protected"), null, null)[0]);
        assertTrue(request(link(logged[2], "logout"), null, null)[2].startsWith("page=3"));
        // After logout, the same protected link is refused again.
        assertEquals("403", request(link(page, "protected"), null, null)[0]);
    }

    @Test
    public void mediaBufferAndUpload() throws Exception {
        String page = request(entry, null, null)[2];
        String url = link(page, "media");
        String[] media = request(url, null, null);
        assertEquals("text/plain hello", media[1] + ' ' + media[2]);
        String[] one = request(link(page, "buf1"), null, null);
        String[] two = request(link(page, "buf2"), null, null);
        // The buffered PNG is compared by the length of its body read as UTF-8 text, not by its
        // bytes.
        assertEquals("text/plain one|image/png 2", one[1] + ' ' + one[2] + '|' + two[1] + ' ' + two[2].length());
        assertEquals("403", request(url.replaceAll("_CheckSum=.", "_CheckSum=x"), null, null)[0]);
        // Builds a media URL over table P_MEDIA, key column ID, content column CONTENT, row 1, and
        // reads it back as "hello".
        String table = pcml("$page.mediaURL(null, \"P_MEDIA\", \"ID\", null, null, null, null, \"CONTENT\", 1)", false);
        assertEquals("hello", request(table, null, null)[2]);
        // Index 3 is the header map; posting _colFileName must not bring hello.txt into the
        // response headers.
        assertTrue(!request(table, "application/x-www-form-urlencoded", "_colFileName=FILE_NAME")[3].contains("hello.txt"));
        // The Java literal puts double backslashes into the filename; the page must report only
        // the last segment up.txt, the 3-byte size of "abc", and the note field "hi".
        String[] upload = request(entry, "multipart/form-data; boundary=xx",
                "--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c:\\\\tmp\\\\up.txt\"\r\n"
                        + "Content-Type: text/plain\r\n\r\nabc\r\n--xx\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--xx--\r\n");
        assertTrue(upload[2].contains("upload=up.txt:3:hi"));
    }

    /** A PCML page (header and body objects) using the palio, page and sql modules; its URLs pass the checksum. */
    @Test
    public void pcmlPage() throws Exception {
        String[] page = request(host + "/palio/html.run?_Instance=sample&_PageID=10", null, null);
        // The page's output starts with fixed lines; a mismatch shows the whole page as the
        // assertion message.
        assertTrue(page[2], page[2].startsWith("head=PCML\n\ntext=$1 {x} PCML\ncalc=3 9 5.5 n12\nif=yes PCML\nfor=[1][b][]\n"
                + "object=sub=6,x7\nexecute=<PCML>|buf|c5|\nsync=s1s2\n\nlist=abc\nrows=b2c3\nclosure=<a><b><c>\npaged=b/3\n"
                + "line=3\nexists=true/false\nlob=clob text/blob\nua=Java"));
        assertTrue(page[2].contains("upload=false") && page[3].contains("X-PCML=[yes]") && page[3].contains("pcml=c1"));
        // The row with ID 100 is inserted by a thread the page starts, so it is polled up to 50
        // times, 100 ms apart.
        String thread = "$sql.exists(\"select 1 from PCML_T where ID = 100\")";
        for (int i = 0; i < 50 && !pcml(thread, false).equals("true"); i++) {
            Thread.sleep(100); // palio:executeThread
        }
        assertEquals("true", pcml(thread, false));
        assertTrue(request(link(page[2], "page4"), null, null)[2].startsWith("page=4"));
        assertTrue(request(link(page[2], "url"), null, null)[2].startsWith("page=4"));
        assertTrue(request(link(page[2], "login"), "application/x-www-form-urlencoded", "_Login=admin&_Password=admin")[2].startsWith("page=2"));
        assertTrue(request(link(page[2], "logout"), null, null)[2].startsWith("page=3"));
        assertEquals("hello", request(link(page[2], "media"), null, null)[2]);
        for (String name : new String[]{"js", "resource", "buf"}) {
            assertEquals(name, "404", request(link(page[2], name), null, null)[0]); // checksum accepted, nothing to send
        }
    }

    /** The PCML rules: overloads, blocks, $return, $try, errors written, compress, transactions, positions, redirects. */
    @Test
    public void pcmlRules() throws Exception {
        // Segments joined by "|": toString(null) prints nothing, a list prints "1,2", yes prints
        // Y, and both read forms print rows 1 and 2.
        assertEquals("5||1,2|Y|12|12", pcml("$palio:toString(5)|$toString(null)|$toString([1, 2])|$toString(yes)"
                + "|$for(\"r\", $sql.read(\"select ID from P_MIME_TYPES where ID < 3 order by ID\"), {$r})"
                + "|$for(\"r\", $sql.read(\"select ID from P_MIME_TYPES where ID < ? order by ID\", [3]), {$r})", false));
        // Errors are written into the output where the failing call stood, and the text after it,
        // here "b" and "c", is still printed.
        String errors = pcml("a$sql.read(\"x\", null)b$toLong(yes)c", false);
        assertTrue(errors, errors.startsWith("a<div") && errors.contains("Ambiguous call of sql:read(String, null) at line 1, column 2")
                && errors.contains("No function palio:toLong(Boolean)") && errors.endsWith("c"));
        // $$ prints a literal $, an error inside $try switches to its second block, and $return(7)
        // ends the output, so "b" is dropped.
        assertEquals("<{$}>bb|xcaught|a7", pcml("$if(no, {x}, {<{$$}>})$if(yes, {$for(2, {b})})|$try({x$toLong(yes)y}, {caught})|a$return(7)b", false));
        // Compressed, whitespace runs collapse to single spaces and the ends are trimmed;
        // uncompressed, only the "$// c" comment text drops out and its newline stays.
        assertEquals(" a b 1", pcml("  a \n\t b  $// c\n$toString(1)\n  ", true));
        assertEquals("  a \n\t b  \n1\n  ", pcml("  a \n\t b  $// c\n$toString(1)\n  ", false));
        // Row 200 is committed, while the failing write rolls back row 201 and prints "failed";
        // $return(9) inside a transaction still prints 9.
        assertEquals("failed|true|false9", pcml("""
                $sql.transaction({$sql.write("insert into PCML_T (ID, NAME) values (200, 'tx')")})\
                $try({$sql.transaction({$sql.write("insert into PCML_T (ID, NAME) values (201, 'rb')")$sql.write("insert into NO_TABLE values (1)")})}, {failed})\
                |$sql.exists("select 1 from PCML_T where ID = 200")|$sql.exists("select 1 from PCML_T where ID = 201")$sql.transaction({$return(9)})""", false));
        assertTrue(pcml("ok\n  $f(1,", false).contains("PCML syntax error at line 2, column 8: expected a value"));
        assertTrue(pcml("$nope()", false).contains("Unknown function palio:nope of 0 arguments at line 1, column 1"));
        // 100001 iterations exceeds the loop limit and gives an error text instead of running.
        assertTrue(pcml("$for(100001, {})", false).contains("Too many loop iterations"));
        assertTrue(pcml("$page.redirectHeader($page.pageURL(4))", false).startsWith("page=4"));
        assertTrue(pcml("$page.pageURL(\"https\", 4)", false).startsWith("https://127.0.0.1:"));
        assertEquals("0.25", pcml("$toString(1 / 4.00)", false));
        String[] day = pcml("$toString($toDate($toDate(\"2003-04-24 22:30 +0000\", \"yyyy-MM-dd HH:mm Z\"), 3), \"yyyy-MM-dd HH:mm Z\")|"
                + "$toString($toDate(\"2003-04-25 00:00 +0500\", \"yyyy-MM-dd HH:mm Z\"), \"yyyy-MM-dd HH:mm Z\")", false).split("\\|");
        // Adding 3 to a 22:30 UTC date is compared with midnight at +0500 on the next day, both
        // printed in the same pattern.
        assertEquals(day[1], day[0]);
        assertTrue(pcml("$page.redirect($page.url(\"PLAIN\"), \"t\")", false).contains("content=\"0; url=/palio/html.run?_Instance=sample&_PageID=4&"));
        // Page 11 also reads its source from a multipart field, where isUploadRequest is true.
        assertEquals("true", request(host + "/palio/html.run?_Instance=sample&_PageID=11", "multipart/form-data; boundary=xx",
                "--xx\r\nContent-Disposition: form-data; name=\"src\"\r\n\r\n$page.isUploadRequest()\r\n--xx--\r\n")[2]);
        String[] binary = request(host + "/palio/html.run?_Instance=sample&_PageID=12", null, null);
        assertEquals("application/octet-stream bin", binary[1] + ' ' + binary[2]);
    }

    /** The sql module on PostgreSQL: write, read, sequence, function, transactions, and the one retry after a broken connection. */
    @Test
    public void pcmlOnPostgreSQL() throws Exception {
        // Expected "1a2b4retried": the sequence gives 1, row 3 is rolled back, and the first pass
        // of the fourth transaction ends its own backend; the block is then run again, the
        // "killed" parameter skips the kill, and row 4 is written. abs(-4) returns 4 and only row
        // 2 exists.
        assertEquals("1a2b4retried|4|true|false", pcml("""
                $sql.write("pg", "insert into T (ID, NAME) values (?, ?)", [$sql.getSequence("pg", "S"), "a"])\
                $sql.transaction("pg", {$sql.write("pg", "insert into T (ID, NAME) values (2, 'b')")})\
                $try({$sql.transaction("pg", {$sql.write("pg", "insert into T values (3, 'c')")$sql.write("pg", "insert into NO_TABLE values (1)")})}, {})\
                $sql.transaction("pg", {$if($isNull($getParam("killed")), {$setParam("killed", yes)\
                $sql.read("pg", "select pg_terminate_backend(pg_backend_pid())")})$sql.write("pg", "insert into T values (4, 'retried')")})\
                $sql.read("pg", "r", "select ID, NAME from T order by ID", {$r$r[1]})\
                |$sql.executeFunction("pg", "abs(?)", [-4], "Long")|$sql.exists("pg", "select 1 from T where ID = ?", [2])\
                |$sql.exists("pg", "select 1 from T where ID = 3")""", false));
    }

    /** What PCML source prints when page 11 runs it (palio:execute, compressed when asked), its value after it. */
    private static String pcml(String source, boolean compress) throws Exception {
        // The source is form-encoded in UTF-8; compress=Y is sent only when compress is true.
        return request(host + "/palio/html.run?_Instance=sample&_PageID=11", "application/x-www-form-urlencoded",
                "src=" + URLEncoder.encode(source, StandardCharsets.UTF_8) + (compress ? "&compress=Y" : ""))[2];
    }

    /** The absolute URL written on the line "name=..." of a test page. */
    private static String link(String page, String name) {
        // With (?m), ^ and $ match at each line, so group 1 is the rest of the "name=" line, a
        // path appended to host.
        Matcher matcher = Pattern.compile("(?m)^" + name + "=(.*)$").matcher(page);
        assertTrue(page, matcher.find());
        return host + matcher.group(1);
    }

    /** {status, content type, body, headers} of a GET, or of a POST when there is a body. */
    static String[] request(String url, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            // setDoOutput turns the request into a POST; without a body it stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For status 400 and above, HttpURLConnection's getInputStream throws, so the error stream
        // is read; it may be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[]{String.valueOf(status), connection.getContentType(),
                in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), String.valueOf(connection.getHeaderFields())};
    }
}
