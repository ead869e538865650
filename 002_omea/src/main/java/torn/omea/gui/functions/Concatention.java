package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Builds object that runs series of functions specified in constructor in the order they occurs
 * on creation and returns its concatenation.
 */
public class Concatention extends StaticFunction
{
    private final ObjectFunctionModel source;
    private final ObjectFunctionModel[] elements;
    
    
    /**
     * @param   source      source function
     * @param   elements    functions applied to the result of the 
     *                      source function; non-null results are 
     *                      appended
     */
    public Concatention(ObjectFunctionModel source, ObjectFunctionModel... elements)
    {
        // Accepts what the source accepts; results are always strings.
        super(source.getParameterSpace(), Spaces.string());
        this.source = source;
        this.elements = elements;
    }
    
    
    @Override
    public Object getResult(Object object) throws ResultUnavailableException
    {
        // A ResultUnavailableException from the source or any element propagates, and no partial
        // string is returned.
        Object root = source.getResult(object);
        
        StringBuffer sb = new StringBuffer(128);
        
        for (ObjectFunctionModel element : elements)
        {
            // Each element receives the source's result, not the previous element's output. Pieces
            // are appended in argument order and null results are skipped, so with no elements the
            // result is an empty string.
            Object value = element.getResult(root);
            if (value != null) sb.append(value);
        }
        
        return sb.toString();
    }
}
