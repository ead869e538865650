package palio.compiler.groovy;

import groovy.lang.Binding;

import java.util.Iterator;
import java.util.Map;

/**
 * Variables of a Groovy object: each request parameter by its name (a single value unwrapped
 * from its Object[]), "params" the request parameters map and "args" the call arguments.
 */
public class GroovyBinding extends Binding {

    public GroovyBinding(Map requestParams, Object[] args) {
        if (requestParams != null) {
            for (Iterator iter = requestParams.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object value = entry.getValue();
                if (value instanceof Object[] && ((Object[]) value).length == 1) {
                    value = ((Object[]) value)[0];
                }
                setVariable((String) entry.getKey(), value);
            }
        }
        setVariable("params", requestParams);
        setVariable("args", args);
    }
}
