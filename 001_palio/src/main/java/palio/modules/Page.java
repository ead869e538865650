package palio.modules;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.pelements.PSession;

/**
 * Funkcje umożliwiające generowanie adresu aplikacji, stron
 * i zasobów internetowych. Przekierowywanie, dopisywanie zawartości stron
 * HTML do bufora wyjściowego, kontrola takich flag jak flush i uploadRequest.
 */
public final class Page extends Module implements Constants {

    private static final String VERSION = "1.1.0";

    static {
        // Registration runs once, when the class is loaded.
        ModuleManager.registerModule("page", Page.class, 2);
    }

    public String getVersion() {
        return VERSION;
    }

    public Page(Instance instance) {
        super(instance);
    }

    static void _hostURL(StringBuffer buf, Current current, int secure, String host) {
        // With no host and secure == 0 the result is relative: only the query URI is written.
        // Secure -1 forces http, 1 forces https, and any other value reuses the request's
        // protocol. If a scheme is written but no host is given, the request's host is used.
        if (host != null || secure != 0) {
            switch (secure) {
                case -1:
                    buf.append("http");
                    break;
                case 1:
                    buf.append("https");
                    break;
                default:
                    buf.append(current.getQueryProtocol());
                    break;
            }
            buf.append("://");
            if (host != null) buf.append(host);
            else buf.append(current.getQueryHost());
        }
        // A null query URI adds nothing, so a relative URL can come out empty.
        buf.append(current.getQueryURI() == null ? "" : current.getQueryURI());
    }

