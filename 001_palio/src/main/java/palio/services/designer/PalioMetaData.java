/*
 * Declares the "palio.designer" context schema: the pools of designer-editable elements, their
 * attributes and the references between them. A single instance is built eagerly in a static
 * field, and the private constructor creates pools in an order where every pool looked up by name
 * through getPool already exists. createPalioPool gives element pools common attributes and
 * default values for new objects. Static accessors expose selected pools of that singleton, cast
 * to concrete pool classes.
 */
package palio.services.designer;

import java.math.BigInteger;
import java.util.Date;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

public class PalioMetaData extends StandardContextMetaData {
    static final long serialVersionUID = -3238086100140334444L;

    /**
     * Created during class initialization, so the whole schema is built on first use of the class.
     */
    private static final ContextMetaData instance = new PalioMetaData();

    public static ContextMetaData getInstance() {
        return instance;
    }

    /**
     * Call order matters: later steps fetch earlier pools by name, e.g. createPages needs
     * "objects" and "mime types", createRoles needs "privs" from createPages, and
     * createDesignerEnvironment needs "types".
     */
    private PalioMetaData() {
        super("palio.designer");

        // ===========================================================================
        // query-elements
        createTypes();
        // Long-keyed dictionary that pages and media later reference as "mimeType".
        createDictionary("mime types", Long.class);

        // ===========================================================================
        // SQL-objects
        createObjects();
        createPages();

        createRoles();

        // media
        createMedia();

        // tasks
        createTasks();

        createGlobals();

        // ===========================================================================
        // environment
        createDesignerEnvironment();
    }

    private void createTypes() {
        StandardPool pool = createSimplePool("types", Long.class);
        pool.addParentReference();
        pool.addAttribute("name", String.class);
        pool.addAttribute("code", String.class);
        pool.addAttribute("description", String.class);
    }


    /**
     * Creates a Long-keyed simple pool that always has a name attribute, plus a reference to
     * "types" when useTypes, description when useDescriptions, and code when useCodes; createTypes
     * must therefore run first. For ("objects", "Nowy obiekt", true, true, true), a new object
     * gets name "Nowy obiekt" and code "NEW_ELEMENT".
     */
    private StandardPool createPalioPool(String name, final String defaultName, boolean useTypes, boolean useDescriptions, final boolean useCodes) {
        SimplePool pool = createSimplePool(name, Long.class, new OmeaObjectFactory() {
            public OmeaObject createObject(OmeaObjectId id, boolean exists) throws OmeaException {
                // Creation is delegated to the standard cube factory and the defaults are then
                // set, whether exists is true or false.
                OmeaObject object = StandardPool.cubeFactory.createObject(id, exists);
                if (defaultName != null)
                    object.setAttribute("name", defaultName);
                if (useCodes)
                    object.setAttribute("code", "NEW_ELEMENT");
                return object;
            }

            // Signing is passed to the standard factory unchanged.
            public void signObject(OmeaObject object) {
                StandardPool.cubeFactory.signObject(object);
            }
        });

        pool.addAttribute("name", String.class);
        if (useTypes)
            pool.addReference("type", (StandardPool) getPool("types"));
        if (useDescriptions)
            pool.addAttribute("description", String.class);
        if (useCodes)
            pool.addAttribute("code", String.class);
        return pool;

    }

    private void createObjects() {
        StandardPool pool = createSimplePool("object-types", Long.class);
        pool.addAttribute("name", String.class, true);

        // An object's tag is kept in a separate pool and linked both ways: objects.tag points to a
        // tag entry and its master points back to the object.
        pool = createPalioPool("objects", "Nowy obiekt", true, true, true);
        StandardPool tagPool = createSimplePool("object tags", Long.class);
        pool.addReference("tag", tagPool, true);
        pool.addAttribute("compression", Boolean.class);
        pool.addReference("object-type", (StandardPool) getPool("object-types"));
        tagPool.addAttribute("content", String.class);
        tagPool.addReference("master", pool, true);
    }

    private void createPages() {
        StandardPool pool = createPalioPool("pages", "Nowa strona", true, true, true);
        // Header and body both point into the objects pool, so createObjects must run first.
        pool.addReference("header", (StandardPool) getPool("objects"));
        pool.addReference("body", (StandardPool) getPool("objects"));
        pool.addReference("mimeType", (StandardPool) getPool("mime types"));

        pool.addAttribute("protected", Boolean.class);
        pool.addAttribute("noChecksum", Boolean.class);
        pool.addAttribute("binary", Boolean.class);

        // privs
        pool = createSimplePool("privs", Long.class);
        pool.addAttribute("name", String.class);
        pool.addAttribute("description", String.class);

        // pages-privs
        createPairPool("pages privs", (StandardPool) getPool("pages"), pool, "page", "priv");
    }

