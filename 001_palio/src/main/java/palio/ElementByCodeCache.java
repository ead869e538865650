/*
 * Maps element codes to IDs for one instance, with one map per element type: tree type, object,
 * page or media. preload fills a type's map with every CODE and ID row of its table.
 * getElementByCode checks the map first and otherwise queries the table by CODE, keeping the found
 * ID only when the instance caches code. An unknown code raises a PalioException with the type's
 * label and is never cached, so each lookup of it queries again.
 */
package palio;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Code -> ID of the tree types, objects, pages and media of an instance, read from the
 * CODE columns through the palio connector (kept when the instance caches code).
 */
public final class ElementByCodeCache {
    private final Instance instance;
    /**
     * Indexed by element type; each map is created on first use by cache().
     */
    private final HashMap[] caches = new HashMap[Instance.TREE_TYPE + 1];

    public ElementByCodeCache(Instance instance) {
        this.instance = instance;
    }

    private static String table(int elemType) throws PalioException {
        switch (elemType) {
            case Instance.TREE_TYPE:
                return "P_TREE_TYPES";
            case Instance.OBJECT:
                return "P_OBJECTS";
            case Instance.PAGE:
                return "P_PAGES";
            case Instance.MEDIA:
                return "P_MEDIA";
            default:
                throw new PalioException("No elements by code of type " + elemType);
        }
    }

    private static String notFoundLabel(int elemType) {
        switch (elemType) {
            case Instance.TREE_TYPE:
                return "Error.NoTreeType";
            case Instance.OBJECT:
                return "Error.NoObject";
            case Instance.PAGE:
                return "Error.NoPage";
            default:
                return "Error.NoMedia";
        }
    }

    /**
     * Synchronized on this object so two threads never create two maps for one type; reads and
     * writes of a map then lock that map itself.
     */
    private synchronized HashMap cache(int elemType) {
        if (caches[elemType] == null) {
            caches[elemType] = new HashMap();
        }
        return caches[elemType];
    }

    /** Reads the codes of all elements of the type. */
    public void preload(int elemType) throws PalioException {
        // Fills the map whatever cacheCode() says; table() is evaluated first, so a type outside
        // the four throws before the array is indexed.
        Iterator rows = instance.getPalioConnector().read("select CODE, ID from " + table(elemType)).iterator();
        HashMap cache = cache(elemType);
        synchronized (cache) {
            while (rows.hasNext()) {
                Object[] row = (Object[]) rows.next();
                cache.put(row[0], row[1]);
            }
        }
    }

    public Long getElementByCode(int elemType, String code) throws PalioException {
        // Called before cache() so a type outside the four throws PalioException instead of
        // indexing the caches array.
        String table = table(elemType);
        HashMap cache = cache(elemType);
        Long ID;
        synchronized (cache) {
            ID = (Long) cache.get(code);
        }
        if (ID == null) {
            Object[] row = instance.getPalioConnector().readLine("select ID from " + table + " where CODE = ?", new Object[]{code});
            if (row == null) {
                throw new PalioException(Messages.getLabel(notFoundLabel(elemType)), code);
            }
            ID = (Long) row[0];
            // Only IDs actually found are stored, and only for instances that cache code;
            // otherwise every call goes to the database.
            if (instance.cacheCode()) {
                synchronized (cache) {
                    cache.put(code, ID);
                }
            }
        }
        return ID;
    }

    public Long getObject(String code) throws PalioException {
        return getElementByCode(Instance.OBJECT, code);
    }

    public Long getPage(String code) throws PalioException {
        return getElementByCode(Instance.PAGE, code);
    }
}
