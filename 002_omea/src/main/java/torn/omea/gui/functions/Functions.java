package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

public class Functions
{
    /**
     * Constructs function that does nothing (returns objects themself).
     */
    @SuppressWarnings("unchecked")
    public static <K> ObjectFunctionModel<K, K> same(Class clazz)
    {
        return new ThisFunction<K>(Spaces.javaClass(clazz));
    }


    public static OmeaToObjectFunctionConverter converter(OmeaObjectSetModel base, OmeaContext context)
    {
        return new OmeaToObjectFunctionConverter(base, context);
    }

    public static OmeaToObjectFunctionConverter2 converter(ObjectSpace space, OmeaContext context)
    {
        return new OmeaToObjectFunctionConverter2(space, context);
    }

    /**
     * Returns a wrapper around function that returns strings using toString() of its results.
     */
    public static <K> ObjectFunctionModel<K, String> toString(ObjectFunctionModel<K, ?> master)
    {
        return new ToStringFunction<K>(master);
    }

    /**
     * Returns a wrapper around function that provides function results using java.text.Format.
     * <p>
     * Specified format have to handle the result class of given function.
     */
    public static <K> ObjectFunctionModel<K, String> format(ObjectFunctionModel<K, ?> source, Format format)
    {
        return new FormatFunction<K>(source, format);
    }

    /**
     * Gets fixed function (the same response for all objects).
     */
    public static <V> ObjectFunctionModel<Object, V> fixed(V value)
    {
        return new FixedFunction<V>(value);
    }

    @SuppressWarnings("unchecked")
    public static ObjectFunctionModel<Object, ?> fixedNull()
    {
        return new FixedFunction(null, Spaces.onlyNull);
    }

    @SuppressWarnings("unchecked")
    public static ObjectFunctionModel<?, ?> fixedNull(ObjectSpace resultSpace)
    {
        return new FixedFunction(null, resultSpace);
    }
}
