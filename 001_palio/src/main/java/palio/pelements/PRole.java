/*
 * Holds a role's ID, its parent role's ID and the set of privilege IDs it grants;
 * Authorization.rebuildPrivs walks parent IDs upward to find a held role above this one.
 */
package palio.pelements;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/** A role of the instance (P_ROLES): a parent role and the privileges it grants. */
public final class PRole implements Serializable, PNamedElement {
  private Long ID;
  private Long parentID;
  private String name;
  private HashSet privs = new HashSet();

  public PRole(Long ID, Long parentID, String name, String displayName, String description, LinkedList privRows) {
    this.ID = ID;
    this.parentID = parentID;
    this.name = name;
    // Each row is an array whose first element is taken as a privilege ID; the HashSet drops
    // duplicates.
    for (Iterator iter = privRows.iterator(); iter.hasNext(); ) {
      privs.add(((Object[])iter.next())[0]);
    }
  }

  public final Long getID() {
    return ID;
  }

  public final String getName() {
    return name;
  }

  public final Long getParentID() {
    return parentID;
  }

  public final Iterator getPrivsIterator() {
    return privs.iterator();
  }

  public final void addPriv(Long privID) {
    privs.add(privID);
  }
}
