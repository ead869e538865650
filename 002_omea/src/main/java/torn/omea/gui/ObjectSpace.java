package torn.omea.gui;

/**
 * The objects a model deals with: tells whether an object belongs to them.
 */
public interface ObjectSpace {
    boolean isValid(Object object);
    Class<? extends Object> commonClass();
}
