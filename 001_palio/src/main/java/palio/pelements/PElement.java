package palio.pelements;

/**
 * An element of an instance identified by its ID.
 */
public interface PElement {
  /**
   * The identifier of this element within its instance.
   */
  Long getID();
}
