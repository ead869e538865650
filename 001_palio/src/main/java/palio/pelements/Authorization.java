package palio.pelements;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;

/** Roles (each in a set of regions) of a user or a session and the privileges they give. */
public abstract class Authorization implements Serializable {
  protected transient Instance instance;
  protected HashMap rolesRegions = new HashMap(); // role ID -> HashSet of region IDs
  private transient HashSet privs;

  protected Authorization(Instance instance) {
    this.instance = instance;
  }

  protected abstract void addDBRole(Long roleID, Long regionID) throws PalioException;

  protected abstract void removeDBRole(Long roleID, Long regionID) throws PalioException;

  protected abstract void addClusterRole(Cluster cluster, Long roleID, Long regionID);

  protected abstract void removeClusterRole(Cluster cluster, Long roleID, Long regionID);

  /** Takes over the roles of the user (a session logging in). */
  protected final void authorize(PUser user) throws PalioException {
    rolesRegions.clear();
    for (Iterator iter = user.rolesRegions.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry)iter.next();
      rolesRegions.put(entry.getKey(), new HashSet((HashSet)entry.getValue()));
    }
    rebuildPrivs();
  }

  /**
   * Recomputes the privileges: those of every held role and of every role below it
   * (a role has the privileges of its sub-roles, as in Instance.rebuildPrivsToRolesHierarchy).
   */
  protected final void rebuildPrivs() throws PalioException {
    HashSet newPrivs = new HashSet();
    if (!rolesRegions.isEmpty()) {
      HashMap roles = new HashMap();
      for (Iterator iter = instance.getPalioConnector().getAllRoles().iterator(); iter.hasNext(); ) {
        PRole role = (PRole)iter.next();
        roles.put(role.getID(), role);
      }
      for (Iterator iter = roles.values().iterator(); iter.hasNext(); ) {
        PRole role = (PRole)iter.next();
        for (PRole up = role; up != null; up = (PRole)roles.get(up.getParentID())) {
          if (rolesRegions.containsKey(up.getID())) {
            for (Iterator privIter = role.getPrivsIterator(); privIter.hasNext(); ) {
              newPrivs.add(privIter.next());
            }
            break;
          }
        }
      }
    }
    privs = newPrivs;
  }

  public final boolean hasPriv(Long privID) {
    if (privs == null) {
      try {
        rebuildPrivs();
      } catch (PalioException ex) {
        Logger.error(instance, "Can't compute privileges of " + this, ex);
        return false;
      }
    }
    return privs.contains(privID);
  }
}