    private void createRoles() {
        // roles
        StandardPool pool = createSimplePool("roles", Long.class);
        pool.addAttribute("name", String.class);
        pool.addAttribute("displayName", String.class);
        pool.addAttribute("description", String.class);

        // privs-roles
        createPairPool("privs roles", (StandardPool) getPool("privs"), pool, "priv", "role");
    }

    private void createMedia() {
        // A null defaultName means new media get no preset name; binary content is kept in a
        // separate pool, as tags are.
        StandardPool pool = createPalioPool("media", null, true, true, true);
        StandardPool contentPool = createSimplePool("media contents", Long.class);
        contentPool.addAttribute("content", byte[].class);
        contentPool.addReference("master", pool, true);

        pool.addAttribute("fileName", String.class);
        pool.addAttribute("lastUpdated", Date.class);
        pool.addAttribute("docSize", BigInteger.class);

        pool.addReference("mimeType", (StandardPool) getPool("mime types"));
        pool.addReference("content", contentPool, true);
    }

    private void createTasks() {
        // Neither task pool uses types or codes, so new groups and tasks get a default name but no
        // "NEW_ELEMENT" code.
        StandardPool pool = createPalioPool("tasks-groups", "Nowa grupa", false, true, false);
        pool.addAttribute("name", String.class);

        pool = createPalioPool("tasks", "Nowe zadanie", false, true, false);
        pool.addAttribute("active", Boolean.class);
        pool.addAttribute("startDate", Date.class);
        // Tasks reference objects and groups, so this must follow createObjects and the group pool
        // above.
        pool.addReference("object", (StandardPool) getPool("objects"));
        pool.addReference("group", (StandardPool) getPool("tasks-groups"));
        pool.addAttribute("period", BigInteger.class);
    }

    private void createGlobals() {
        // Globals are keyed by String rather than Long.
        SimplePool pool = createSimplePool("globals", String.class);
        pool.addAttribute("value", String.class);
        pool.addAttribute("default_value", String.class);
        pool.addAttribute("description", String.class);
    }

    private void createDesignerEnvironment() {
        SimplePool pool = createSimplePool("patches", Long.class);
        pool.addParentReference();
        pool.addAttribute("name", String.class);
        pool.addAttribute("description", String.class);
        pool.addAttribute("startDate", Date.class);
        pool.addAttribute("endDate", Date.class);

        pool = createSimplePool("designer-users", Long.class);
        pool.addAttribute("login", String.class);
        pool.addAttribute("createDate", Date.class);
        pool.addAttribute("firstName", String.class);
        pool.addAttribute("lastName", String.class);
        pool.addAttribute("description", String.class);
        pool.addAttribute("locked", Boolean.class);

        pool = createSimplePool("designer-roles", Long.class);
        // Each designer role points to one designer user, so designer-users must exist first.
        pool.addReference("user", (StandardPool) getPool("designer-users"));
        pool.addAttribute("systemId", String.class);

        // Pairs designer users with types, so both pools must already exist.
        createPairPool("designer-users-types", (StandardPool) getPool("designer-users"), (StandardPool) getPool("types"), "user", "type");

        pool = createSimplePool("designer-history", Long.class);
        // The target element is stored as pool name and id strings rather than as a reference, so
        // an entry can point into any pool.
        pool.addAttribute("objectPool", String.class);
        pool.addAttribute("objectID", String.class);
        pool.addAttribute("operationType", String.class);
        pool.addAttribute("operationDate", Date.class);
        pool.addReference("patch", (StandardPool) getPool("patches"));
        pool.addReference("user", (StandardPool) getPool("designer-users"));
    }

    /**
     * Accessors look up pools on the singleton by the same names used above; a renamed pool must
     * be changed in both places.
     */
    public static SimplePool patches() {
        return (SimplePool) instance.getPool("patches");
    }

    public static SimplePool designerUsers() {
        return (SimplePool) instance.getPool("designer-users");
    }

    public static SimplePool designerRoles() {
        return (SimplePool) instance.getPool("designer-roles");
    }

    public static PairPool designerUsersTypes() {
        return (PairPool) instance.getPool("designer-users-types");
    }

    public static SimplePool designerHistory() {
        return (SimplePool) instance.getPool("designer-history");
    }

    public static SimplePool objectTypes() {
        return (SimplePool) instance.getPool("object-types");
    }

    /**
     * Returns the pool built by createPalioPool, which is created as a SimplePool.
     */
    public static SimplePool objects() {
        return (SimplePool) instance.getPool("objects");
    }
}
