package solvitix.util;

import solvitix.project.Session;

import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.std.SimplePool;

/**
 * Provides basic implementation of {@link OmeaType} class for Palio.
 */
public abstract class PalioType extends OmeaType {
    protected final Session session;

    /**
     * Creates palio type wrapper.
     * @param session {@link Session} handled by this type wrapper.
     */
    protected PalioType(Session session) {
        this.session = session;
    }

    @Override
    public OmeaContext context() {
        return session.palio().context();
    }

    @Override
    public SimplePool pool() {
        return (SimplePool) PalioMetaData.getInstance().getPool(type());
    }
}
