/*
 * Holds the state of one request or scheduler job: the user session, request parameters stored as
 * Object[] arrays, client and query data, the output writer, the current page and object execution
 * context, and data kept by modules. The full constructor copies the given parameters, adds
 * _PageID, activates the session and merges any multipart form fields and files into the same
 * parameter map. Page code then reads and writes parameters, locals and module data through this
 * object. writeError logs one line built from page, object and message, then, when a writer and
 * formatter are set, renders the error to the output. setWriter has to come before the first
 * getMarkupBuilder call, because the builder keeps the writer it was created with.
 */
package palio;

import groovy.xml.MarkupBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.config.PalioConfig;
import palio.modules.Util;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * This class contains data on the current request and user session: request parameters,
 * client data, output writer, the currently executed page and object, and module data.
 * Errors may also be written through it.
 */

public final class Current {
/* Client data */

    /* Instance */
    private final Instance instance;

    /**
     * User/SchedulerJob session
     */
    private PSession session; // ref

    /* Request data */

    /**
     * Working mode of the custom interface.
     */
    private String clientType;

    /**
     * Request parameters; each value is stored as an Object[].
     */
    private HashMap paramsMap = new HashMap();

    /**
     * Request client IP address
     */
    private String clientIP;

    /**
     * Request client headers
     */
    private HashMap headers;

    /**
     * Request protocol
     */
    private String queryProtocol;

    /**
     * Request host
     */
    private String queryHost;

    /**
     * Request URI
     */
    private String queryURI;

    /**
     * Request parameters
     */
    private String queryParams;

    /**
     * HTTP request and response if available
     */
    private HttpServletRequest request;
    /**
     * Used by createSession to set login cookies when the instance has session cookies enabled.
     */
    private HttpServletResponse response;

    /* Current data */

    /**
     * Output stream of request
     */
    private OutputStream outputStream;
    /**
     * Null until setWriter is called; writeError then skips writing to the output, and the markup
     * builder would be built on a null writer.
     */
    private PrintWriter writer;

    /**
     * Utility object to format the errors in various ways
     */
    private ErrorFormatter errorFormatter;

    /**
     * Last exception set by setLastException
     */
    private Throwable lastException;

    /**
     * Current page object
     */
    private PPage page;

    /**
     * If currently executed code is object's code then this is object execution context, othervise null
     */
    private ObjectExecutionContext object;

    /* Modules data */

    /**
     * Data stored by modules
     */
    private HashMap moduleData = null;

    /* recursion control */
    private int iteratorCounter;

    /**
     * Only one hook is kept: a later runOnFinish call replaces the earlier runnable, and finish()
     * runs whatever is set at that moment.
     */
    private Runnable runOnFinish;

    /**
     * Shallow copy: adding or removing keys does not touch this Current, but the Object[] values
     * are the same arrays, so changing their elements is seen here too.
     */
    public Map getParams() {
        return (Map) paramsMap.clone();
    }

    /**
     * Created lazily by getMarkupBuilder and never rebuilt, so it keeps writing to the writer that
     * was current on its first use.
     */
    private MarkupBuilder markupBuilder = null;

    /**
     * Returns the markup builder for this Current
     *
     * @return markup builder for this current
     */
    public MarkupBuilder getMarkupBuilder() {
        // Built on the first call only; later setWriter calls do not redirect an existing builder.
        if (markupBuilder == null)
            markupBuilder = new MarkupBuilder(getWriter());
        return markupBuilder;
    }

    /**
     * Copies request, page and object state, but leaves the writer, output stream, servlet request
     * and response, error formatter, finish hook and markup builder null, and starts
     * iteratorCounter at 0 instead of 1. Because of this, writeError on a copy only logs and never
     * writes to an output.
     */
    public Current(Current org) {
        this.instance = org.instance;
        this.session = org.session;
        this.clientType = org.clientType;
        // With its own map, setParam on the copy does not change the original, while elements of
        // shared arrays still can.
        this.paramsMap = (HashMap) org.paramsMap.clone(); // copy paramsMap, but not it's values
        this.clientIP = org.clientIP;
        this.headers = org.headers;
        this.queryProtocol = org.queryProtocol;
        this.queryHost = org.queryHost;
        this.queryURI = org.queryURI;
        this.queryParams = org.queryParams;

        this.lastException = org.lastException;

        this.page = org.page;
        this.object = org.object;
        // A null moduleData stays null here and is created on the first setModuleData call on the
        // copy.
        if (org.moduleData != null)
            this.moduleData = (HashMap) org.moduleData.clone();
        // ^ copy moduleData, but not it's values
    }

