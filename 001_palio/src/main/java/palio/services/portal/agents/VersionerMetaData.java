/*
 * Builds the versioner's Omea model once, in a private constructor, and shares that single
 * ContextMetaData through getInstance. VersionerDatabase maps these pools and attribute names to
 * DS_VERSIONS and DS_VERSION_FILES, so the names here must match its mappings.
 */
package palio.services.portal.agents;

import java.util.Date;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

/**
 * Omea model of the versioner: pool "versions" (a tree) and pool "files" (a full or
 * difference file of a version).
 */
public class VersionerMetaData extends StandardContextMetaData {
    static final long serialVersionUID = 4518327723106417207L;

    /**
     * Created when the class loads, so every caller gets the same metadata.
     */
    private static final ContextMetaData instance = new VersionerMetaData();

    public static ContextMetaData getInstance() {
        return instance;
    }

    private VersionerMetaData() {
        super("palio.versioner");

        SimplePool versions = createSimplePool("versions", Long.class);
        versions.addParentReference();
        versions.addAttribute("name", String.class);
        versions.addAttribute("description", String.class);
        versions.addAttribute("create-date", Date.class);

        SimplePool files = createSimplePool("files", Long.class);
        files.addAttribute("create-date", Date.class);
        // Both references point into versions: the version a file belongs to and, for a difference
        // file, the version it is compared against.
        files.addReference("version", versions);
        files.addReference("diff-version", versions);
    }
}
