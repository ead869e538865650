/*
 * Base for functions that wrap an OmeaIdFunction and can be evaluated only through the
 * tracer-taking getCachedResult, which subclasses implement. The other three evaluation methods
 * throw an unchecked RuntimeException naming the concrete class. updateResult throws
 * OmeaException. A caller using this as a plain OmeaFunctionModel therefore fails at runtime, not
 * at compile time. The pool comes from the wrapped source, and the result class is fixed at
 * construction.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.utils.QueryUtils;

/**
 * If this function is used as a plain OmeaFunctionModel,
 * then calling getResult or getCachedResult without a tracer will throw exception!
 * This indicates that this function should be converted to ObjectFunctionModel
 * using some suitable support class.
 */
public abstract class OmeaUIFunction implements OmeaFunctionModel
{
    /**
     * The wrapped id function; subclasses evaluate it and getPool delegates to it.
     */
    protected final OmeaIdFunction source;       
    private final Class resultClass;

    public OmeaIdFunction getNestedExpression()
    {
        return source;
    }

    public OmeaUIFunction( OmeaIdFunction exp, Class resultClass )
    {
        this.source = exp;
        this.resultClass = resultClass;
        
        // Checked only with assertions enabled: the source result class must be OmeaObjectId or a
        // supertype such as Object. A null exp is stored without error when assertions are off,
        // but makes this line throw NullPointerException when they are on.
        assert( exp.getResultClass().isAssignableFrom( OmeaObjectId.class ) );
    }

    /**
     * The only working evaluation path; implementations receive the tracer that the plain
     * overloads below lack.
     */
    public abstract Object getCachedResult( OmeaContext context, OmeaObjectId sourceObject, AccessionTracer tracer ) 
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;    

    /**
     * By default UI function cannot be updated.
     */
    public boolean canBeUpdated()
    {
        return false;
    }

    public Class getResultClass()
    {
        return resultClass;
    }

    // ================================================== not implemented generic functionality ======== //
    
    public Object getResult( OmeaContext context, OmeaObjectId sourceObject ) throws OmeaException
    {
        // Unchecked, so it needs no declaration and is not caught by callers that handle only
        // OmeaException.
        throw new RuntimeException( "This is UI function: " + getClass().getName() );
    }    

    public Object getResult( OmeaContext context, OmeaObjectId sourceObject, AccessionTracer tracer ) 
                throws OmeaException
    {
        throw new RuntimeException( "This is UI function: " + getClass().getName() );
    }

    public Object getCachedResult( OmeaContext context, OmeaObjectId sourceObject ) throws OmeaObjectUnavailableException
    {
        throw new RuntimeException( "This is UI function: " + getClass().getName() );
    }

    public void updateResult( OmeaContext context, OmeaObjectId sourceObject, Object value )
            throws OmeaException
    {
        // Unlike the evaluation methods, this throws the declared OmeaException, consistent with
        // canBeUpdated returning false.
        throw new OmeaException( "Following operation is not supported" );
    }

    public OmeaPool getPool()
    {
        return source.getPool();
    }

    public String toString()
    {
        return QueryUtils.generateToString( this );
    }
}
