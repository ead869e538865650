/*
 * Holds one node of the type tree: its own ID, its parent's ID, its name and its code, all set
 * once by the constructor and read through getters.
 */
package palio.pelements;

import java.io.Serializable;

import palio.Instance;

/** A node of the instance's tree of types (P_TREE_TYPES) under which objects, pages and media live. */
public final class PTreeType implements Serializable, PElement {
  private transient Instance instance;
  private Long ID;
  private Long parentID;
  private String name;
  private String code;

  public PTreeType(Instance instance, Long ID, Long parentID, String name, String code) {
    this.instance = instance;
    this.ID = ID;
    this.parentID = parentID;
    this.name = name;
    this.code = code;
  }

  public final Long getID() {
    return ID;
  }

  public final Long getParentID() {
    return parentID;
  }

  public final String getName() {
    return name;
  }

  public final String getCode() {
    return code;
  }

  /**
   * Restores the transient instance reference, which is null after deserialization.
   */
  public void setInstance(Instance instance) {
    this.instance = instance;
  }
}
