/*
 * Declares the database operations Palio needs for its element types on top of SQLConnectable:
 * tree types, pages, objects, media, MIME types, roles, privileges, regions, users and sessions.
 * Lookups return the matching p-element, collections, or linked lists. Write operations take
 * numeric ids and plain values and report errors as PalioException. putMedia, putObject and
 * updateDatabase share their names and signatures with the methods overridden in OracleConnector.
 */
package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import palio.PalioException;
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
 * Every method declares PalioException, so callers handle database failures through that one type.
 */
public interface PalioConnectable extends SQLConnectable {

  // TreeType
  public PTreeType getTreeType(Long treeTypeID) throws PalioException;

  // Page

  public Collection getAllPages() throws PalioException;

  /**
   * Elements are looked up by a Long id; roles, privileges, regions and users can also be found by
   * their String name through the overloads below.
   */
  public PPage getPage(Long iD) throws PalioException;

  /**
   * Takes the visit count and the last-visit time as explicit values, not as an increment.
   */
  public void visitingPage(Long pageID, Long visitedCount, Date lastVisited)
      throws PalioException;

  // Objects
  public Collection<PObject> getAllObjects() throws PalioException;

  /**
   * getAllObjects is the only collection getter typed by its element; the other Collection and
   * LinkedList results are raw, so callers must cast their elements.
   */
  public PObject getObject(Long iD) throws PalioException;

  // Media
  public Collection getAllMedia() throws PalioException;

  public PMedia getMedia(Long iD) throws PalioException;

  // MimeType
  public PMimeType getMimeType(Long iD) throws PalioException;

  // Role
  public Collection getAllRoles() throws PalioException;

  public PRole getRole(Long iD) throws PalioException;

  public PRole getRole(String name) throws PalioException;

  /**
   * A role is granted to a user within a region, so all three ids are needed, and
   * removeRoleFromUser takes the same three.
   */
  public void addRoleToUser(Long userID, Long roleID, Long regionID)
      throws PalioException;

  public void removeRoleFromUser(Long userID, Long roleID, Long regionID)
      throws PalioException;

  public Collection getAllPrivs() throws PalioException;

  public PPriv getPriv(Long id) throws PalioException;

  public PPriv getPriv(String name) throws PalioException;

  // Regions

  public PRegion getRegion(Long id) throws PalioException;

  public PRegion getRegion(String name) throws PalioException;

  // User

  public PUser getUser(Long id) throws PalioException;

  public PUser getUser(String name) throws PalioException;

  /**
   * The password is passed as a byte array, not a String; the expiry settings are given alongside
   * it.
   */
  public void addUser(Long id, String name, byte[] password,
                      Date expireDate, Long expireSessions, Long sessionTimeout)
      throws PalioException;

  /**
   * The field to change is named by a String and its value is passed as an Object, so matching the
   * value to the field is left to the implementation.
   */
  public void updateUser(Long id, String field, Object value)
      throws PalioException;

  public void removeUser(Long id) throws PalioException;

  public void lockUser(Long id) throws PalioException;

  public void unlockUser(Long id) throws PalioException;

  public Long getFreeUserID() throws PalioException;

  // Sessions

  public PSession getSession(Long iD) throws PalioException;

  public void putSession(PSession session) throws PalioException;

  public void activateSession(PSession session) throws PalioException;

  public void setUserSession(PSession session) throws PalioException;

  /**
   * Returns an int, unlike the other session methods, which take or return a PSession or a Long
   * id.
   */
  public int loadSessions() throws PalioException;

  public void closeSession(PSession session) throws PalioException;

  public Long getFreeSessionID() throws PalioException;

  public LinkedList getRolesList() throws PalioException;

  public Long getFreeRoleID() throws PalioException;

  /**
   * This overload takes a parentID; the one below leaves it out.
   */
  public void createRole(Long id,
                         String name,
                         String displayName,
                         String description,
                         Long parentID)
      throws PalioException;

  public void createRole(Long id,
                         String name,
                         String displayName,
                         String description)
      throws PalioException;

  public void deleteRole(Long roleID) throws PalioException;

  public LinkedList getPrivsList() throws PalioException;

  public LinkedList getRolePrivs(Long roleID)
      throws PalioException;

  public Long getFreePrivID() throws PalioException;

  public void createPriv(Long id,
                         String name,
                         String description)
      throws PalioException;

  public void deletePriv(Long privID) throws PalioException;

  /**
   * Links a privilege to a role by their two ids, and remPrivFromRole takes the same pair.
   */
  public void addPrivToRole(Long roleID, Long privID) throws PalioException;

  public void remPrivFromRole(Long roleID, Long privID) throws PalioException;

  /**
   * A region is created with a parentID, in the same way as the first createRole overload.
   */
  public void createRegion(Long id,
                           String name,
                           String displayName,
                           Long parentID)
      throws PalioException;

  public void deleteRegion(Long regionID)
      throws PalioException;

  public Long getFreeRegionID() throws PalioException;

  /**
   * Both putMedia and putObject take the whole element; in OracleConnector they write its row and
   * then its LOB content.
   */
  public void putMedia(PMedia media) throws PalioException;

  public void putObject(PObject object) throws PalioException;

  public void updateDatabase() throws PalioException;
}
