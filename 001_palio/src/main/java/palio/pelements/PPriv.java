/*
 * Holds a privilege's ID and name; the constructor takes a description but keeps nothing of it.
 */
package palio.pelements;

import java.io.Serializable;

/** A privilege of the instance (P_PRIVS). */
public final class PPriv implements Serializable, PNamedElement {
  private Long ID;
  private String name;

  public PPriv(Long ID, String name, String description) {
    this.ID = ID;
    this.name = name;
  }

  public final Long getID() {
    return ID;
  }

  public final String getName() {
    return name;
  }
}