    /**
     * Use only as temporary current() for SchedulerJob
     *
     * @param instance instance
     */
    public Current(Instance instance) {
        // No request, page or parameters are set, so the getters for them return null and
        // getParams returns an empty map.
        this.instance = instance;
        this.iteratorCounter = 1;
        this.clientType = "scheduler";
    }

    /**
     * Use only as temporary current for cluster messages handling
     *
     * @param instance instance
     */
    public Current(Instance instance, ErrorFormatter formatter) {
        // clientType stays null here, unlike the scheduler constructor, which sets it to
        // "scheduler".
        this.instance = instance;
        this.errorFormatter = formatter;
        this.iteratorCounter = 1;
    }

    /**
     * Creates input data structure for one request
     *
     * @throws PalioException Error parsing the upload form
     */
    public Current(Instance instance, ErrorFormatter errorFormatter, String clientType, PPage page,
                   HttpServletRequest request, HttpServletResponse response, Map params,
                   PSession session, String clientIP, HashMap headers,
                   String queryProtocol, String queryHost, String queryURI, String queryParams)
            throws PalioException {
        this.instance = instance;
        this.session = session;
        this.clientType = clientType;
        this.page = page;
        this.clientIP = clientIP;
        this.headers = headers;
        this.request = request;
        this.response = response;
        // Values are copied as given; getParam casts them to Object[], so callers are expected to
        // pass arrays as values.
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            paramsMap.put(entry.getKey(), entry.getValue());
        }
        this.queryProtocol = queryProtocol;
        this.queryHost = queryHost;
        this.queryURI = queryURI;
        this.queryParams = queryParams;
        this.errorFormatter = errorFormatter;
        this.iteratorCounter = 1;

        // Put after the given params, so it replaces any incoming parameter named _PageID; page
        // must be non-null here.
        setParam("_PageID", new Object[]{
                page.getID()
        });

        // Only a present session is activated; a request without one keeps a null session until
        // createSession is called.
        if (session != null) {
            session.activate();
        }

