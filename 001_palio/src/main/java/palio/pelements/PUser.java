package palio.pelements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;

/**
 * A portal user (P_USERS) with his roles in regions. P_USERS.PASSWORD holds the digest (the instance's
 * algorithm, MD5 by default) of the UTF-8 bytes of the password; STATUS is N normal, L locked, D deleted;
 * SESSION_TIMEOUT is in minutes (null: the instance's timeout).
 */
public final class PUser extends Authorization implements PNamedElement {
  private Long ID;
  private String login;
  private byte[] password;
  private Date expireDate;
  private Long maxSessions;
  private Long sessionTimeout;
  private String status;
  /**
   * IDs of this user's sessions, counted against MAX_SESSIONS; access is guarded by the set's own
   * lock.
   */
  private final HashSet sessions = new HashSet();

  public PUser(Instance instance, Long ID, String login, byte[] password, Date expireDate, Long expireSessions,
      Long maxSessions, Long sessionTimeout, Date lastLogin, Date lastWrongLogin, String status,
      LinkedList rolesRegionsRows) {
    super(instance);
    this.ID = ID;
    this.login = login;
    this.password = password;
    this.expireDate = expireDate;
    this.maxSessions = maxSessions;
    this.sessionTimeout = sessionTimeout;
    this.status = status;
    // Rows are {role ID, region ID}; the regions of one role collect in one set, and duplicates
    // collapse.
    for (Iterator iter = rolesRegionsRows.iterator(); iter.hasNext(); ) {
      Object[] row = (Object[])iter.next();
      HashSet regions = (HashSet)rolesRegions.get(row[0]);
      if (regions == null) {
        rolesRegions.put(row[0], regions = new HashSet());
      }
      regions.add(row[1]);
    }
  }

  protected void addDBRole(Long roleID, Long regionID) throws PalioException {
    instance.getPalioConnector().addRoleToUser(ID, roleID, regionID);
  }

  protected void removeDBRole(Long roleID, Long regionID) throws PalioException {
    instance.getPalioConnector().removeRoleFromUser(ID, roleID, regionID);
  }

  protected void addClusterRole(Cluster cluster, Long roleID, Long regionID) {
    cluster.sendAddOrRemoveRoleAuthorization(true, Instance.USER, ID, roleID, regionID);
  }

  protected void removeClusterRole(Cluster cluster, Long roleID, Long regionID) {
    cluster.sendAddOrRemoveRoleAuthorization(false, Instance.USER, ID, roleID, regionID);
  }

  public final Long getID() {
    return ID;
  }

  public final String getName() {
    return login;
  }

  /** Logs in with a password; a wrong one is written as LAST_WRONG_LOGIN and refused with "BadLogin". */
  public final PSession login(String password, String clientIP, HashMap headers, PSession current)
    throws PalioException {
    // The password is checked before the status, so a locked user with a wrong password gets
    // BadLogin.
    if (!checkPassword(password)) {
      instance.getPalioConnector().updateUser(ID, "LAST_WRONG_LOGIN", new Date());
      Logger.warn(instance, "Wrong password of user " + login);
      throw new PalioException("BadLogin", login);
    }
    return login(clientIP, headers, current);
  }

  /**
   * Logs in without a password: the anonymous current session gets the user, else a new session is made
   * (a current session of a user is logged out first). Refuses a locked, deleted or expired user and one
   * that has reached MAX_SESSIONS live sessions.
   */
  public final PSession login(String clientIP, HashMap headers, PSession current) throws PalioException {
    // Null or any status but N is refused; D gives the same BadLogin as a wrong password.
    if (!"N".equals(status)) {
      throw new PalioException("L".equals(status) ? "LockedUser" : "BadLogin", login);
    }
    if (expireDate != null && expireDate.before(new Date())) {
      throw new PalioException("ExpiredUser", login);
    }
    // A session of a user is logged out before the limit is checked.
    if (current != null && current.isAlive() && current.getUserID() != null) {
      current.logout();
    }
    // A null or non-positive MAX_SESSIONS means no limit; with 2 and two sessions recorded, login
    // fails.
    if (maxSessions != null && maxSessions.longValue() > 0 && getSessionsCount() >= maxSessions.longValue()) {
      throw new PalioException("TooManySessions", login);
    }
    PSession session;
    // A live anonymous session is reused, keeping its ID and cookies.
    if (current != null && current.isAlive()) {
      current.setUser(this);
      session = current;
    }
    else {
      session = new PSession(instance, this, clientIP, headers);
    }
    addSession(session.getID());
    return session;
  }

  private boolean checkPassword(String given) throws PalioException {
    if (password == null || given == null) {
      return false;
    }
    try {
      // A new digest of the instance's algorithm avoids locking the shared one; isEqual compares
      // every byte.
      MessageDigest digest = MessageDigest.getInstance(instance.getMessageDigest().getAlgorithm());
      return MessageDigest.isEqual(digest.digest(given.getBytes(StandardCharsets.UTF_8)), password);
    } catch (NoSuchAlgorithmException ex) {
      throw new PalioException(ex);
    }
  }

  public final int getSessionsCount() {
    synchronized (sessions) {
      return sessions.size();
    }
  }

  public final void addSession(Long sessionID) {
    synchronized (sessions) {
      sessions.add(sessionID);
    }
  }

  public final void removeSession(Long sessionID) {
    synchronized (sessions) {
      sessions.remove(sessionID);
    }
  }

  /** Writes the login date of a session ending now as LAST_LOGIN. */
  public final void setLastLogin(Date lastLogin) throws PalioException {
    instance.getPalioConnector().updateUser(ID, "LAST_LOGIN", lastLogin);
  }

  /** The session time-out in milliseconds, -1 for the instance's default. */
  public final long _getSessionTimeout() {
    // Minutes to milliseconds: 30 gives 1,800,000; null or negative gives -1, and 0 stays 0.
    return sessionTimeout == null || sessionTimeout.longValue() < 0 ? -1 : sessionTimeout.longValue() * 60000L;
  }

  public void setInstance(Instance instance) {
    this.instance = instance;
  }
}
