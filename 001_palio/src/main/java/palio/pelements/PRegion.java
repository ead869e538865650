package palio.pelements;

import java.io.Serializable;

/** A region of the instance (P_REGIONS), the scope in which a user holds a role. */
public final class PRegion implements Serializable, PNamedElement {
  private Long ID;
  private String name;

  public PRegion(Long ID, Long parentID, String name, String displayName) {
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
