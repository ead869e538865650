/*
 * Base class for pools identified by a metadata object plus a string id, and for object ids that
 * keep the pool they belong to. Two pools are equal when both their metadata and their ids are
 * equal, and hashCode sums the two parts to match. The contains method relies on that equality to
 * test whether an object id's pool is this pool.
 */
package torn.omea.framework.core.std;

import java.io.Serializable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.utils.QueryUtils;

public abstract class AbstractPool implements OmeaPool, Serializable
{
    static final long serialVersionUID = 4556663493287279133L;

    public String getId()
    { return id; }

    public ContextMetaData getMetaData()
    { return metadata; }

    public boolean contains( OmeaObjectId id )
    { return equals( id.getPool() ); }

    public Class commonClass()
    { return OmeaObjectId.class; }

    public String toString()
    { return id; }

    protected final String id;
    protected final ContextMetaData metadata;

    protected AbstractPool( ContextMetaData metadata, String id )
    {
        this.metadata = metadata;
        this.id = id;
    }

    public int hashCode()
    { return metadata.hashCode() + id.hashCode(); }

    /**
     * The argument is cast to OmeaPool, so pools of different subclasses compare equal when their
     * metadata and id match.
     */
    public boolean equals( Object obj )
    { return metadata.equals( ((OmeaPool) obj).getMetaData() ) && id.equals( ((OmeaPool) obj).getId() ); }

    public static abstract class AbstractObjectId implements OmeaObjectId, Serializable
    {
        static final long serialVersionUID = 7304871327648372332L;

        protected final OmeaPool pool;

        public AbstractObjectId( OmeaPool pool )
        { this.pool = pool; }

        public OmeaPool getPool()
        { return pool; }

        public String toString()
        { return QueryUtils.generateToString( this ); }
    }
}
