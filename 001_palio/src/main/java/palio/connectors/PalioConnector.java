package palio.connectors;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * Connector for jPALIO
 */
class PalioConnector extends RemoteConnector implements PalioConnectable, SQLConnectable {
    /**
     * Passes the URL and properties straight to the superclass; no property is read here.
     */
    public PalioConnector(String url, Properties prop) {
        super(url, prop);
    }
    //Common
    public int getType() {
        // Always returns the PALIO constant, whatever the URL or properties.
        return PALIO;
    }
    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("netobjects://");
    }

    protected void parseURL(String URL) {
        String[] splitted = URL.split("[:/]");
        host = splitted[3];
        port = Integer.parseInt(splitted[4]);
        // Any path segments after the instance are ignored; only index 5 is kept.
        remoteInstance = splitted[5];        
    }
    
    //SQLConnectable
    public LinkedList read(String query            )                                   throws PalioException {return (LinkedList )sendRequest("read", new Object[] {query});}
    public LinkedList read(String query, Object[] params                               ) throws PalioException {return (LinkedList )sendRequest("read", new Object[] {query, params});}
    public LinkedList read(String query, Object[] params, Object[] outTypeParams       ) throws PalioException {return (LinkedList )sendRequest("read", new Object[] {query, params, outTypeParams});}
    /**
     * start, count and paramNameRowCount are forwarded as boxed objects, with nulls sent as they
     * are; what the row-count parameter name does is decided remotely.
     */
    public LinkedList read(String query, Long start, Integer count, String paramNameRowCount                            ) throws PalioException {return (LinkedList )sendRequest("read", new Object[] {query, start, count, paramNameRowCount});}
    public LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount          ) throws PalioException {return (LinkedList )sendRequest("read", new Object[] {query, params, start, count, paramNameRowCount});}
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {return (LinkedList )sendRequest("read", new Object[] {query, params, outTypeParams, start, count, paramNameRowCount});}

    /**
     * Forms that run PalioCode once per row are not supported here. Each one throws a
     * PalioException whose message starts with nameForLog, before anything is sent.
     */
    public void read(String rowParamName, String query                                                  , PalioCode code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void read(String rowParamName, String query, Object[] params                                 , PalioCode code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void read(String rowParamName, String query, Object[] params, Object[] outTypeParams         , PalioCode code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void read(String rowParamName, String query                                        , Long start, Integer count, PalioCode code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void read(String rowParamName, String query, Object[] params                       , Long start, Integer count, PalioCode code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}

    /**
     * The same holds for the Groovy Closure callback forms; callers must use the list-returning
     * read overloads instead.
     */
    public void   read(String query                                                  , Closure code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void   read(String query, Object[] params                                 , Closure code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void   read(String query, Object[] params, Object[] outTypeParams         , Closure code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void   read(String query                                        , Long start, Integer count, Closure code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}
    public void   read(String query, Object[] params                       , Long start, Integer count, Closure code) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}

    /**
     * fastRead with a QueryReader is likewise unsupported and never returns a row count.
     */
    public int fastRead(QueryReader reader, String query) throws PalioException {throw new PalioException(nameForLog+" Not Implemented");}

    /**
     * readLine returns the reply cast to Object[]; the remote side decides what a query with no
     * row yields.
     */
    public Object[] readLine  (String query                                             ) throws PalioException {return (Object[])sendRequest("readLine", new Object[] {query});}
    public Object[] readLine  (String query, Object[] params                            ) throws PalioException {return (Object[])sendRequest("readLine", new Object[] {query, params});}
    public Object[] readLine  (String query, Object[] params, Object[] outTypeParams    ) throws PalioException {return (Object[])sendRequest("readLine", new Object[] {query, params, outTypeParams});}

    /**
     * Single-statement writes expect an Integer reply. The array form sends all the queries as one
     * argument and expects Integer[] back.
     */
    public Integer  write     (String query                                             ) throws PalioException {return (Integer)sendRequest("write", new Object[] {query});}
    public Integer  write     (String query, Object[] params                            ) throws PalioException {return (Integer)sendRequest("write", new Object[] {query, params});}
    public Integer[]  write     (Object[] queries                                       ) throws PalioException {return (Integer[])sendRequest("write", new Object[] {queries});}

    /**
     * The calling thread is marked dedicated before the remote start, so a nested start only
     * raises the level. If the remote call fails, the mark is undone and the exception rethrown,
     * leaving the level as it was before the call.
     */
    public void     transactionStart() throws PalioException {setDedicated("Transaction START", "Nested Transaction START"); try {sendRequest("transactionStart", null);} catch (PalioException e) {unsetDedicated("Transaction STOP", "Nested Transaction STOP"); throw e;}}
    /**
     * The finally block lowers the level even when the remote stop fails, so the thread is not
     * left marked as inside a transaction.
     */
    public void     transactionStop()  throws PalioException {try {sendRequest("transactionStop", null);} finally {unsetDedicated("Transaction STOP", "Nested Transaction STOP");}}
    /**
     * Both checks read only the local nesting level and make no remote call. Example: after two
     * transactionStart calls the level is 2; after one transactionStop it is 1, and isTransaction
     * is still true.
     */
    public boolean  isTransaction() {return getDedicatedLevel()>0;}
    public boolean  isNoTransaction() {return getDedicatedLevel()==0;}
    /**
     * The log line is written only after the request returns and only when traceWrite is set. A
     * failing commit or rollback throws before logging and leaves the dedicated level unchanged.
     */
    public void commit()            throws PalioException {sendRequest("commit", null); if (traceWrite) log("Transaction COMMIT");};
    public void rollback()          throws PalioException {sendRequest("rollback", null); if (traceWrite) log("Transaction ROLLBACK");};
    /**
     * selectLob selects the LOB to fill and body is sent as given; no reply is read.
     */
    public void  writeLob(String selectLob, Object body) throws PalioException {sendRequest("writeLob", new Object[] {selectLob, body});}
    public void  writeLob(String selectLob, Object[] selectParams, Object body) throws PalioException {sendRequest("writeLob", new Object[] {selectLob, selectParams, body});}
    
    /**
     * The three stored-code calls differ only in the cast of the reply: executeFunction returns it
     * uncast, and the other two cast it to Object[].
     */
    public Object[] executePL_SQL    (String query, Object[] params, Object[] outNrParams) throws PalioException {return (Object[])sendRequest("executePL_SQL", new Object[] {query, params, outNrParams});}
    public Object executeFunction    (String query, Object[] params, String outType      ) throws PalioException {return        sendRequest("executeFunction", new Object[] {query, params, outType});}
    public Object[] executeProcedure (String query, Object[] params, Object[] outTypeParams) throws PalioException {return (Object[])sendRequest("executeProcedure", new Object[] {query, params, outTypeParams});}
    
    /**
     * A reply that is not a Long fails with ClassCastException.
     */
    public Long      getSequence(String sequenceName) throws PalioException {return (Long)sendRequest("getSequence", new Object[] {sequenceName});}
    
    /**
     * Does nothing for this connector; no request is sent.
     */
    public void updateDatabase() {}

    //PalioConnectable
    public PTreeType   getTreeType(Long ID) throws PalioException {PTreeType obj = (PTreeType)sendRequest("getTreeType", new Object[] {ID}); obj.setInstance(instance); return obj;}
    /**
     * The loop changes the elements in place and returns the same collection, so every element
     * must be a PPage or the cast fails partway through.
     */
    public Collection getAllPages() throws PalioException {Collection pages = (Collection)sendRequest("getAllPages", null); Iterator iterator = pages.iterator(); while(iterator.hasNext()) ((PPage)iterator.next()).setInstance(instance); return pages;}
    public PPage getPage(Long ID) throws PalioException {PPage obj = (PPage)sendRequest("getPage", new Object[] {ID}); obj.setInstance(instance); return obj;}
    public Collection getAllObjects() throws PalioException {Collection objects = (Collection)sendRequest("getAllObjects", null); Iterator iterator = objects.iterator(); while(iterator.hasNext()) ((PObject)iterator.next()).setInstance(instance); return objects;}
    public PObject getObject(Long ID) throws PalioException {PObject obj = (PObject)sendRequest("getObject", new Object[] {ID}); obj.setInstance(instance); return obj;}
    public Collection getAllMedia() throws PalioException {Collection allMedia = (Collection)sendRequest("getAllMedia", null); Iterator iterator = allMedia.iterator(); while(iterator.hasNext()) ((PMedia)iterator.next()).setInstance(instance); return allMedia;}
    public PMedia getMedia(Long ID) throws PalioException {PMedia obj = (PMedia)sendRequest("getMedia", new Object[] {ID}); obj.setInstance(instance); return obj;}
    public PMimeType   getMimeType(Long ID)    throws PalioException  {return (PMimeType)sendRequest("getMimeType", new Object[] {ID});}

    public Collection getAllRoles() throws PalioException {return (Collection)sendRequest("getAllRoles", null);}
    public PRole   getRole(Long ID) throws PalioException {return (PRole)sendRequest("getRole", new Object[] {ID});}
    /**
     * Lookups by name and by ID share one operation name; only the type of the argument, Long or
     * String, differs in the request.
     */
    public PRole   getRole(String name) throws PalioException {return (PRole)sendRequest("getRole", new Object[] {name});}

    public Collection getAllPrivs() throws PalioException {return (Collection)sendRequest("getAllPrivs", null);}
    public PPriv   getPriv(Long ID)    throws PalioException  {return (PPriv)sendRequest("getPriv", new Object[] {ID});}
    public PPriv   getPriv(String name) throws PalioException {return (PPriv)sendRequest("getPriv", new Object[] {name});}

    public PRegion getRegion(Long ID) throws PalioException {return (PRegion)sendRequest("getRegion", new Object[] {ID});}
    public PRegion getRegion(String name) throws PalioException {return (PRegion)sendRequest("getRegion", new Object[] {name});}

    /**
     * Users are returned with the instance set, whether looked up by ID or by name.
     */
    public PUser getUser(Long ID) throws PalioException {PUser obj = (PUser)sendRequest("getUser", new Object[] {ID}); obj.setInstance(instance); return obj;}
    public PUser getUser(String name) throws PalioException {PUser obj = (PUser)sendRequest("getUser", new Object[] {name}); obj.setInstance(instance); return obj;}
    /**
     * The password bytes and expiry values are sent unchanged; this method neither hashes nor
     * validates them.
     */
    public void addUser(Long Id, String name, byte[] password, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException {sendRequest("addUser", new Object[] {Id, name, password, expireDate, expireSessions, sessionTimeout});}
    /**
     * field names the user attribute to change and value is sent as it is; which fields exist is
     * decided remotely.
     */
    public void updateUser(Long Id, String field, Object value) throws PalioException {sendRequest("updateUser", new Object[] {Id, field, value});}
    public void addRoleToUser(Long userID, Long roleID, Long regionID) throws PalioException {sendRequest("addRoleToUser", new Object[] {userID, roleID, regionID});}
    public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException {sendRequest("removeRoleFromUser", new Object[] {userID, roleID, regionID});}
    public void removeUser(Long userID) throws PalioException {sendRequest("removeUser", new Object[] {userID});}
    public void lockUser(Long userID) throws PalioException {sendRequest("lockUser", new Object[] {userID});}
    public void unlockUser(Long userID) throws PalioException {sendRequest("unlockUser", new Object[] {userID});}

    /**
     * Sessions get the instance set. The session-changing calls below send the whole PSession
     * object as their single argument.
     */
    public PSession getSession(Long ID) throws PalioException {PSession obj = (PSession)sendRequest("getSession", new Object[] {ID}); obj.setInstance(instance); return obj;}
    public void putSession(PSession session) throws PalioException {sendRequest("putSession", new Object[] {session});}
    /**
     * The Integer reply is unboxed, so a null reply throws NullPointerException.
     */
    public int loadSessions() throws PalioException {return ((Integer)sendRequest("loadSessions", null)).intValue();}
    public void activateSession(PSession session)  throws PalioException {sendRequest("activateSession", new Object[] {session});}
    public void setUserSession(PSession session)  throws PalioException {sendRequest("setUserSession", new Object[] {session});}
    public void closeSession(PSession session)  throws PalioException {sendRequest("closeSession", new Object[] {session});}
    /**
     * Each getFree*ID call only returns the remote Long reply; nothing in this class reserves that
     * ID.
     */
    public Long getFreeSessionID() throws PalioException {return (Long)sendRequest("getFreeSessionID", null);}
    public Long getFreeUserID()    throws PalioException {return (Long)sendRequest("getFreeUserID", null);}
    public void visitingPage(Long pageID, Long visitedCount, Date lastVisited)   throws PalioException {sendRequest("visitingPage", new Object[] {pageID, visitedCount, lastVisited});}

    public LinkedList getRolesList() throws PalioException {return (LinkedList)sendRequest("getRolesList", null);}
    public Long getFreeRoleID() throws PalioException {return (Long)sendRequest("getFreeRoleID", null);}
    /**
     * The four-argument form delegates with a null parentID, so the role is created with no
     * parent.
     */
    public void createRole(Long ID, String name, String displayName, String description)   throws PalioException  {createRole(ID, name, displayName, description, null);}
    public void createRole(Long ID, String name, String displayName, String description, Long parentID)   throws PalioException  {sendRequest("createRole", new Object[] {ID, name, displayName, description, parentID});}
    public void deleteRole(Long ID) throws PalioException {sendRequest("deleteRole", new Object[] {ID});}

    public LinkedList getPrivsList() throws PalioException {return (LinkedList)sendRequest("getPrivsList", null);}
    /**
     * getRolePrivs sends the role ID as its only argument and casts the reply to LinkedList.
     */
    public LinkedList getRolePrivs(Long roleID) throws PalioException {return (LinkedList)sendRequest("getRolePrivs", new Object[] {roleID});}
    public Long getFreePrivID() throws PalioException {return (Long)sendRequest("getFreePrivID", null);}
    public void createPriv(Long ID, String name, String description)   throws PalioException {sendRequest("createPriv", new Object[] {ID, name, description});}
    public void deletePriv(Long ID) throws PalioException {sendRequest("deletePriv", new Object[] {ID});}
    /**
     * Adding and removing a privilege both send the role ID first and the privilege ID second.
     */
    public void addPrivToRole(Long roleID, Long privID) throws PalioException {sendRequest("addPrivToRole", new Object[] {roleID, privID});}
    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {sendRequest("remPrivFromRole", new Object[] {roleID, privID});}

    public Long getFreeRegionID() throws PalioException {return (Long)sendRequest("getFreeRegionID", null);}
    /**
     * parent is sent as given, including null.
     */
    public void createRegion(Long ID, String name, String displayName, Long parent)   throws PalioException {sendRequest("createRegion", new Object[] {ID, name, displayName, parent});}
    public void deleteRegion(Long ID) throws PalioException {sendRequest("deleteRegion", new Object[] {ID});}

    /**
     * putMedia and putObject send the whole element; neither sets nor clears its instance.
     */
    public void putMedia(PMedia media) throws PalioException {sendRequest("putMedia", new Object[] {media});}
    public void putObject(PObject object) throws PalioException {sendRequest("putObject", new Object[] {object});}
}
