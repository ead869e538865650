/*
 * Implements an object whose slots are read and written through getter and setter methods found by
 * reflection on its runtime class, and caches the found methods for each class. Three flags track
 * its state: exists marks the object as permanent, existed records whether the locked source of an
 * editable copy was permanent, and editable becomes false on lock. Editable copies can be made
 * only from locked objects, and they report changes to their owning context.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.ReflectionUtils;

/**
 * OmeaObject whose slots are accessed through reflective getters and
 * setters of its class.
 */
public class BeanObject implements OmeaObject, Serializable
{
    static final long serialVersionUID = -1902227007327300011L;

    /**
     * Maps a runtime class to its cache from slot name to Method. Every instance of the same class
     * shares one inner map, so a lookup done by one object serves all the others.
     */
    private static final HashMap allClassGetters = new HashMap();
    private static final HashMap allClassSetters = new HashMap();

    private boolean existed  = true;
    private boolean exists   = true;
    private boolean editable = true;

    /**
     * Transient, so after deserialization it stays null and the object no longer notifies any
     * context.
     */
    private final transient EditableContext owner;

    protected final OmeaObjectId id;

    /**
     * Getters and setters.
     */
    private transient HashMap getters;
    private transient HashMap setters;

    /**
     * Returns true or throws, so it can sit inside an assert. Called that way, it runs only when
     * assertions are enabled.
     */
    protected synchronized boolean canWrite() throws OmeaException
    {
        if ( !editable )
            throw new OmeaException ( "Cannot change read only versions" );
        if ( !exists )
            throw new OmeaException ( "Cannot change deleted objects" );
        return true;
    }

    protected synchronized boolean canWriteReadonly() throws OmeaException
    {
        if ( !editable )
            throw new OmeaException ( "Cannot change read only versions" );
        if ( !exists )
            throw new OmeaException ( "Cannot change deleted objects" );
        // Objects that have an owning context may not change read-only slots; only ownerless
        // objects pass this check.
        if ( owner != null )
            throw new OmeaException ( "Cannot change read only slots" );
        return true;
    }

    protected synchronized boolean canRead() throws OmeaException
    {
        return true;
    }

    public synchronized void lock()
    { editable = false; }

    public synchronized void makeTransitory() throws OmeaException
    {
        assert canWrite();
        exists = false;
        fireChanged();
    }

    public synchronized void makePermanent() throws OmeaException
    {
        if ( !editable )
            throw new OmeaException ( "Cannot change read only versions" );
        if ( exists )
            throw new OmeaException ( "Cannot create existing object" );
        exists = true;
        fireChanged();
    }

    /**
     * Creates an object without an owning editable context.
     *
     * @param master the master ObjectId
     * @param exists whether the object exists
     */
    public BeanObject ( OmeaObjectId master, boolean exists )
    {
        this ( master, null, exists );
    }

    /**
     * Creates an editable copy of a locked object.
     *
     * @param pattern the other object
     * @param owner editable context
     */
    protected BeanObject ( BeanObject pattern, EditableContext owner )
            throws OmeaException
    {
        // Only the id and the exists flag come from the pattern; no slot values are copied here.
        // For example, a permanent pattern gives a copy with exists and existed both true, and a
        // later makeTransitory on the copy leaves existed true.
        this ( pattern.getId(), owner, pattern.exists );
        // The check comes after the delegating call because that call must be first. A pattern
        // that is still editable makes this constructor throw.
        if ( pattern.editable )
            throw new OmeaException ( "Cannot clone temporary object version" );
        existed = pattern.exists;
    }

    /**
     * Main constructor.
     *
     * @param master the master ObjectId
     * @param owner the context notified of changes to this object
     * @param exists whether the object exists
     */
    private BeanObject ( OmeaObjectId master, EditableContext owner, boolean exists )
    {
        id = master;
        this.owner = owner;
        this.exists = exists;

        // getClass returns the subclass, so each subclass gets its own caches. The get-or-create
        // runs under the outer map's lock, so two constructors cannot install different inner maps
        // for one class.
        final Class clazz = getClass();
        HashMap temporary;
        synchronized ( allClassGetters )
        {
            temporary = ( HashMap ) allClassGetters.get ( clazz );
            if ( temporary == null )
                allClassGetters.put ( clazz, temporary = new HashMap() );
        }

        getters = temporary;
        synchronized ( allClassSetters )
        {
            temporary = ( HashMap ) allClassSetters.get ( clazz );
            if ( temporary == null )
                allClassSetters.put ( clazz, temporary = new HashMap() );
        }

        setters = temporary;
    }

