package palio.services.modules;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A function of a module (a public method of its class), as the service palio.modules lists it.
 */
public class PalioFunctionEntry implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final String[] parameterTypes;
    public final String returnType;

    public PalioFunctionEntry(Method method) {
        name = method.getName();
        Class[] types = method.getParameterTypes();
        parameterTypes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            parameterTypes[i] = types[i].getName();
        }
        returnType = method.getReturnType().getName();
    }
}
