package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.models.AbstractObjectSetModel;
import torn.omea.gui.models.Spaces;

/**
 * A set of ids of one pool, read through an omea context.
 */
public abstract class OmeaObjectSetModel extends AbstractObjectSetModel<OmeaObjectId> {

    protected final OmeaContext context;
    private final OmeaPool pool;

    /**
     * Set by subclasses once the content is loaded (or its loading started); their resetAll clears it.
     */
    protected boolean loaded = false;

    public OmeaObjectSetModel(OmeaContext context, OmeaPool pool) {
        // The model's space is built from the same pool that getPool returns.
        super(Spaces.omeaPool(pool));
        this.context = context;
        this.pool = pool;
    }

    public OmeaContext getContext() {
        return this.context;
    }

    public OmeaPool getPool() {
        return this.pool;
    }

    /**
     * Tells the listeners that the whole content changed; reading it again loads it anew.
     */
    public void resetAll() {
        // Listeners may read the content again while they are told, so a subclass clears loaded
        // before calling this.
        fireContentChanged();
    }
}
