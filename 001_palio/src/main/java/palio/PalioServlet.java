/*
 * Serves each request by the extension after the last dot of the servlet path: "run" runs a page,
 * and every other endpoint first needs a valid checksum over its query string before it sends
 * media, an instance buffer or a web application resource. Request parameters are copied into a
 * map of Object[] values, narrowed for non-page endpoints to the names in the query, and read back
 * through param(). Pages resolve a session from parameters or cookies, handle login and logout,
 * check protection, then run with a Current bound to the thread. Binary answers all end in
 * write(), which gives 404 when there is no content.
 */
package palio;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.connectors.SQLConnectable;
import palio.pelements.PMedia;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * The servlet of the web application: pages (html.run) and, beside them, the media, imgbuff,
 * script and resource endpoints whose URLs palio.modules.Page builds.
 */
public final class PalioServlet extends HttpServlet {

    /**
     * Indexed by _interpolationType minus one, so 1 is nearest neighbour, 2 bilinear and 3
     * bicubic; any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] INTERPOLATIONS = {RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR, RenderingHints.VALUE_INTERPOLATION_BICUBIC};

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Must come before getParameterMap below, because the servlet container decodes body
        // parameters with the encoding set before they are first read.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding(PalioConfig.getCharset());
        }
        String path = request.getServletPath();
        // "/html.run" gives "run" and "/x.media" gives "media"; a path with no dot gives the whole
        // path.
        String endpoint = path.substring(path.lastIndexOf('.') + 1);
        HashMap params = new HashMap();
        for (Iterator iter = request.getParameterMap().entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            String[] values = (String[]) entry.getValue();
            // Each value is kept as an Object[] of the same strings, and param() casts the first
            // one back to String.
            params.put(entry.getKey(), Arrays.copyOf(values, values.length, Object[].class));
        }
        if (!"run".equals(endpoint) && request.getQueryString() != null) {
            // the checksum of the other endpoints covers their query string only, so a parameter of the body is dropped
            // (a parameter of both has the query's value first)
            HashSet names = new HashSet();
            // "a=1&b&_CheckSum=x" gives the names a, b and _CheckSum; names are taken undecoded,
            // so an encoded name in the query does not match its decoded key and that parameter is
            // dropped.
            String[] pairs = request.getQueryString().split("&");
            for (int i = 0; i < pairs.length; i++) {
                names.add(pairs[i].split("=", 2)[0]);
            }
            params.keySet().retainAll(names);
        }
        // An unknown or missing instance answers 404 before the try, so clearThreadResources is
        // not reached for it.
        Instance instance = Instance.getInstance(param(params, "_Instance"));
        if (instance == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No instance " + param(params, "_Instance"));
            return;
        }
        try {
            if ("run".equals(endpoint)) {
                page(instance, request, response, params);
            } else if (!Utils.HTTPcheckCheckSum(instance, request.getQueryString())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Bad checksum");
            } else if ("media".equals(endpoint)) {
                media(instance, response, params);
            } else if ("imgbuff".equals(endpoint)) {
                // A buffer entry holds {byte[] content, String mime type}; an unknown _RowID
                // reaches write() with null content and so gets 404.
                Object[] buffer = instance.getPBuffer().get(param(params, "_RowID"));
                write(response, buffer == null ? null : (byte[]) buffer[0], (String) (buffer == null ? null : buffer[1]), null, null);
            } else {
                String fileName = param(params, "_fileName");
                // The file name is resolved from the web application root; "script" forces
                // text/javascript, otherwise _mimeType, otherwise the container's guess from the
                // file name.
                InputStream in = getServletContext().getResourceAsStream('/' + fileName);
                byte[] content = null;
                if (in != null) {
                    try (in) {
                        content = in.readAllBytes();
                    }
                }
                String mimeType = "script".equals(endpoint) ? "text/javascript" : param(params, "_mimeType");
                write(response, content, mimeType != null ? mimeType : getServletContext().getMimeType(fileName), null, null);
            }
        } catch (PalioException e) {
            Logger.error(instance, "Request " + request.getRequestURI() + '?' + request.getQueryString(), e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            }
        } finally {
            instance.clearThreadResources();
        }
    }

    /**
     * Runs a page: checksum, session (URL or cookies), login or logout, protection, then the page's
     * header and body objects writing with the page's mime type.
     */
    private void page(Instance instance, HttpServletRequest request, HttpServletResponse response, HashMap params)
            throws PalioException, IOException {
        // The page is looked up before the checksum test because noChecksum() is a property of the
        // page; a missing _PageID passes null.
        PPage page = instance.getPage(toLong(param(params, "_PageID")));
        if (!page.noChecksum() && !Utils.HTTPcheckCheckSum(instance, request.getQueryString())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Bad checksum");
            return;
        }
        String clientIP = request.getRemoteAddr();
        HashMap headers = null;
        // Headers are captured only when the instance configures request headers, with a
        // LinkedHashMap keeping the configured order.
        if (instance.getRequestHeaders() != null) {
            // the order of Instance.getHTTPHeadersQuery(), as P_SESSIONS is written
            headers = new LinkedHashMap();
            for (Iterator iter = instance.getRequestHeaders().keySet().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                headers.put(name, request.getHeader(name));
            }
        }
        PSession session = session(instance, request, params, clientIP);
        PalioException loginError = null;
        String action = param(params, "_Action");
        // Logout needs an existing session; afterwards session is null, so a new one is created at
        // the createSession call below.
        if ("Logout".equals(action) && session != null) {
            session.logout();
            session = null;
        } else if ("Login".equals(action)) {
            try {
                // The previous session is handed to login; the cookies are set only when the
                // instance keeps sessions in cookies.
                session = instance.login(param(params, "_Login"), param(params, "_Password"), clientIP, headers, session);
                if (instance.isSessionCookies()) {
                    Utils.loginCookies(response, instance.getName(), session);
                }
            } catch (PalioException e) {
                // A failed login does not abort the request: the error reaches the page through
                // setLastException, a still-alive session is kept, and _LoginID, when given,
                // replaces the page.
                loginError = e;
                if (session != null && !session.isAlive()) {
                    session = null;
                }
                if (param(params, "_LoginID") != null) {
                    page = instance.getPage(toLong(param(params, "_LoginID")));
                }
            }
        }
        // Checked after login so that a login in this same request can open a protected page.
        if (page.isProtected() && !page.canAccess(session)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Protected page");
            return;
        }
        Current current = new Current(instance, ErrorFormatter.HTML_STYLE, Instance.HTML, page, request, response,
                params, session, clientIP, headers, request.getScheme(),
                URI.create(request.getRequestURL().toString()).getRawAuthority(),
                request.getRequestURI(), request.getQueryString());
        Instance.setCurrent(current);
        if (session == null) {
            // Every page runs with a session: when none was found or it was logged out, one is
            // created on the Current just registered.
            current.createSession(null);
        }
        current.setLastException(loginError);
        String mimeType = page.getMimeType();
        if (mimeType != null) {
            response.setContentType(mimeType);
        }
        if (page.isNotBinary()) {
            // The charset is set before getWriter, which fixes it; a response allows only one of
            // the writer or the output stream, so text and binary pages take different ones.
            response.setCharacterEncoding(PalioConfig.getCharset());
            current.setWriter(response.getWriter());
        } else {
            current.setOutputStream(response.getOutputStream());
        }
        try {
            page.writeHeader();
            page.writeBody();
        } catch (PalioException e) {
            current.setLastException(e);
            // Errors from the page's objects are written into the page output itself instead of
            // becoming an HTTP error.
            current.writeError(e.getMessage(), e.getExtension(), null, null, e);
        }
    }

