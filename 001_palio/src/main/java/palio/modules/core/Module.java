package palio.modules.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.TreeMap;

import palio.Instance;

/**
Module is a class which contain method called by core
to exchange data between end-user and core.
<p>Requirements on subclass:
<li>constructor with <code>palio.Instance</code> and
<code>java.util.Properties</code> parameteres.
*/

public abstract class Module implements CurrentModuleDataKeys {
  private final Object[] description;
  private final Properties parameters;
  protected final Instance instance;

  public Module(Instance instance) {
    this(instance, null);
  }
  public Module(Instance instance, Properties parameters) {
    this.instance = instance;

    Method[] declaredMethods = null;
    declaredMethods = getClass().getDeclaredMethods();



    // public declared methods, sorted by name and parameter types
    TreeMap methods = new TreeMap();

    StringBuffer buf = new StringBuffer(2048);
    for (int i = 0; i < declaredMethods.length; i++) {
      if ((declaredMethods[i].getModifiers() & Modifier.PUBLIC) != 0) {
        buf.append(declaredMethods[i].getName());
        buf.append(' ');
        Class[] params = declaredMethods[i].getParameterTypes();
        for (int j = 0; j < params.length; j++) {
          buf.append(params[j]);
        }
        methods.put(buf.toString(), declaredMethods[i]);
        buf.setLength(0);
      }
    }

    description = methods.values().toArray();
    this.parameters = parameters;
  }

  /**
  Gets version of component.
  @return version of component
  */

  public abstract String getVersion();

  /**
  Returns all public methods declared by this module
  as <code>java.lang.reflect.Method</code> objects.
  @return array of <code>java.lang.reflect.Method</code>
  */

  public final Object[] getDescription() {
    return description;
  }

  /**
  Returns configuration parameter.
  @param name the name of parameter
  @return value of parameter or <code>null</code>
  if parameter doesn't exist
  */
  public final String getConfigParam(String name) {
    return parameters != null ? parameters.getProperty(name) : null;
  }
}
