package torn.omea.gui.models;

import java.util.Set;

import torn.omea.gui.ObjectSpace;

/**
 * A set of objects of one space, loaded lazily: reading it starts the loading; listeners hear
 * each object coming in or going out.
 */
public interface ObjectSetModel<O> extends ObjectTransferModel {
    ObjectSpace getSpace();

    boolean contains(Object object);
    Set<O> getObjects();

    void addObjectSetListener(ObjectSetListener<? super O> l);
    void removeObjectSetListener(ObjectSetListener<? super O> l);

    /** Drops the content and loads it anew. */
    void resetAll();
    void startLazyLoading();

    default int getObjectCount() {  return getObjects().size();  }
}