    /** The live session of _SessionID and _SessionKey, else of the instance's session cookies. */
    private static PSession session(Instance instance, HttpServletRequest request, Map params, String clientIP) {
        String id = param(params, "_SessionID");
        String key = param(params, "_SessionKey");
        Cookie[] cookies = request.getCookies();
        // Cookies are read only when no _SessionID parameter is given; a matching key cookie
        // overrides a _SessionKey parameter.
        if (id == null && instance.isSessionCookies() && cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(instance.getName() + Utils.SESSION_ID_COOKIE)) {
                    id = cookies[i].getValue();
                } else if (cookies[i].getName().equals(instance.getName() + Utils.SESSION_KEY_COOKIE)) {
                    key = cookies[i].getValue();
                }
            }
        }
        PSession session = id == null ? null : instance.getSession(toLong(id), key);
        // With static IPs on, a session opened from another client address is treated as no
        // session.
        return session != null && instance.isSessionStaticIP() && !clientIP.equals(session.getClientIP()) ? null : session;
    }

    /** Media of P_MEDIA (_Option=Palio), of any table (Other) or a JPEG thumbnail of it (Thumbnail). */
    private static void media(Instance instance, HttpServletResponse response, Map params)
            throws PalioException, IOException {
        if ("Palio".equals(param(params, "_Option"))) {
            PMedia media = instance.getMedia(toLong(param(params, "_ID")));
            write(response, media.getContent(), mimeType(instance, media.getMimeTypeID()), media.getFileName(),
                    media.getLastUpdated());
            return;
        }
        // The column parameters are kept in this fixed order; with only _colContent=C and
        // _colMimeType=M the query is "select C, M from T where ID=?", and below row[0] goes to
        // values[0] and row[1] to values[2].
        String[] columns = {"_colContent", "_colFileName", "_colMimeType", "_colLastUpdated"};
        StringBuilder query = new StringBuilder("select ");
        for (int i = 0; i < columns.length; i++) {
            if (param(params, columns[i]) != null) {
                query.append(i == 0 ? "" : ", ").append(param(params, columns[i]));
            }
        }
        query.append(" from ").append(param(params, "_tableName")).append(" where ").append(param(params, "_colID")).append("=?");
        String connector = param(params, "_Connector");
        String id = param(params, "_ID");
        Object[] row = (connector == null ? instance.getDataConnector() : (SQLConnectable) instance.getConnector(connector))
                .readLine(query.toString(), new Object[]{id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id});
        if (row == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Object[] values = new Object[columns.length];
        for (int i = 0, j = 0; i < columns.length; i++) {
            values[i] = param(params, columns[i]) != null ? row[j++] : null;
        }
        if ("Thumbnail".equals(param(params, "_Option"))) {
            // A thumbnail is always JPEG, ignoring the stored mime type and file name.
            write(response, thumbnail((byte[]) values[0], params), "image/jpeg", null, (Date) values[3]);
        } else {
            write(response, (byte[]) values[0], mimeType(instance, (Number) values[2]), (String) values[1], (Date) values[3]);
        }
    }

    private static byte[] thumbnail(byte[] content, Map params) throws IOException {
        int width = Integer.parseInt(param(params, "_width"));
        int height = Integer.parseInt(param(params, "_height"));
        // The image is drawn stretched to exactly _width by _height, so the aspect ratio is not
        // kept.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                INTERPOLATIONS[Integer.parseInt(param(params, "_interpolationType")) - 1]);
        graphics.drawImage(ImageIO.read(new ByteArrayInputStream(content)), 0, 0, width, height, null);
        graphics.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam quality = writer.getDefaultWriteParam();
        quality.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // _quality is a percentage: 75 gives a compression quality of 0.75.
        quality.setCompressionQuality(Integer.parseInt(param(params, "_quality")) / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), quality);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static String mimeType(Instance instance, Number mimeTypeID) throws PalioException {
        // A null ID gives a null mime type, which write() turns into application/octet-stream.
        return mimeTypeID == null ? null : instance.getMimeType(Long.valueOf(mimeTypeID.longValue())).getValue();
    }

    /** Writes binary content, or answers 404 when there is none. */
    private static void write(HttpServletResponse response, byte[] content, String mimeType, String fileName,
                              Date lastUpdated) throws IOException {
        // Covers a missing buffer entry, a missing resource and a null content column alike.
        if (content == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        if (fileName != null) {
            response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + '"');
        }
        if (lastUpdated != null) {
            response.setDateHeader("Last-Modified", lastUpdated.getTime());
        }
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
    }

    private static String param(Map params, String name) {
        Object[] values = (Object[]) params.get(name);
        // Only the first value of a repeated parameter is used; for non-page endpoints the query's
        // value comes first.
        return values == null || values.length == 0 ? null : (String) values[0];
    }

    private static Long toLong(String value) {
        // A non-numeric value throws NumberFormatException, which is not a PalioException and so
        // is not turned into 404 by service.
        return value == null ? null : Long.valueOf(value);
    }
}
