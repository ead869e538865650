/*
 * Holds the state of one object call: the called object's ID and code, the argument array as
 * passed, and a map of local variables that is created only when the first local is set.
 */
package palio;

import java.util.HashMap;

import palio.pelements.PObject;

/**
 * The frame of one object call: the object, its arguments and its local variables.
 */
public final class ObjectExecutionContext {
    private final PObject object;
    private final Object[] params;
    private HashMap locals;

    public ObjectExecutionContext(PObject object, Object[] params) {
        this.object = object;
        this.params = params;
    }

    public Long getID() {
        return object.getID();
    }

    public String getCode() {
        return object.getCode();
    }

    public Object[] getParams() {
        return params;
    }

    public long getParamsCount() {
        // A null argument array counts as zero arguments.
        return params != null ? params.length : 0;
    }

    public Object getLocal(String name) {
        // An unset name and a frame with no locals yet both give null.
        return locals != null ? locals.get(name) : null;
    }

    public void setLocal(String name, Object value) {
        if (locals == null) {
            locals = new HashMap();
        }
        locals.put(name, value);
    }
}