        // Extract params from multipart when present:
        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
            parseUploadForm();
        }
    }

    /**
     * Form fields are appended to any values already in paramsMap under the same name, while a
     * file field replaces the entry; parse errors and unsupported charsets are rethrown as
     * PalioException.
     */
    private void parseUploadForm() throws PalioException {
        try {
            // uploaded params and files:
            DiskFileItemFactory itemFactory = new DiskFileItemFactory();

            // 64 kB memory threshold
            itemFactory.setSizeThreshold(65536);

            ServletFileUpload upload = new ServletFileUpload(itemFactory);
            // Contents of items above the 64 kB threshold go to temporary files; smaller ones stay
            // in memory.
            Iterator i = upload.parseRequest(request).iterator();
            while (i.hasNext()) {
                // Items are handled in request order, so when two files use the same field name
                // only the last one remains in paramsMap.
                FileItem item = (FileItem) i.next();

                // Example: if the query already gave a=["x"] and the form sends a="y", the entry
                // becomes ["x","y"].
                if (item.isFormField()) {
                    // parameter:
                    try {
                        // move multiple values params to Object[] in paramsMap
                        Object[] param = (Object[]) paramsMap.get(item.getFieldName());
                        if (param == null)
                            paramsMap.put(item.getFieldName(),
                                    new Object[]{
                                            item.getString(PalioConfig.getCharset())
                                    }
                            );
                        else
                            paramsMap.put(item.getFieldName(),
                                    expandArray(param, item.getString(PalioConfig.getCharset())));
                    } catch (UnsupportedEncodingException e) {
                        // Thrown when PalioConfig.getCharset() names an encoding the JVM does not
                        // support.
                        throw PalioException.putException(e);
                    }
                } else {
                    // file, stored in paramsMap as:
                    // fieldName = { data, shortFilename, fileSize, contentType }
                    paramsMap.put(item.getFieldName(),
                            new Object[]{
                                    item.get(),
                                    Util.removePath(item.getName()),
                                    new Long(item.getSize()),
                                    item.getContentType()
                            }
                    );
                    // The bytes were already read into the array by item.get(), so removing the
                    // temporary file does not affect the stored data.
                    item.delete(); // its temporary file, when it had one
                }
            }
        } catch (FileUploadException e) {
            throw PalioException.putException(e);
        }
    }

    /**
     * Always returns a new array one longer than the input, e.g. length 2 becomes 3 with newValue
     * at index 2; the input array is left unchanged.
     */
    private Object[] expandArray(Object[] array, Object newValue) {
        Object[] expanded = new Object[array.length + 1];
        System.arraycopy(array, 0, expanded, 0, array.length);
        expanded[array.length] = newValue;
        return expanded;
    }

    public final Instance getInstance() {
        return instance;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final PrintWriter getWriter() {
        return writer;
    }

    public final void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final HttpServletRequest getRequest() {
        return request;
    }

    public final HttpServletResponse getResponse() {
        return response;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final Object getLocalParam(String name) throws PalioException {
        // Locals exist only while object code runs, so page-level code calling this gets an
        // exception rather than null.
        if (object == null)
            throw new PalioException("No object execution context");
        return object.getLocal(name);
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setLocalParam(String name, Object value) throws PalioException {
        if (object == null)
            throw new PalioException("No object execution context");
        object.setLocal(name, value);
    }

    ///////////////////////////////////////////////////////////////////////////
    public final Object[] getParam(String name) {
        // Returns the stored array itself, or null when the name is absent.
        return (Object[]) paramsMap.get(name);
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setParam(String name, Object[] value) {
        // Replaces any previous values for the name.
        paramsMap.put(name, value);
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setParam(String name, Object value) {
        // Wraps a single value so getParam still returns an array, here of length 1.
        paramsMap.put(name, new Object[]{
                value
        });
    }

    /**
     * Creates (or changes, when present) the user session connected with this input data structure
     */
    public final Long createSession(PUser user)
            throws PalioException {

        // With a user, login yields the session to use, and the current one (possibly null) is
        // handed over. Without a user, an anonymous session is created only when none exists;
        // otherwise null is returned and nothing changes.
        if (user != null) { // Log in user:

            session = user.login(clientIP, headers, session);
        } else {
            if (session != null)
                return null; // error: cannot login active session
            session = new PSession(instance, null, clientIP, headers);
        }
        // Set cookies if neccesary:
        if (instance.isSessionCookies()) {
            // Needs a response; the scheduler and cluster constructors leave it null.
            Utils.loginCookies(response, instance.getName(), session);
        }

        // The ID of the session now held by this Current, new or updated.
        return session.getID();
    }

    public void setSession(PSession session) {
        this.session = session;
    }

    public final PSession getSession() {
        return session;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final Throwable getLastException() {
        return lastException;
    }

    public void runOnFinish(Runnable runnable) {
        runOnFinish = runnable;
    }

    /**
     * Does not clear the hook, so calling finish twice runs the runnable twice.
     */
    void finish() {
        if (runOnFinish != null) runOnFinish.run();
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setLastException(Throwable throwable) {
        lastException = throwable;
    }


    ///////////////////////////////////////////////////////////////////////////
    public final void writeError(String labelMessage, Object labelExtension) {
        writeError(labelMessage, labelExtension, null, null, null);
    }

    public final void writeError(String labelMessage, Object labelExtension,
                                 String message, Object extension) {
        writeError(labelMessage, labelExtension, message, extension, null);
    }

    /**
     * The log line is built in a StringBuilder whose capacity is estimated beforehand: a base of
     * 70 characters plus the lengths of every part that will be appended. labelExtension and
     * extension are converted with toString once and reused for counting and appending, and
     * extension is counted and appended only when message is non-null.
     */
    public final void writeError(String labelMessage, Object labelExtension,
                                 String message, Object extension, Object exception) {
        // Writes error msg to the log:
        Long sessionID = null;
        Long userID = null;
        String userName = null;

        String labelExtensionString = null;
        String extensionString = null;
        String exceptionString = null;

        // Base allowance for the fixed text: "ERROR: Instance ", the separators, the page and
        // object IDs and the brackets.
        int stringCount = 70;

        // Read from the instance's current Current, which need not be this object.
        PSession session = Instance.getCurrent().getSession();
        if (session != null) {
            sessionID = session.getID();
            userID = session.getUserID();
            userName = session.getUserName();
        }
        if (page != null) stringCount += page.getCode().length();
        if (object != null) stringCount += object.getCode().length();
        stringCount += instance.getName().length();

        if (labelMessage != null) stringCount += labelMessage.length();
        if (labelExtension != null) {
            labelExtensionString = labelExtension.toString();
            stringCount += labelExtensionString.length();
        }
        if (message != null) {
            stringCount += message.length();
            if (extension != null) {
                extensionString = extension.toString();
                stringCount += extensionString.length();
            }
        }
        if (exception != null) {
            exceptionString = exception.toString();
            stringCount += exceptionString.length();
        }

        // Example: instance name of 4 characters, page code of 6, labelMessage of 10 and nothing
        // else gives a capacity of 70+6+4+10 = 90.
        StringBuilder buf = new StringBuilder(stringCount);
        buf.append("ERROR: Instance ").append(instance.getName()).append(" | ");
        if (page != null) {
            buf.append("Page: ").append(page.getID()).append(" (").append(page.getCode()).append(") | ");
        }
        if (object != null) {
            buf.append("Object: ").append(object.getID()).append(" (").append(object.getCode()).append(")");
        }
        buf.append(" | ").append(labelMessage);
        if (labelExtension != null) {
            buf.append(labelExtensionString);
        }
        if (message != null) {
            buf.append(" | ").append(message);
            if (extension != null) {
                buf.append(extensionString);
            }
        }

        // A Throwable goes to the logger as a separate argument; any other object is appended to
        // the message through its toString in parentheses.
        if (exception != null) {
            if (exception instanceof Throwable) {
                Logger.error(instance, buf.toString(), (Throwable) exception);
            } else {
                Logger.error(instance, buf.append(" (").append(exceptionString).append(")\n").toString());
            }
        } else {
            Logger.error(instance, buf.toString());
        }

        // If the estimate was too small the line is still logged in full; this only reports the
        // mismatch so the base allowance can be checked.
        if (buf.length() > stringCount) {
            Logger.fatal(instance, "Current log count: " +
                    buf.length() + ", reserved: " + stringCount);
        }

        // Output failures, such as a closed writer, are caught and logged so that reporting an
        // error cannot throw from writeError.
        try {
            // Writes error msg to the output stream:
            if (writer != null && errorFormatter != null) {
                errorFormatter.writeError(writer, labelMessage, labelExtension, message, extension, exception);
            }
        } catch (Throwable exc) {
            Logger.error(instance, "Can't write Error:", exc);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public final PPage getPage() {
        return page;
    }

    public final Long getPageID() {
        return page != null ? page.getID() : null;
    }

    public final String getPageCode() {
        return page != null ? page.getCode() : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final Long getObjectID() {
        return object == null ? null : object.getID();
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return object;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final Object getObjectParam(Long nr) {
        // nr must be non-null and a valid index into the object's parameter array, otherwise the
        // unboxing or the array access throws.
        if (object == null) return null;
        Object[] objectParams = object.getParams();
        return (objectParams != null ? objectParams[nr.intValue()] : null);
    }

    ///////////////////////////////////////////////////////////////////////////
    public final long getObjectParamsCount() {
        // Returns 0 outside object code rather than throwing, unlike getLocalParam.
        if (object == null) return 0;
        return object.getParamsCount();
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setObjectExecutionContext(ObjectExecutionContext object) {
        // Passing null marks that no object code is running, after which local-parameter access
        // throws.
        this.object = object;
    }

    /**
     * Returns the working mode of the client.
     */
    public final String getClientType() {
        return clientType;
    }

    /**
     * Returns the client IP address
     */
    public final String getClientIP() {
        return clientIP;
    }

    /**
     * Request protocol
     */
    public final String getQueryProtocol() {
        return queryProtocol;
    }

    /**
     * Request host
     */
    public final String getQueryHost() {
        return queryHost;
    }

    /**
     * Request URI
     */
    public final String getQueryURI() {
        return queryURI;
    }

    /**
     * Request parameters
     */
    public final String getQueryParams() {
        return queryParams;
    }

    /**
     * Counter for max 100000 loops
     *
     * @throws PalioException Kink
     */
    public final void counterCheck() throws PalioException {
        // Post-increment from a start of 1: calls 1 to 100000 pass and the 100001st throws. The
        // counter is never reset in this class, so the limit covers the whole life of this
        // Current.
        if (iteratorCounter++ > 100000) {
            throw new PalioException(Messages.getLabel("Error.ObjectKink"));
        }
    }


    /* Modules */
    ///////////////////////////////////////////////////////////////////////////
    public final Object getModuleData(String key) {
        // Returns null both for a missing key and when no module has stored data yet.
        return moduleData != null ? moduleData.get(key) : null;
    }

    ///////////////////////////////////////////////////////////////////////////
    public final void setModuleData(String key, Object data) {
        // Created on first use, so Currents whose modules store nothing keep no map.
        if (moduleData == null) moduleData = new HashMap(32);
        moduleData.put(key, data);
    }
}
