/*
 * Accepts only OmeaObjectId values that the wrapped pool reports it contains; null and anything
 * else fail the instanceof test, so the pool is never asked about them.
 */
package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * The ids of the objects of one omea pool.
 */
public class OmeaPoolSpace implements ObjectSpace {
    private final OmeaPool pool;

    public OmeaPoolSpace(OmeaPool pool) {  this.pool = pool;  }

    public OmeaPool getPool() {  return pool;  }

    public boolean isValid(Object object) {
        return object instanceof OmeaObjectId && pool.contains((OmeaObjectId) object);
    }

    public Class<? extends Object> commonClass() {  return OmeaObjectId.class;  }
}