    public OmeaObjectId getId()
    { return id; }

    public OmeaPool getPool()
    { return id.getPool(); }

    public synchronized boolean isPermanent()
    { return exists; }

    public synchronized boolean wasPermanent()
    { return existed; }

    /**
     * Restores the transient getter and setter caches after deserialization.
     */
    private void readObject ( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // The caches are transient, so they are bound again to the shared per-class maps after the
        // fields are read.
        in.defaultReadObject();
        final Class clazz = getClass();
        HashMap temporary;
        synchronized ( allClassGetters )
        {
            temporary = ( HashMap ) allClassGetters.get ( clazz );
            if ( temporary == null )
                allClassGetters.put ( clazz, temporary = new HashMap() );
        }

        getters = temporary;
        synchronized ( allClassSetters )
        {
            temporary = ( HashMap ) allClassSetters.get ( clazz );
            if ( temporary == null )
                allClassSetters.put ( clazz, temporary = new HashMap() );
        }

        setters = temporary;
    }

    public Object getAttribute ( String slot )
    {
        final Object value;
        synchronized ( getters )
        {
            // Getters are cached by slot name only, and getReference uses the same map. Whichever
            // of the two methods resolves a slot first fixes the getter that both of them use.
            Method getter = ( Method ) getters.get ( slot );
            if ( getter == null )
            {
                getter = ReflectionUtils.getGetter ( getClass(), slot,
                        id.getPool().getAttributeClass ( slot ) );
                getters.put ( slot, getter );
            }
            // The call stays inside the lock, so getter calls on instances of one class run one at
            // a time.
            value = ReflectionUtils.invoke ( getter, this, null );
        }
        return value;
    }

    /**
     * Resolves and caches a setter the same way getAttribute does, with the pool's attribute class
     * as the parameter type, then invokes it with the single value.
     */
    public void setAttribute ( String slot, Object attribute ) throws OmeaException
    {
        assert canWrite();
        synchronized ( setters )
        {
            Method setter = ( Method ) setters.get ( slot );
            if ( setter == null )
            {
                setter = ReflectionUtils.getSetter ( getClass(), slot,
                        id.getPool().getAttributeClass ( slot ) );
                setters.put ( slot, setter );
            }
            ReflectionUtils.invoke ( setter, this, new Object[]{ attribute } );
        }
    }

    public OmeaObjectId getReference ( String slot )
    {
        final OmeaObjectId id;
        synchronized ( getters )
        {
            Method getter = ( Method ) getters.get ( slot );
            if ( getter == null )
            {
                // Reference slots are resolved with OmeaObjectId as the type instead of the pool's
                // attribute class.
                getter = ReflectionUtils.getGetter(
                        getClass(), slot, OmeaObjectId.class );
                getters.put ( slot, getter );
            }
            id = ( OmeaObjectId ) ReflectionUtils.invoke ( getter, this, null );
        }
        return id;
    }

    public void setReference ( String slot, OmeaObjectId object ) throws OmeaException
    {
        assert canWrite();
        synchronized ( setters )
        {
            Method setter = ( Method ) setters.get ( slot );
            if ( setter == null )
            {
                setter = ReflectionUtils.getSetter(
                        getClass(), slot, OmeaObjectId.class );
                setters.put ( slot, setter );
            }
            ReflectionUtils.invoke ( setter, this, new Object[]{ object } );
        }
    }

    /**
     * The owner is null for objects built without a context and after deserialization; in that
     * case nothing is notified.
     */
    protected void fireChanged()
    {
        if ( owner != null )
            owner.notifyObjectChanged ( this );
    }

    /**
     * Delegates to the copy constructor, so it throws unless this object was locked first. The
     * copy is a plain BeanObject whatever the runtime class of this object.
     */
    public OmeaObject getEditableCopy ( EditableContext context ) throws OmeaException
    { return new BeanObject ( this, context ); }
}