    static String _jsURL(Object fileName) {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        StringBuffer buf = new StringBuffer(640);
        if ("html".equals(current.getClientType())) {

            _hostURL(buf, current, instance.mediaSecure(), instance.mediaHost());
            // The URL built so far must have at least three characters. If the host part is
            // relative and the query URI is empty, delete(-3, 0) throws
            // StringIndexOutOfBoundsException.
            int offset = buf.length();
            buf.delete(offset - 3, offset); // remove 'run'
            buf.append("script?");
            // Three characters were removed and "script?" (7 characters) appended, so the '?' now
            // ends at the old length + 4. Offset marks the first query character.
            offset += 4; // za '?'

            buf.append("_Instance").append('=').append(instance.getName());
            buf.append('&').append("_fileName").append('=').append(fileName);

            PSession session = current.getSession();
            if (session != null) {
                buf
                    .append('&').append("_SessionID").append('=').append(session.getID())
                    .append('&').append("_SessionKey").append('=').append(session.getKey())
                ;
            }

            // Every parameter is appended before this call, and the call gets the position just
            // past the '?'. Parameters added afterwards would not be part of the range handed to
            // it.
            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        return null;
    }

    private static String _resourceURL(String fileName, String mimeType) {
        Current current = Instance.getCurrent();
        if (current == null) return null;
        Instance instance = current.getInstance();
        if (instance == null) return null;
        StringBuffer buf = new StringBuffer(640);
        if ("html".equals(current.getClientType())) {

            _hostURL(buf, current, instance.mediaSecure(), instance.mediaHost());
            int offset = buf.length();
            buf.delete(offset - 3, offset); // remove 'run'
            buf.append("resource?");
            // Net shift is -3 + 9 for "resource?", so offset moves by 6 and points just past the
            // '?'.
            offset += 6; // za '?'

            buf.append("_Instance").append('=').append(instance.getName());
            buf.append('&').append("_fileName").append('=').append(fileName);
            if (mimeType != null) buf.append('&').append("_mimeType").append('=').append(mimeType);

            PSession session = current.getSession();
            if (session != null) {
                buf
                    .append('&').append("_SessionID").append('=').append(session.getID())
                    .append('&').append("_SessionKey").append('=').append(session.getKey())
                ;
            }

            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        return null;
    }

    static String _pageURL(Object ID, Object rowID, String action, Object loginPageID, String additionalParams, String protocol) {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        StringBuffer buf = new StringBuffer(640);
        if ("html".equals(current.getClientType())) {
            // A null protocol falls back to the instance's runSecure setting. "https" in any
            // letter case maps to 1, and any other non-null string maps to -1, which means plain
            // http.
            _hostURL(buf, current, protocol == null ? instance.runSecure() : "https".equalsIgnoreCase(protocol) ? 1 : -1, instance.runHost());
            // This URL targets the run URI itself, so nothing is stripped. The '?' goes straight
            // after it, and offset is taken just past it.
            buf.append('?');
            int offset = buf.length();

            buf.append("_Instance").append('=').append(instance.getName());
            buf.append('&').append("_PageID").append('=').append(ID);
            if (action != null) buf.append('&').append("_Action").append('=').append(action);

            PSession session = current.getSession();
            if (session != null) {
                buf
                    .append('&').append("_SessionID").append('=').append(session.getID())
                    .append('&').append("_SessionKey").append('=').append(session.getKey())
                ;
            }

            if (loginPageID != null)
                buf.append('&').append("_LoginID").append('=').append(loginPageID);

            if (rowID != null)
                buf.append('&').append("_RowID").append('=').append(rowID);
            // The extra parameters are appended verbatim after the fixed ones and before the
            // checksum. They must carry their own leading '&'.
            if (additionalParams != null) buf.append(additionalParams);

            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        return null;
    }

    static String _mediaURL(String connector, String option, Object ID) {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        StringBuffer buf = new StringBuffer(640);
        if ("html".equals(current.getClientType())) {
            _hostURL(buf, current, instance.mediaSecure(), instance.mediaHost());
            int offset = buf.length();
            buf.delete(offset - 3, offset); // remove 'run'
            buf.append("media?");
            // Net shift is -3 + 6 for "media?", so offset moves by 3 and lands just past the '?'.
            offset += 3; // za '?'

            buf
                .append("_Instance").append('=').append(instance.getName())
                .append('&').append("_Option").append('=').append(option)
            ;
            if (connector != null)
                buf.append('&').append("_Connector").append('=').append(connector);

            buf.append('&').append("_ID").append('=').append(ID);

            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        return null;
    }

    public static String bufURL(String rowID, boolean forceAbsoluteURL) {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        StringBuffer buf = new StringBuffer(640);
        if ("html".equals(current.getClientType())) {
            String host = instance.runHost();
            // Forcing the request host makes host non-null, so _hostURL always writes the scheme
            // and host. Without it, a null runHost with runSecure 0 gives a relative URL.
            if (forceAbsoluteURL) host = current.getQueryHost();
            // This uses the run host and run security, not the media settings used by the other
            // servlet URLs.
            _hostURL(buf, current, instance.runSecure(), host);
            int offset = buf.length();
            buf.delete(offset - 3, offset); // remove 'run'
            buf.append("imgbuff?");
            // Net shift is -3 + 8 for "imgbuff?", so offset moves by 5 and lands just past the
            // '?'. Changing the servlet word means changing this constant too.
            offset += 5; // za '?'
            buf
                .append("_Instance").append('=').append(instance.getName())
                .append('&').append("_RowID").append('=').append(rowID)
            ;

            PSession session = current.getSession();
            if (session != null) {
                buf
                    .append('&').append("_SessionID").append('=').append(session.getID())
                    .append('&').append("_SessionKey").append('=').append(session.getKey())
                ;
            }

            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        return null;
    }

    /**
     * Generuje adres dostępu do zawartości pliku umieszczonego w tabeli bazy danych.<br/>
     * Parametr connector pozwala na podanie nazwy modułu połączeniowego do bazy danych.<br/>
     * 
     * Parametry colFileName, colMimeType, colLastUpdated i colSize określają nazwy kolumn w tabeli,
     * z których pobierane są odpowiednie dane. W przypadku gdy dane nie są potrzebne, parametry mogą zostać zainicjowane wartością null.
     * 
     * @param connector nazwa modułu połączeniowego do bazy danych
     * @param tableName nazwa tabeli zawierającej media
     * @param colID nazwa kolumny identyfikatora 
     * @param colFileName nazwa kolumny zawierającej nazwy plików
     * @param colMimeType nazwa kolumny zawierającej identyfikatory mime
     * @param colLastUpdated nazwa kolumny zawierającej daty ostatniej modyfikacji
     * @param colSize nazwa kolumny zawierającej rozmiary zawartości
     * @param colContent nazwa kolumny zawierającej zawartość
     * @param ID identyfikator mediów
     *
     * @return adres URL dostępu to zawartości pliku
     */
    public static String mediaURL(
        String connector, String tableName, String colID, String colFileName, 
        String colMimeType, String colLastUpdated, String colSize, String colContent,
        Object  ID
    ) {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();

        StringBuffer buf = new StringBuffer(512);
        if ("html".equals(current.getClientType())) {
            // Unlike _mediaURL, this always builds an absolute URL from the request's protocol and
            // host. The instance's mediaSecure and mediaHost settings are ignored.
            buf
                .append(current.getQueryProtocol()).append("://")
                .append(current.getQueryHost())
                .append(current.getQueryURI())
            ;
            int offset = buf.length();
            buf.delete(offset - 3, offset); // remove 'run'
            buf.append("media?");
            // Same arithmetic as in _mediaURL: "media?" adds 6 after 3 were removed, net +3.
            offset += 3; // za '?'

            buf
                .append("_Instance").append('=').append(instance.getName())
                .append('&').append("_Option").append('=').append("Other")
            ;
            
            if (connector != null)
                buf.append('&').append("_Connector").append('=').append(connector);

            buf
                .append('&').append("_tableName").append('=').append(tableName)
                .append('&').append("_colID").append('=').append(colID);
            if (colFileName != null) {
                buf.append('&').append("_colFileName").append('=').append(colFileName);
            }
            if (colMimeType != null) {
                buf.append('&').append("_colMimeType").append('=').append(colMimeType);
            }
            if (colLastUpdated != null) {
                buf.append('&').append("_colLastUpdated").append('=').append(colLastUpdated);
            }
            if (colSize != null) {
                buf.append('&').append("_colSize").append('=').append(colSize);
            }
            buf
                .append('&').append("_colContent").append('=').append(colContent)
                .append('&').append("_ID").append('=').append(ID)
            ;

            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        
        return null;
    }

    /**
     * <p>Generuje adres dostępu do zawartości miniatury obrazka umieszczonego w tabeli bazy danych.</p>
     * <p>Parametr connector pozwala na podanie nazwy modułu połączeniowego do bazy danych.</p>
     * <p>Parametry colFileName, colMimeType, colLastUpdated i colSize określają nazwy kolumn w tabeli,
     * z których pobierane są odpowiednie dane. W przypadku gdy dane nie są potrzebne, parametry mogą zostać zainicjowane wartością null.</p>
     * <p>Parametry width i height są wymagane. Gdy quality jest null, przyjmowane jest 100;
     * gdy interpolationType jest null, przyjmowane jest 2.</p>
     * 
     * @param connector nazwa modułu połączeniowego do bazy danych
     * @param tableName nazwa tabeli zawierającej obrazek
     * @param colID nazwa kolumny identyfikatora 
     * @param colFileName nazwa kolumny zawierającej nazwy plików
     * @param colMimeType nazwa kolumny zawierającej identyfikatory mime
     * @param colLastUpdated nazwa kolumny zawierającej daty ostatniej modyfikacji
     * @param colSize nazwa kolumny zawierającej rozmiary zawartości
     * @param colContent nazwa kolumny zawierającej zawartość
     * @param ID identyfikator obrazka
     * @param width szerokość miniatury
     * @param height wysokość miniatury
     * @param quality jakość miniatury
     * @param interpolationType sposób interpolacji
     *
     * @return adres URL dostępu to zawartości miniatury obrazka
     */
    public static String mediaURL(
        String connector, String tableName, String colID, String colFileName,
        String colMimeType, String colLastUpdated, String colSize, String colContent,
        Object  ID, Long width, Long height, Long quality, Long interpolationType
    ) {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
   
        StringBuffer buf = new StringBuffer(512);
        if ("html".equals(current.getClientType())) {
            buf
                .append(current.getQueryProtocol()).append("://")
                .append(current.getQueryHost())
                .append(current.getQueryURI())
            ;
            int offset = buf.length();
            buf.delete(offset - 3, offset); // remove 'run'
            buf.append("media?");
            // Same arithmetic as in _mediaURL: "media?" adds 6 after 3 were removed, net +3.
            offset += 3; // za '?'

            buf
                .append("_Instance").append('=').append(instance.getName())
                .append('&').append("_Option").append('=').append("Thumbnail")
            ;
            
            if (connector != null)
                buf.append('&').append("_Connector").append('=').append(connector);

            buf
                .append('&').append("_tableName").append('=').append(tableName)
                .append('&').append("_colID").append('=').append(colID);
            if (colFileName != null) {
                buf.append('&').append("_colFileName").append('=').append(colFileName);
            }
            if (colMimeType != null) {
                buf.append('&').append("_colMimeType").append('=').append(colMimeType);
            }
            if (colLastUpdated != null) {
                buf.append('&').append("_colLastUpdated").append('=').append(colLastUpdated);
            }
            if (colSize != null) {
                buf.append('&').append("_colSize").append('=').append(colSize);
            }
            buf
                .append('&').append("_colContent").append('=').append(colContent)
                .append('&').append("_ID").append('=').append(ID)
            ;

            // Width and height are checked only on the html branch, after the URL is partly built.
            // For other client types the method returns null without validating them.
            if (width == null) throw new IllegalArgumentException("width");
            buf.append('&').append("_width").append('=').append(width); 
            if (height == null) throw new IllegalArgumentException("height");
            buf.append('&').append("_height").append('=').append(height); 

            // A null quality becomes 100 and a null interpolation type becomes 2. Non-null values
            // are narrowed with intValue().
            buf.append('&').append("_quality").append('=').append(quality == null ? 100 : quality.intValue());

            buf.append('&').append("_interpolationType").append('=').append(interpolationType == null ? 2 : interpolationType.intValue());
            
            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }

        return null;
    }

    /**
     * <p>Generuje adres dostępu do zawartości miniatury obrazka umieszczonego w bazie danych tabela p_media.</p>
     * <p>
     * <blockquote><tt>
     * colID ustawiane jest na "id"<br/>
     * colFileName ustawiane jest na "file_name"<br/>
     * colMimeType ustawiane jest na brak<br/>
     * colLastUpdated ustawiane jest na "last_updated"<br/>
     * colSize ustawiane jest na "doc_size"<br/>
     * colContent ustawiane jest na "content"<br/>
     * connector ustawiane jest na brak<br/>
     * tableName ustawiane jest na "p_media"<br/>
     * </tt></blockquote>
     * </p>
     * 
     * @param ID identyfikator obrazka
     *
     * @return adres URL dostępu to zawartości miniatury obrazka
     */
    public static String mediaURL(Object  ID, Long width, Long height, Long quality, Long interpolationType) {
        // These are fixed column names for the p_media table. No connector and no mime-type column
        // are sent, so those parameters are omitted from the URL.
        return mediaURL(
            null, 
            "p_media",
            "id",
            "file_name",
            null,
            "last_updated",
            "doc_size",
            "content",
            ID,
            width, height, quality, interpolationType
        );
    }

    /**
     * Generuje adres dostępu do zawartości pliku (opcja "Palio").
     * @param ID identyfikator mediów
     *
     * @return adres URL dostępu to zawartości pliku
     */
    public static String mediaURL(Object ID) {
        // The "Palio" option sends only the ID and no table or column names.
        return _mediaURL(null, "Palio", ID);
    }

    public static String jsURL(Object fileName) {
        return _jsURL(fileName);
    }

    public static String resourceURL(String fileName) {
        return _resourceURL(fileName, null);
    }

    public static String resourceURL(String fileName, String mimeType) {
        return _resourceURL(fileName, mimeType);
    }

    public static String jPalioLogo() {
        return _resourceURL("smedia/logo127x22.gif", "image/gif");
    }

    public static String jPalioLogo(Long version) {
        int v;
        // A null version means 1. Values other than 1-3 return null. intValue() truncates, so
        // 4294967297L (2^32 + 1) selects version 1.
        if (version != null) v = version.intValue();
        else v = 1;
        switch(v) {
            case 1: return _resourceURL("smedia/logo127x22.gif", "image/gif");
            case 2: return _resourceURL("smedia/logo63x22.gif", "image/gif");
            case 3: return _resourceURL("smedia/logo16x16.gif", "image/gif");
            default: return null;
        }
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @param rowID numer wiersza
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String pageURL(String protocol, Object ID, Object rowID, String additionalParams) {
        // Whatever Palio.getParam returns for _LoginID is copied into the new URL. A null result
        // omits the parameter.
        return _pageURL(ID, rowID, null, Palio.getParam("_LoginID"), additionalParams, protocol);
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String pageURL(String protocol, Object ID, String additionalParams) {
        return _pageURL(ID, null, null, Palio.getParam("_LoginID"), additionalParams, protocol);
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @param rowID numer wiersza
     * @return adres URL strony
     */
    public static String pageURL(String protocol, Object ID, Object rowID) {
        return _pageURL(ID, rowID, null, Palio.getParam("_LoginID"), null, protocol);
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @return adres URL strony
     */
    public static String pageURL(String protocol, Object ID) {
        return _pageURL(ID, null, null, Palio.getParam("_LoginID"), null, protocol);
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @param rowID numer wiersza
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String pageURL(Object ID, Object rowID, String additionalParams) {
        return _pageURL(ID, rowID, null, Palio.getParam("_LoginID"), additionalParams, null);
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String pageURL(Object ID, String additionalParams) {
        return _pageURL(ID, null, null, Palio.getParam("_LoginID"), additionalParams, null);
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @param rowID numer wiersza
     * @return adres URL strony
     */
    public static String pageURL(Object ID, Object rowID) {
        return _pageURL(ID, rowID, null, Palio.getParam("_LoginID"), null, null);
    }

    /**
     * Wywołanie aktualnej strony.<br>
     * @return adres URL aktualnej strony
     */
    public static String pageURL() {
        // The target is the page being rendered now.
        return _pageURL(
            Instance.getCurrent().getPageID(),
            null,
            null,
            Palio.getParam("_LoginID"),
            null,
            null
        );
    }

    /**
     * Wywołanie strony.<br>
     * @param ID identyfikator strony
     * @return adres URL strony
     */
    public static String pageURL(Object ID) {
        return _pageURL(ID, null, null, Palio.getParam("_LoginID"), null, null);
    }

    public static void redirectObject(String URL, String title, PalioCode code) throws palio.PalioException {
        PrintWriter out = Instance.getCurrent().getWriter();
        out.print("<html><head>");
        if (title != null) {
            out.print("<title>");
            out.print(title);
            out.print("</title>");
        }
        // A refresh delay of 0 makes the browser follow the URL as soon as the head is parsed. URL
        // and title are printed as given.
        out.print("<meta http-equiv=\"refresh\" content=\"0; url=");
        out.print(URL);
        out.print("\"/></head>");
        if (code != null) {
            out.print("<body>");
            // The code runs between the body tags, so anything it writes to the output ends up
            // inside the body.
            PalioCompiler.execute(code.code);
            out.print("</body>");
        }
        out.print("</html>");
    }

    /**
     * Przejscie do danej strony, ewentualnie tytuł jej zakładki.
     * @param URL adres URL przejścia
     * @param title tytuł, jeśli null brak tytułu.
     */
    public static void redirectObject(String URL, String title) throws palio.PalioException {
        redirectObject(URL, title, null);
    }

    /**
     * Przejscie do danej strony.
     * @param URL adres URL przejścia
     */
    public static void redirectObject(String URL) throws palio.PalioException {
        redirectObject(URL, null, null);
    }

    /**
     * Przejscie do danej strony, ewentualnie tytuł jej zakładki.
     * @param URL adres URL przejścia
     * @param title tytuł, jeśli null brak tytułu.
     * @param code kod wykonywany wewnątrz sekcji body
     */
    public static void redirect(String URL, String title, PalioCode code) throws palio.PalioException {
        redirectObject(URL, title, code);
    }

    /**
     * Przejscie do danej strony, ewentualnie tytuł jej zakładki.
     * @param URL adres URL przejścia
     * @param title tytuł, jeśli null brak tytułu.
     */
    public static void redirect(String URL, String title) throws palio.PalioException {
        redirectObject(URL, title, null);
    }

    /**
     * Przejscie do danej strony.
     * @param URL adres URL przejścia
     */
    public static void redirect(String URL) throws palio.PalioException {
        redirectObject(URL, null, null);
    }

    /**
     * Spowoduje wypchnięcie zawartości bufora wyjściowego do przeglądarki.
     */
    public static void flush() throws java.io.IOException {
        Current current = Instance.getCurrent();
        PrintWriter writer = current.getWriter();
        // The writer takes precedence. The output stream is flushed only when there is no writer,
        // and nothing happens when both are null.
        if (writer != null) writer.flush();
        else {
            OutputStream ostream = current.getOutputStream();
            if (ostream != null) ostream.flush();
        }
    }

    public static String getHeader(String name) {
        return Instance.getCurrent().getRequest().getHeader(name);
    }

    public static Enumeration getHeaders(String name) {
        return Instance.getCurrent().getRequest().getHeaders(name);
    }

    public static void setHeader(String name, String value) {
        Instance.getCurrent().getResponse().setHeader(name, value);
    }

    public static void setDateHeader(String name, Date value) {
        // A null date throws NullPointerException. The header gets the epoch milliseconds from
        // getTime().
        Instance.getCurrent().getResponse().setDateHeader(name, value.getTime());
    }

    public static void setLongHeader(String name, java.lang.Long value) {
        // intValue() keeps only the low 32 bits, so values outside the int range are sent
        // truncated. A null value throws NullPointerException.
        Instance.getCurrent().getResponse().setIntHeader(name, value.intValue());
    }

    public static void addHeader(String name, String value) {
        Instance.getCurrent().getResponse().addHeader(name, value);
    }

    public static void addDateHeader(String name, Date value) {
        Instance.getCurrent().getResponse().addDateHeader(name, value.getTime());
    }

    public static void addLongHeader(String name, java.lang.Long value) {
        // Same 32-bit truncation and null behaviour as setLongHeader.
        Instance.getCurrent().getResponse().addIntHeader(name, value.intValue());
    }

    /**
     * Wywołanie strony z akcją logowania; jako strona logowania przekazywana jest aktualna strona.<br>
     * @param pageID identyfikator lub kod strony
     * @param rowID numer wiersza
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String login(Object pageID, Object rowID, String additionalParams) throws PalioException {
        // The current page is sent as _LoginID along with the "Login" action.
        return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), additionalParams, null);
    }

    /**
     * Wywołanie strony z akcją logowania; jako strona logowania przekazywana jest aktualna strona.<br>
     * @param pageID identyfikator lub kod strony
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String login(Object pageID, String additionalParams) throws PalioException {
        return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), additionalParams, null);
    }

    /**
     * Wywołanie strony z akcją logowania; jako strona logowania przekazywana jest aktualna strona.<br>
     * @param pageID identyfikator lub kod strony
     * @param rowID numer wiersza
     * @return adres URL strony
     */
    public static String login(Object pageID, Object rowID) throws PalioException {
        return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), null, null);
    }

    /**
     * Wywołanie strony z akcją logowania; jako strona logowania przekazywana jest aktualna strona.<br>
     * @param pageID identyfikator lub kod strony
     * @return adres URL strony
     */
    public static String login(Object pageID) throws PalioException {
        return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), null, null);
    }

    // ID może być liczbą, napisem z liczbą albo kodem strony
    private static String _login(Object ID, Object rowID, String action, Object loginPageID, String additionalParams, String protocol) throws PalioException {
        // Numbers skip both the parse and the code lookup and are used directly as the page ID.
        if (ID instanceof Number) return _pageURL(
            ID,
            rowID,
            action,
            loginPageID,
            additionalParams,
            protocol
        );

        try {
            // The parse only checks that ID is numeric. The original object, not the parsed long,
            // is passed on, so "42" goes into the URL as written.
            Long.parseLong(ID.toString());
            return _pageURL(
                ID,
                rowID,
                action,
                loginPageID,
                additionalParams,
                protocol
            );
        } catch (NumberFormatException e) {
            // Anything that does not parse as a long is treated as a page code and resolved
            // through the element cache. This includes "9223372036854775808", which is one past
            // Long.MAX_VALUE. A null ID fails earlier, at toString().
            return _pageURL(
                Instance.getCurrent().getInstance().getElementByCodeCache().getPage(ID.toString()),
                rowID,
                action,
                loginPageID,
                additionalParams,
                protocol
            );
        }
    }

    /**
     * Wywołanie strony z akcją wylogowania.<br>
     * @param pageID identyfikator lub kod strony
     * @param rowID numer wiersza
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String logout(Object pageID, Object rowID, String additionalParams) throws PalioException {
        // Logout URLs never carry a _LoginID.
        return _login(pageID, rowID, "Logout", null, additionalParams, null);
    }

    /**
     * Wywołanie strony z akcją wylogowania.<br>
     * @param pageID identyfikator lub kod strony
     * @param additionalParams parametry dodatkowe, dowolny napis w postaci: '&imie=Tomek&wiek=17
     * @return adres URL strony
     */
    public static String logout(Object pageID, String additionalParams) throws PalioException {
        return _login(pageID, null, "Logout", null, additionalParams, null);
    }

    /**
     * Wywołanie strony z akcją wylogowania.<br>
     * @param pageID identyfikator lub kod strony
     * @param rowID numer wiersza
     * @return adres URL strony
     */
    public static String logout(Object pageID, Object rowID) throws PalioException {
        return _login(pageID, rowID, "Logout", null, null, null);
    }

    /**
     * Wywołanie strony z akcją wylogowania.<br>
     * @param pageID identyfikator lub kod strony
     * @return adres URL strony
     */
    public static String logout(Object pageID) throws PalioException {
        return _login(pageID, null, "Logout", null, null, null);
    }

    public static String logout() {
        Object[] param = Instance.getCurrent().getParam("_LoginID");
        // Only the first _LoginID value is used, and it is parsed as a Long. A non-numeric value
        // throws NumberFormatException. A missing parameter gives a null page ID, which is written
        // into the URL as "null".
        return _pageURL(param != null ? Long.valueOf((String)param[0]) : null, null, "Logout", null, null, null);
    }

    /**
     * Zapisuje podane bajty do strumienia wyjściowego.
     * @param data dane do zapisu
     */
    public static void writeBinary(byte[] data) throws java.io.IOException {
        if (data == null) return;
        // A null array is silently ignored.
        Instance.getCurrent().getOutputStream().write(data);
    }

    /**
     * Kopiuje podany strumień do strumienia wyjściowego.
     * @param data dane do zapisu
     */
    public static void writeBinary(java.io.InputStream data) throws java.io.IOException {
        if (data == null) return;
        OutputStream out = Instance.getCurrent().getOutputStream();
        int result;
        byte[] buf = new byte[10240];
        // The stream is copied in 10240-byte chunks until read() returns -1. This method neither
        // closes the input nor flushes the output.
        while((result=data.read(buf)) != -1)
            out.write(buf, 0, result);
    }

    public static Boolean isUploadRequest() {
        // This is true only for multipart request content.
        return ServletFileUpload.isMultipartContent(Instance.getCurrent().getRequest());
    }

    public static String urlContent(String url) throws PalioException {
         return urlContent(url, null, null, null);
    }

    public static String urlContent(String url, String charset) throws PalioException {
         return urlContent(url, null, null, charset);
    }

    public static String urlContent(String url, String user, String password, String charset) throws PalioException {
        StringBuffer content = new StringBuffer();
        BufferedReader in = null;
        try {
            URL _url = new URL(url);
            URLConnection urlConnection = _url.openConnection();
            if (user != null && !"".equals(user)) {
                String authorizationString = user + ":" + password;
                // getBytes() uses the platform default charset, so non-ASCII credentials encode
                // differently between platforms. No Authorization header is sent when the user is
                // null or empty.
                String encoding = java.util.Base64.getEncoder().encodeToString(authorizationString.getBytes());
                urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
            }
            in = new BufferedReader(new java.io.InputStreamReader(urlConnection.getInputStream(), charset == null ? "ISO-8859-2" : charset));
            String line;
            while((line=in.readLine()) != null) content.append(line);
        } catch (java.io.IOException ex) {
            // Every I/O failure, including a malformed URL, surfaces as PalioException.
            throw new PalioException(ex);
        } finally {
            // A failure on close is ignored, so it cannot replace the content already read or an
            // exception already thrown.
            try {
                if (in != null) in.close();
            } catch(java.io.IOException ex) {
                // ignore
            }
        }

        return content.toString();
    }

    public static String urlContent(String url, String user, String password) throws PalioException {
        return urlContent(url, user, password, null);
    }

    /**
     * Zwraca informację czy strona jest chroniona.
     *
     */
    public Boolean isProtected(Long pageId) throws PalioException {
        Object[] row = instance.getDataConnector().readLine("select is_protected from p_pages where id = ?", new Object[] { pageId });
        // Only the exact string "Y" means protected. Any other value, including null, gives FALSE.
        return "Y".equals(row[0])?Boolean.TRUE:Boolean.FALSE;
    }

    /**
     * Wysyła do klienta nagłówek przekierowania na URL.
     * @param URL adres URL, na który ma być przekierowany klient
     */
    public static void redirectHeader(String URL) throws java.io.IOException {
        Instance.getCurrent().getResponse().sendRedirect(URL);
    }

    public static void addCookie(String name, String value) {
        Instance.getCurrent().getResponse().addCookie(new javax.servlet.http.Cookie(name, value));
    }

    public static HashMap getCookies() {
        Cookie[] _cookies = Instance.getCurrent().getRequest().getCookies();
        // The method returns null, not an empty map, when the request has no cookies. Callers such
        // as getCookie must check for it.
        if (_cookies == null || _cookies.length == 0) return null;
        // The map is pre-sized to the cookie count.
        HashMap cookies = new HashMap(_cookies.length);
        for(int i=0; i < _cookies.length; i++)
            cookies.put(_cookies[i].getName(), _cookies[i].getValue());
        return cookies;
    }

    public static String getCookie(String name) {
        HashMap cookies = getCookies();
        // Returns null both when the cookie is absent and when there are no cookies at all.
        if (cookies != null) return (String)cookies.get(name);
        return null;
    }

    static String _url(String code, Object rowID, String action, Object loginPageID, String additionalParams) throws PalioException {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        StringBuffer buf = new StringBuffer(640);
        // Scheduler clients also get a URL here, unlike _pageURL, which serves html clients only.
        if ("html".equals(current.getClientType()) || "scheduler".equals(current.getClientType())) {
            _hostURL(buf, current, instance.runSecure(), instance.runHost());
            buf.append('?');
            int offset = buf.length();

            buf.append("_Instance").append('=').append(instance.getName());
            // The page code is resolved to its ID through the element cache at build time.
            buf.append('&').append("_PageID").append('=').append(instance.getElementByCodeCache().getPage(code));
            if (action != null) buf.append('&').append("_Action").append('=').append(action);

            PSession session = current.getSession();
            if (session != null) {
                buf
                    .append('&').append("_SessionID").append('=').append(session.getID())
                    .append('&').append("_SessionKey").append('=').append(session.getKey())
                ;
            }

            if (loginPageID != null)
                buf.append('&').append("_LoginID").append('=').append(loginPageID);

            if (rowID != null)
                buf.append('&').append("_RowID").append('=').append(rowID);
            if (additionalParams != null) buf.append(additionalParams);

            Utils.HTTPaddCheckSum(instance, buf, offset);
            return buf.toString();
        }
        return null;
    }

    /**
     * Wywołanie strony o podanym kodzie.<br/>
     * @param code kod strony
     * @param rowID identyfikator rekordu
     * @param additionalParams dodatkowe parametry
     * @return adres URL
     */
    public static String url(String code, Object rowID, String additionalParams) throws PalioException {
        return _url(
            code,
            rowID,
            null,
            Palio.getParam("_LoginID"),
            additionalParams
        );
    }

    /**
     * Wywołanie strony o podanym kodzie.<br/>
     * @param code kod strony
     * @param additionalParams dodatkowe parametry
     * @return adres URL
     */
    public static String url(String code, String additionalParams) throws PalioException {
        return _url(code, null, null, Palio.getParam("_LoginID"), additionalParams);
    }

    /**
     * Wywołanie strony o podanym kodzie.<br/>
     * @param code kod strony
     * @param rowID identyfikator rekordu
     * @return adres URL
     */
    public static String url(String code, Object rowID) throws PalioException {
        return _url(code, rowID, null, Palio.getParam("_LoginID"), null);
    }

    /**
     * Wywołanie strony o podanym kodzie.<br/>
     * @param code kod strony
     * @return adres URL
     */
    public static String url(String code) throws PalioException {
        return _url(code, null, null, Palio.getParam("_LoginID"), null);
    }

}
