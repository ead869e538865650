package palio.services.portal;

import java.util.Set;

import torn.omea.framework.core.OmeaPool;

/**
 * The objects of each pool that a partial export (a patch, a difference version) holds.
 */
public interface FilteredExportDelegate {
    /** Ids of the pool's objects to export. */
    Set getCreatedOrUpdatedObjects(OmeaPool pool);

    /** Ids of the pool's objects deleted since. */
    Set getDeletedObjects(OmeaPool pool);
}
