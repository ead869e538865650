package palio.services.portal.agents;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.server.sql.SQLTable;

/**
 * The versioner's pools in the palio database: versions in DS_VERSIONS, version files in DS_VERSION_FILES (whose
 * CONTENT, the file itself, is outside the model).
 */
public class VersionerDatabase extends SQLConnectorDatabase {
    public VersionerDatabase(SQLConnector connector) {
        super(VersionerMetaData.getInstance(), connector);

        SQLTable pool = addSimpleTable("versions", "DS_VERSIONS");
        pool.mapReference("parent", "parent_id");
        pool.generic("name");
        pool.generic("description");
        pool.timestamp("create-date", "create_date");

        pool = addSimpleTable("files", "DS_VERSION_FILES");
        pool.timestamp("create-date", "create_date");
        pool.mapReference("version", "version_id");
        pool.mapReference("diff-version", "diff_version_id");
    }
}
