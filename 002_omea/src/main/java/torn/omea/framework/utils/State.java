package torn.omea.framework.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of enum-like attribute values: each subclass declares its states as constants,
 * each with a code unique within the class (the code is what SQL stores).
 */
public abstract class State implements Serializable
{
  /** (class or superclass, code) to state, filled by the constructor. */
  private static final HashMap states = new HashMap();

  private final String code;

  protected State(String code)
  {
    this.code = code;
    synchronized (states)
    {
      for (Class c = getClass(); c != State.class; c = c.getSuperclass())
        states.put(c.getName() + ':' + code, this);
    }
  }

  public String getCode()
  {
    return code;
  }

  /**
   * Returns the state of the given class with the given code.
   *
   * @return the state, or null for a null code
   * @throws IllegalArgumentException if the class declares no such state
   */
  public static State getState(Class stateClass, String code)
  {
    if (code == null)
      return null;
    try
    {
      Class.forName(stateClass.getName(), true, stateClass.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalArgumentException(e.toString());
    }
    State state;
    synchronized (states)
    {
      state = (State) states.get(stateClass.getName() + ':' + code);
    }
    if (state == null)
      throw new IllegalArgumentException("Unknown state " + code + " of " + stateClass.getName());
    return state;
  }

  /** Keeps states unique after deserialisation. */
  protected Object readResolve()
  {
    return getState(getClass(), code);
  }
}
