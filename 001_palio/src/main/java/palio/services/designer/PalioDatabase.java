/*
 * Maps the designer's logical pools onto database tables when a PalioDatabase is built over an SQL
 * connector, with pool definitions taken from the PalioMetaData singleton. The constructor
 * registers each table and then binds its fields to columns as plain values, timestamps, dates,
 * large text or bytes, references to other pools, or phantom fields on ID. Each mapping call acts
 * on whichever table the pool variable holds at that moment, so a field line must stay below the
 * table it belongs to. Most tables go through addSimpleTable, while join tables and the globals
 * table are built directly with their own identity.
 */
package palio.services.designer;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.sql.SQLTable;

public class PalioDatabase extends SQLConnectorDatabase {
    public PalioDatabase(SQLConnector connector) {
        super(PalioMetaData.getInstance(), connector);

        // ===========================================================================
        // query-elements
        SQLTable pool = addSimpleTable("types", "P_TREE_TYPES");
        pool.generic("name");
        pool.generic("description");
        pool.generic("code");
        pool.mapReference("parent", "parent_id");

        // pages
        pool = addSimpleTable("pages", "P_PAGES");
        pool.generic("name");
        pool.generic("code");
        pool.mapReference("type", "p_tree_type_id");
        pool.mapReference("body", "p_object_id_body");
        pool.mapReference("header", "p_object_id_header");
        pool.mapReference("mimeType", "p_mime_type_id");
        // Two-argument calls name the column explicitly, as protected stored in IS_PROTECTED,
        // while one-argument calls pass only the field name.
        pool.generic("protected", "IS_PROTECTED");
        pool.generic("noChecksum", "NO_CHECKSUM");
        pool.generic("binary", "IS_BINARY");

        // ===========================================================================
        // SQL-objects
        pool = addSimpleTable("object-types", "P_OBJECT_TYPES");
        pool.generic("name");

        // objects
        pool = addSimpleTable("objects", "P_OBJECTS");
        pool.generic("name");
        pool.generic("code");
        pool.generic("description");
        pool.generic("compression");
        pool.mapReference("type", "P_TREE_TYPE_ID");
        // The phantom tag field is tied to the ID column, the same column the object tags pool
        // below uses for its master field.
        pool.mapPhantom("tag", "ID");
        pool.mapReference("object-type", "TYPE_ID");

        // A second pool over the same P_OBJECTS table maps only the large tag column as content,
        // keeping it apart from the plain object fields and linking back through ID.
        pool = addSimpleTable("object tags", "P_OBJECTS");
        pool.largeText("content", "tag");
        pool.mapPhantom("master", "ID");

        // mime types
        pool = addSimpleTable("mime types", "p_mime_types");
        pool.generic("name");
        pool.generic("value");

        // media
        pool = addSimpleTable("media", "p_media");
        pool.generic("name");
        pool.generic("code");
        pool.generic("fileName", "file_name");
        pool.generic("description");
        pool.timestamp("lastUpdated", "LAST_UPDATED");
        pool.generic("docSize", "DOC_SIZE");
        pool.mapReference("type", "P_TREE_TYPE_ID");
        pool.mapReference("mimeType", "p_mime_type_id");
        // As with objects, content is a phantom on ID, and the bytes themselves are mapped by the
        // media contents pool over the same p_media table.
        pool.mapPhantom("content", "ID");

        pool = addSimpleTable("media contents", "p_media");
        pool.largeBytes("content", "content");
        pool.mapPhantom("master", "ID");

        // privs
        pool = addSimpleTable("privs", "p_privs");
        pool.generic("name");
        pool.generic("description");

        // This join table is built directly and registered with addTable, then keyed by the pair
        // of page and priv columns instead of going through addSimpleTable.
        pool = new SQLTable(metadata.getPool("pages privs"), "p_pages_privs");
        addTable(pool);
        pool.mapPairIdentity("page", "p_page_id", "priv", "p_priv_id");

        // roles
        pool = addSimpleTable("roles", "p_roles");
        pool.generic("name");
        pool.generic("displayName", "display_name");
        pool.generic("description");

        // Same pattern as pages privs, keyed by the pair of priv and role columns.
        pool = new SQLTable(metadata.getPool("privs roles"), "p_privs_roles");
        addTable(pool);
        pool.mapPairIdentity("priv", "p_priv_id", "role", "p_role_id");

        // tasks
        pool = addSimpleTable("tasks-groups", "P_TASK_GROUPS");
        pool.generic("description");
        pool.generic("name");

        pool = addSimpleTable("tasks", "P_TASKS");
        pool.generic("name");
        pool.generic("active");
        pool.generic("period");
        pool.generic("description");
        pool.mapReference("object", "object_id");
        pool.mapReference("group", "group_id");
        pool.timestamp("startDate", "start_date");

        // globals
        pool = new SQLTable(metadata.getPool("globals"), "P_GLOBAL_PARAMS");
        addTable(pool);
        // The name column is the key, with its handler chosen from the key class of the globals
        // pool; the cast throws ClassCastException if that pool is not a SimplePool.
        pool.mapSimpleIdentity("name", handler_generic(((SimplePool) metadata.getPool("globals")).getKeyClass()));
        pool.generic("value");
        pool.generic("default_value");
        pool.generic("description");

        // ===========================================================================
        // environment
        pool = addSimpleTable("patches", "DS_PATCHES");
        pool.generic("name");
        pool.generic("description");
        pool.mapReference("parent", "parent_id");
        pool.timestamp("startDate", "start_date");
        pool.timestamp("endDate", "end_date");

        // environment.users
        pool = addSimpleTable("designer-users", "DS_USERS");
        pool.generic("login");
        pool.date("createDate", "create_date");
        pool.generic("firstName", "first_name");
        pool.generic("lastName", "last_name");
        pool.generic("description");
        pool.generic("locked");

        pool = addSimpleTable("designer-roles", "DS_ROLES");
        pool.mapReference("user", "ds_user_id");
        pool.generic("systemId", "system_id");

        // Links designer users to tree types through a pair identity of DS_USER_ID and
        // P_TREE_TYPE_ID.
        pool = new SQLTable(metadata.getPool("designer-users-types"), "DS_USERS_TYPES");
        addTable(pool);
        pool.mapPairIdentity("user", "DS_USER_ID", "type", "P_TREE_TYPE_ID");

         // environment.history
        pool = addSimpleTable("designer-history", "DS_HISTORY");
        // objectPool and objectID are plain values rather than references, unlike patch and user
        // below.
        pool.generic("objectPool", "object_pool");
        pool.generic("objectID", "object_id");
        pool.generic("operationType", "OPERATION_TYPE");
        pool.timestamp("operationDate", "OPERATION_DATE");
        pool.mapReference("patch", "PATCH_ID");
        pool.mapReference("user", "USER_ID");
    }
}
