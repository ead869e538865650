package palio.pelements;

/**
 * An element of an instance known by its name too.
 */
public interface PNamedElement extends PElement {
  String getName();
}
