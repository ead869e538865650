/*
 * Turns a master function's result into text with a java.text.Format. getResult asks the master
 * for the value and formats it, and a null value stays null. The constructor shares the master's
 * transfer state and subscribes to its changes, so the master's change events are re-fired to this
 * function's listeners.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Proxies function using java format to construct a string from given object value.
 */
public class FormatFunction<K> extends DynamicFunction<K, String> 
{
    
    /**
     * Master function.
     */
    private final ObjectFunctionModel<? super K, ?> master;
    
    private final Format formatter;
    
    public FormatFunction(ObjectFunctionModel<K, ?> master, Format formatter)
    {
        this.master = master;
        this.formatter = formatter;
        
        // Loading state reported by this function follows the master's transfers.
        useAnotherTransfers(master);
        // The master keeps this reference, and nothing here ever removes it.
        master.addObjectChangesListener(this);
    }
    
    public ObjectSpace getParameterSpace()
    {
        return master.getParameterSpace();
    }
    
    public ObjectSpace getResultSpace()
    {
        return Spaces.string(); // result space is always String
    }

    public String getResult(K object) throws ResultUnavailableException 
    {
        // A ResultUnavailableException from the master is not caught. Format.format throws
        // IllegalArgumentException for a value type the formatter cannot handle, for example a
        // String given to a NumberFormat.
        Object value = master.getResult(object);
        return value != null ? formatter.format(value) : null;
    }
}
