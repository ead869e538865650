/*
 * An object whose slot values live in a per-instance array sized by its pool's cube slot count.
 * Reads and writes go through the StandardPool's attribute and reference handlers, and package
 * accessors expose the array by index. Three flags track existence (permanent), existence at copy
 * time (wasPermanent) and writability (editable). lock freezes an instance, and getEditableCopy
 * clones only a locked instance into a new one bound to an EditableContext, which is notified on
 * every change. Write-permission checks run inside assert statements.
 */
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.Iterator;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/**
 * OmeaObject whose slot values are kept in an array and accessed through
 * the slot handlers of its StandardPool.
 */
class CubeObject implements OmeaObject, Serializable
{
    static final long serialVersionUID = -3080977833605284057L;

    /**
     * Holds the pattern's existence at copy time. It stays true for objects built without a
     * pattern.
     */
    private boolean wasPermanent = true;
    private boolean  permanent   = true;
    private boolean editable = true;

    /**
     * Being transient, it is null after deserialization, so a deserialized object sends no change
     * notifications.
     */
    private final transient EditableContext owner;

    protected final OmeaObjectId id;

    /**
     * It is the slot data (held in instances!).
     */
    private Object[] cubeData;

    /**
     * Returns true so that it can be used inside an assert; otherwise it throws.
     */
    private synchronized boolean canWrite() throws OmeaException
    {
        if ( !editable )
            throw new OmeaException ( "Cannot change read only versions" );
        return true;
    }

    /**
     * Readonly slots can be written only on objects without an owner, which are those made by the
     * public constructor.
     */
    private synchronized boolean canWriteReadonly( String slot )
            throws OmeaException
    {
        if ( !editable )
            throw new OmeaException ( "Cannot change read only versions" );
        if ( owner != null )
            throw new OmeaException ( "Cannot change read only slot: " + slot );
        return true;
    }

    public synchronized void lock()
    { editable = false; }

    public synchronized void makeTransitory() throws OmeaException
    {
        // This check runs only when assertions are enabled.
        assert canWrite();
        // permanent false means the object is already transitory, which the message calls deleted.
        if ( !permanent )
            throw new OmeaException ( "Cannot change deleted objects" );
        permanent = false;
        fireChanged();
    }

    public synchronized void makePermanent() throws OmeaException
    {
        if ( !editable )
            throw new OmeaException ( "Cannot change read only versions" );
        if ( permanent )
            throw new OmeaException ( "Cannot create existing object" );
        permanent = true;
        fireChanged();
    }

    /**
     * Creates an object without an owning editable context.
     *
     * @param master the master ObjectId
     * @param exists whether the object exists
     */
    public CubeObject ( OmeaObjectId master, boolean exists )
    {
        this ( master, null, exists );
    }

    /**
     * Creates an editable copy of a locked object.
     *
     * @param pattern the other object
     * @param owner editable context
     */
    private CubeObject ( CubeObject pattern, EditableContext owner )
            throws OmeaException
    {
        // Delegation builds the copy first. If the pattern is still editable, the exception
        // discards that copy.
        this ( pattern.getId(), owner, pattern.permanent );
        if ( pattern.editable )
            throw new OmeaException ( "Cannot clone temporary object version" );

        // Keeps the pattern's state so that later comparison with permanent shows whether the copy
        // was created or deleted.
        wasPermanent = pattern.permanent;
        // cubeData is null when the pool has no cube slots. Both objects share the pool, so the
        // arrays have equal length.
        if ( cubeData != null )
            System.arraycopy ( pattern.cubeData, 0, cubeData, 0, cubeData.length );
    }

    /**
     * Main constructor.
     *
     * @param master the master ObjectId
     * @param owner the context notified of changes to this object
     * @param exists whether the object exists
     */
    private CubeObject ( OmeaObjectId master, EditableContext owner, boolean exists )
    {
        id = master;

        this.owner = owner;
        permanent = exists;

        // getPool reads the pool from id, so id has to be assigned before this line runs.
        final int cubeSlotCount = ( ( StandardPool ) getPool() ).getAllCubeSlotCount();
        cubeData = cubeSlotCount > 0? new Object[cubeSlotCount]: null;

        // Put initial contents of boolean attributes to false
        if ( owner == null )
        {
            final Iterator slots = getPool().getSlotCollection().iterator();
            while ( slots.hasNext() )
            {
                final String slot = ( String ) slots.next();
                if ( getPool().isAttribute ( slot ) )
                {
                    ObjectAttribute handler = (( StandardPool ) getPool()).getAttributeHandler ( slot );
                    if ( handler.getAttributeClass() == Boolean.class )
                        handler.setValue ( this, Boolean.FALSE );
                }
            }
        }
    }

    public OmeaObjectId getId()
    { return id; }

    public OmeaPool getPool()
    { return id.getPool(); }

    public synchronized boolean isPermanent()
    { return permanent; }

    public synchronized boolean wasPermanent()
    { return wasPermanent; }

    public synchronized Object getAttribute ( String slot )
    { return (( StandardPool ) getPool()).getAttributeHandler(slot).getValue ( this ); }

    public synchronized void setAttribute ( String slot, Object attribute )
            throws OmeaException
    {
        // The ternary is evaluated only with assertions enabled. Readonly slots need
        // canWriteReadonly and other slots need canWrite.
        assert getPool().isSlotReadonly( slot )? canWriteReadonly( slot ): canWrite();

        // Null is accepted for any slot; any other value must be an instance of the slot's
        // attribute class.
        assert attribute == null || getPool().getAttributeClass(slot).isInstance ( attribute ):
               "Illegal value for slot (slot: " + slot + ", value: " + attribute + ')';

        (( StandardPool ) getPool()).getAttributeHandler(slot).setValue ( this, attribute );
    }

    public OmeaObjectId getReference ( String slot )
    {
        return (( StandardPool ) getPool()).getReferenceHandler(slot)
                .getReference ( this );
    }

    public void setReference ( String slot, OmeaObjectId object )
            throws OmeaException
    {
        assert getPool().isSlotReadonly( slot )? canWriteReadonly( slot ): canWrite();

        // A non-null reference must belong to the pool that the slot refers to.
        assert object == null || getPool().getReferencedPool(slot).contains(object);

        (( StandardPool ) getPool()).getReferenceHandler(slot)
                .setReference ( this, object );
    }

    /**
     * Package access to the internal cube slot data.
     */
    Object getCubeData ( int index )
    { return cubeData[index]; }

    /**
     * Package write access to the internal cube slot data.
     */
    void setCubeData ( int index, Object value )
    {
        // No permission check is made here. fireChanged tells the owner, if there is one.
        cubeData[index] = value;
        fireChanged();
    }

    private void fireChanged()
    {
        if ( owner != null )
            owner.notifyObjectChanged ( this );
    }

    /**
     * Throws unless this instance has been locked.
     */
    public OmeaObject getEditableCopy ( EditableContext context ) throws OmeaException
    { return new CubeObject( this, context ); }
}
