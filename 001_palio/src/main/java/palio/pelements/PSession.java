/*
 * Represents one login session, either anonymous or tied to a user, with its key, client address,
 * HTTP headers, timestamps and a map of session parameters; user authorization is carried through
 * the Authorization superclass. The first constructor rebuilds a stored session and logs it out at
 * once if it has timed out. The second constructor opens a new session, stores it through the
 * palio connector and caches it. Local changes to activity, logout, parameters and roles are
 * persisted and, when a cluster is configured, broadcast. The methods ending in External apply the
 * same changes, received from elsewhere, only to this object.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;

public final class PSession extends Authorization implements Serializable, PElement {
  /**
   * One shared SecureRandom produces the keys of all sessions.
   */
  private static final SecureRandom KEY_RANDOM = new SecureRandom();
  private Long ID;
  private String key;
  private String clientIP;
  private HashMap headers;
  private Date loginDate;
  private HashMap paramsMap;
  private Date lastActivated;
  private Date logoutDate;
  private Long userID;
  private String userName;



  /**
   * The key is a random signed long in decimal, so it may start with a minus sign; a draw of -42
   * yields "-42".
   */
  private String generateKey() {
    return Long.toString(KEY_RANDOM.nextLong());
  }

  public PSession(Instance instance, Long ID,Long userID,
                  Date loginDate, Date lastActivated,
                  Date logoutDate, String key, String clientIP, HashMap headers) throws PalioException{
    super(instance);

    // When clustered, the parameters come from the cluster's copy for this session ID; if the
    // cluster returns null, or there is no cluster, an empty map is used.
    Cluster cluster = instance.getCluster();
    if (cluster != null) {
      HashMap map = cluster.querySessionParams(ID);
      paramsMap = (map != null) ? map : new HashMap();
    }
    else {
      paramsMap = new HashMap();
    }

    this.ID = ID;
    this.key = key;
    this.loginDate = loginDate;
    this.lastActivated = lastActivated;
    this.clientIP = clientIP;
    this.headers = headers;
    this.logoutDate = logoutDate;
    this.userID = userID;

    // Only a still-open session is checked. A timed-out one is logged out now, which also removes
    // it from its user. Otherwise the user's name is copied, the session is registered with the
    // user and authorization is built from the user.
    if (logoutDate == null) {
      if (isTimeOut()) {
        logout();
      }
      else if (userID != null) {
        PUser user = instance.getUser(userID);
        userName = user.getName();
        user.addSession(ID);
        authorize(user);
      }
    }
  }

  public PSession(Instance instance,PUser user,String clientIP, HashMap headers) throws PalioException{
    super(instance);
    this.paramsMap = new HashMap();
    // The ID comes from the connector, and the session is stored before it is cached and before
    // authorization.
    this.ID = instance.getPalioConnector().getFreeSessionID();
    this.key = generateKey();
    loginDate = new Date();
    this.lastActivated = loginDate;
    this.clientIP = clientIP;
    this.headers = headers;
    userID = (user != null) ? user.getID() : null;

    instance.getPalioConnector().putSession(this);
    // 13 = session cache type
    instance.addToCache(Instance.SESSION,this,this.ID);

    if (user != null) {
      userName = user.getName();
      authorize(user);
      palio.Logger.info(instance,new StringBuffer(128).
                        append("Login user ").append(userName).
                        append(" (session ").append(ID).
                        append(")").toString());
    }
    else {
      palio.Logger.info(instance,new StringBuffer(128).
                        append("Login empty session ").append(ID).toString());
    }
  }

  /**
   * Does nothing, so session role changes are not written to the database through this hook.
   */
  protected final void addDBRole(Long roleID, Long regionID) {
  }

  protected final void removeDBRole(Long roleID, Long regionID) {
  }

  /**
   * The true flag marks an addition; Instance.SESSION and this ID tell other nodes which session
   * the role applies to.
   */
  protected void addClusterRole(Cluster cluster, Long roleID, Long regionID) {
    cluster.sendAddOrRemoveRoleAuthorization(true, Instance.SESSION, ID, roleID, regionID);
  }

  protected void removeClusterRole(Cluster cluster, Long roleID, Long regionID) {
    cluster.sendAddOrRemoveRoleAuthorization(false, Instance.SESSION, ID, roleID, regionID);
  }

  public final Long getID() {
    return ID;
  }

  public final String getKey() {
    return key;
  }

  public final Date getLoginDate() {
    return loginDate;
  }

  public final Date getLastActivated() {
    return lastActivated;
  }

  public final String getClientIP() {
    return clientIP;
  }

  public final HashMap getHTTPHeaders() {
    return headers;
  }

  public final Date getLogoutDate() {
    return logoutDate;
  }

  public final Long getUserID() {
    return userID;
  }

  public final String getUserName() {
    return userName;
  }

  public final PUser getUser() throws PalioException {
    return instance.getUser(userID);
  }

  /**
   * Only an anonymous session can take a user; a second call throws RuntimeException, so the user
   * is fixed once set.
   */
  final void setUser(PUser user) throws PalioException {
    if (userID == null) {
      userID = user.getID();
      userName = user.getName();
      authorize(user);
      instance.getPalioConnector().setUserSession(this);

      Logger.info(instance,new StringBuffer(128).
                  append("Login user ").append(user.getName()).
                  append(" (existing session ").append(ID).
                  append(")").toString());
    }
    else {
      throw new RuntimeException("User can be assigned only to anonymous session.");
    }
  }

  /**
   * Updates the local time, persists it and broadcasts it; activateExternal only sets the time.
   */
  public final void activate() throws PalioException {
    lastActivated = new Date();
    instance.getPalioConnector().activateSession(this);

    Cluster cluster = instance.getCluster();
    if (cluster != null) {
      cluster.sendSessionActivated(ID, lastActivated);
    }
  }

  public final void activateExternal(Date lastActivated) {
    this.lastActivated = lastActivated;
  }

  /**
   * A user's own timeout applies unless it is -1, which falls back to the instance maximum;
   * anonymous sessions use the instance maximum. A timeout of zero or below never expires. With a
   * timeout of 1800000 ms, a session idle for 1800001 ms has timed out, and one idle for exactly
   * 1800000 ms has not.
   */
  public final boolean isTimeOut() throws PalioException {
    long currTime = System.currentTimeMillis();
    long timeout = 0;
    if (userID != null) {
      timeout = instance.getUser(userID)._getSessionTimeout();
      if (timeout == -1) {
        timeout = instance.getMaxInactiveTime();
      }
    }
    else {
      timeout = instance.getMaxInactiveTime();
    }
    if (timeout > 0 && (currTime - lastActivated.getTime()) > timeout) {
      return true;
    }
    else {
      return false;
    }
  }

  public final boolean isAlive() {
    if (logoutDate == null) return true;
    else return false;
  }

  public final void logout() {
    logout(true);
  }

  /**
   * The logoutDate guard makes repeat calls do nothing. When remove is false, the session stays in
   * the user's list. A failed user lookup or connector close is only logged, so the cluster notice
   * and the clearing of the current request's session still happen.
   */
  final void logout(boolean remove) {
    if (logoutDate == null) {
      logoutDate = new Date();
      if (userID != null) {
        try {
          PUser user = instance.getUser(userID);
          if (remove) {
            user.removeSession(ID);
          }

          Logger.info(instance,new StringBuffer(128).
                      append("Logout user ").append(user.getName()).
                      append(" (session ").append(ID).
                      append(")").toString());

          user.setLastLogin(loginDate);
        } catch (PalioException ex) {
          Logger.error(instance,new StringBuffer(128).
                       append("Logout userID ").append(userID).
                       append(" (session: ").append(ID).
                       append(") ").toString(),ex);
        }
      }
      else {
        Logger.info(instance,new StringBuffer(128).
                    append("Logout empty session ").append(ID).toString());
      }
      try {
        instance.getPalioConnector().closeSession(this);
      } catch (Exception e) {
        Logger.warn(instance,new StringBuffer(128).
                    append("Logout userID ").append(userID).
                    append(" (session: ").append(ID).
                    append(") ").
                    append(e.toString()).
                    toString());
      }

      Cluster cluster = instance.getCluster();
      if (cluster != null) {
        cluster.sendSessionLogout(ID, logoutDate);
      }

      Current current = Instance.getCurrent();
      if (current != null && current.getSession() == this) {
        current.setSession(null);
      }
    }
  }

  /**
   * Sets the date without checking it first and without persisting or broadcasting it, then takes
   * the session off its user.
   */
  public void logoutExternal(Date logoutDate) {
    this.logoutDate = logoutDate;
    try {
      if (userID != null) {
        instance.getUser(userID).removeSession(ID);
      }
    }
    catch (PalioException ex) {
      Logger.fatal(instance,"Can't get User :"+userID,ex);
    }
  }

  public final Object getParam(String name) {
    return paramsMap.get(name);
  }

  /**
   * Returns the live map; changes made through it are not sent to the cluster.
   */
  public HashMap getParams(){
    return this.paramsMap;
  }

  /**
   * Broadcasts each change. setParamExternal stores locally only, so applying a received change
   * does not echo it back.
   */
  public final void setParam(String name, Object value) {
    paramsMap.put(name, value);

    Cluster cluster = instance.getCluster();
    if (cluster != null) {
      cluster.sendSessionParameter(ID, name, value);
    }
  }

  public final void setParamExternal(String name, Object value) {
    paramsMap.put(name, value);
  }

  // ------------------- Serializion ---------------------------
  private void writeObject(ObjectOutputStream stream) throws IOException {
    // readObject reads these fields in the same order. Neither instance nor superclass state is
    // written here, so setInstance is needed after reading.
    stream.writeObject(ID);
    stream.writeObject(key);
    stream.writeObject(clientIP);
    stream.writeObject(headers);

    stream.writeObject(loginDate);

    stream.writeObject(paramsMap);
    stream.writeObject(lastActivated);
    stream.writeObject(logoutDate);

    stream.writeObject(userID);
    stream.writeObject(userName);
  }
  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
    ID = (Long)stream.readObject();
    key = (String)stream.readObject();
    clientIP = (String)stream.readObject();
    headers = (HashMap)stream.readObject();

    loginDate = (Date)stream.readObject();

    paramsMap = (HashMap)stream.readObject();
    lastActivated = (Date)stream.readObject();
    logoutDate = (Date)stream.readObject();

    userID = (Long)stream.readObject();
    userName = (String)stream.readObject();
  }
  public void setInstance(Instance instance) {
    this.instance = instance;
  }

  @Override
  public String toString() {
    // Yields "Session: 5" for an anonymous session, or "Session: 5 user:7(name)" when a user is
    // set.
    StringBuffer buf = new StringBuffer(128).append("Session: ").append(ID);
    if (userID != null) {
      buf.append(" user:").append(userID).append('(').append(userName).append(')');
    }
    return buf.toString();
  }

  /**
   * Drops the role from the inherited role map and rebuilds privileges; unlike the role hooks
   * above, this sends nothing to the cluster.
   */
  public final void removeRole(Long roleID) throws PalioException{
    rolesRegions.remove(roleID);
    rebuildPrivs();
  }
}
