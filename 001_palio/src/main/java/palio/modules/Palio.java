package palio.modules;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.modules.core.Module;
import palio.modules.palio.Mutex;
import palio.modules.palio.MutexMap;

/**
 * Class with the implementation of PCML <b>palio</b> standard module functions.
 */
public final class Palio extends Module{

  // Obsługa wersji modułów
  private static final String VERSION = "1.2.5";
  public final String getVersion(){
    return VERSION;
  }

  public Palio(Instance instance){
    super(instance);
  }

  public static Object getLocalParam(String name) throws PalioException{
    return Instance.getCurrent().getLocalParam(name);
  }

  public static Object getLocalParam(String name, Long tableIndex) throws PalioException{
    Object value = Instance.getCurrent().getLocalParam(name);
    // Only a vector local can be indexed. Any other value is an error rather than null.
    if (value instanceof Object[])
      return ((Object[])value)[tableIndex.intValue()];
    throw new PalioException("Local variable is not a vector: " + name);
  }

  /**
   * A parameter holds an array of values, and its single value is element 0. A missing parameter
   * gives null.
   */
  public static Object getParam(String name){
    Object[] par = Instance.getCurrent().getParam(name);
    return par != null ? par[0] : null;
  }

  public static byte[] getBinaryParam(String name) throws Exception{
    return null;
  }

  /**
   * An array-valued object parameter yields its first element. Any other value is returned as it
   * is.
   */
  public static Object getObjectParam(Long nr){
    Object param = Instance.getCurrent().getObjectParam(nr);
    if (param != null && param instanceof Object[])
      return ((Object[])param)[0];
    return param;
  }

  public static Object[] getObjectParamTable(Long nr){
    return (Object[])Instance.getCurrent().getObjectParam(nr);
  }

  public Long getObjectParamsCount(){
    return Instance.getCurrent().getObjectParamsCount();
  }

  /**
   * A missing parameter, or an index past the end, gives null. A value that is not an array is
   * reported as a wrong argument type.
   */
  public static Object getObjectParam(Long nr, Long index) throws PalioException{
    try{
      Object[] par = (Object[])Instance.getCurrent().getObjectParam(nr);
      int i = index.intValue();
      if (par == null || par.length <= i)
        return null;
      return par[i];
    }catch(ClassCastException e){
      throw new PalioException(Messages.getLabel("Error.WrongArgumentType"));
    }
  }

  public static Object getParam(String name, Long nr){
    Object[] par = Instance.getCurrent().getParam(name);
    int intNr = nr.intValue();
    return par != null && par.length > intNr ? par[intNr] : null;
  }

  public static Object[] getParamTable(String name){
    return Instance.getCurrent().getParam(name);
  }

  /**
   * Appends by building a new array one longer and storing it: [a, b] becomes [a, b, c]. An array
   * obtained earlier from getParamTable does not see the new element.
   */
  public static void addParam(String name, Object value){
    Object[] oldPar = Instance.getCurrent().getParam(name);
    Object[] newPar;
    if (oldPar != null){
      newPar = new Object[oldPar.length + 1];
      System.arraycopy(oldPar, 0, newPar, 0, oldPar.length);
      newPar[oldPar.length] = value;
    }else{
      newPar = new Object[]{value};
    }
    Instance.getCurrent().setParam(name, newPar);
  }

  public static void setLocalParam(String name, Object value) throws PalioException{
    Instance.getCurrent().setLocalParam(name, value);
  }

  public static void setLocalParam(String name, Object value, Long nr) throws PalioException{
    // Writes into the local array in place. Only a vector local can be indexed.
    Object current = Instance.getCurrent().getLocalParam(name);
    if (current instanceof Object[]){
      ((Object[])current)[nr.intValue()] = value;
      return;
    }
    throw new PalioException("Local variable is not a vector: " + name);
  }

  public static void setParam(String name, Object value){
    Instance.getCurrent().setParam(name, new Object[]{value});
  }

  public static void setParam(String name, Object value, Long nr){
    // Writes into the stored array in place. The parameter must already exist, and nr must be
    // within its length.
    Instance.getCurrent().getParam(name)[nr.intValue()] = value;
  }

  public static void setParam(String name, Object[] values){
    Instance.getCurrent().setParam(name, values);
  }

  public static void setParam(Object[] names, Object[] values){
    // Walks from last to first, so with a duplicated name the earliest pair is written last and
    // wins. values must be at least as long as names. An Object[] value is stored as the whole
    // value array; anything else is wrapped in a one-element array.
    for (int i = names.length - 1; i >= 0; i--){
      Instance.getCurrent().setParam(names[i] instanceof String ? (String)names[i] : names[i].toString(),
              values[i] instanceof Object[] ? (Object[])values[i] : new Object[]{values[i]});
    }
  }

  /**
   * The first value of an existing parameter must be a HashMap. A new map is stored before the
   * put, and the put then reaches it through the same reference.
   */
  public static void putIntoParam(String name, String key, Object value){
    Object[] values = Instance.getCurrent().getParam(name);
    HashMap map = values != null ? (HashMap)values[0] : new HashMap();
    if (values == null)
      Instance.getCurrent().setParam(name, new Object[]{map});
    map.put(key, value);
  }

 /**
 * This tag allows a PCML source code to be entered and it returns the outcome of that source code.
 * <br>
 * <b>Example:</b>
 * <pre>
 * &lt;p&gt;&lt;var name="variable"&gt;palio:execute("'Hello world'")&lt;/var&gt;&lt;/p&gt;<br>
 * &lt;p&gt;&lt;$variable&gt;&lt;/p&gt;<br>
 * </pre>
 * <b>Result:</b>
 * <pre>
 * &lt;p&gt;Hello World&lt;/p&gt;<br>
 * </pre>
 * @param sourceCode PCML code to be executed
 */
  public static Object execute(String sourceCode) throws PalioException{
    // Compiles on every call; compile() once and execute(PalioCode) lets the code be reused. A
    // null source returns null without compiling.
    if (sourceCode != null)
      return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(sourceCode, false));
    else
      return null;
  }

  public static String executeToBuffer(String sourceCode) throws PalioException{
    // Returns the printed output of the code, not its return value. A null source gives null.
    return sourceCode == null ? null : PalioCompiler.executeToBuffer(PalioCompiler.compileTag(sourceCode, false));
  }

  /**
    * This tag allows a PCML source code to be entered and it returns the outcome of that source code.
    * Unlike the <code>execute</code> tag, it is possible to specify optimization of the source
    * code by compressing it or deleting comments and redundant characters.
    * <br>
    * <b>Example:</b>
    * <pre>
    * &lt;p&gt;&lt;var name="variable"&gt;palio:execute("'Hello world'", yes)&lt;/var&gt;&lt;/p&gt;<br>
    * &lt;p&gt;&lt;$variable&gt;&lt;/p&gt;<br>
    * </pre>
    * <b>Result:</b>
    * <pre>
    * &lt;p&gt;Hello World&lt;/p&gt;<br>
    * </pre>
    * @param sourceCode PCML source code to be executed
    * @param compress decides whether comments and redundant characters should be removed from code.
    * @return value returned by the source code executed
    * @exception PalioException when compiling or executing the source code
    *            {@link palio.PalioException PalioException}
    */
  public static Object execute(String sourceCode, Boolean compress) throws PalioException{
    // Only Boolean.TRUE turns on compression; null counts as no.
    if (sourceCode != null)
      return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(sourceCode, Boolean.TRUE.equals(compress)));
    else
      return null;
  }

  /**
    * This tag compiles and executes a PCML source code and returns its output as a string.
    * Unlike the <code>executeToBuffer</code> tag without this parameter, it is possible to specify optimization of the source
    * code by compressing it or deleting comments and redundant characters.
    * @param sourceCode PCML source code to be executed
    * @param compress decides whether comments and redundant characters should be removed from code.
    * @return displays from the script
    * @exception PalioException when compiling or executing the source code
    *            {@link palio.PalioException PalioException}
    */
  public static String executeToBuffer(String sourceCode, Boolean compress) throws PalioException{
    return sourceCode == null ? null : PalioCompiler.executeToBuffer(PalioCompiler.compileTag(sourceCode, Boolean.TRUE.equals(compress)));
  }

  /**
    * This tag allows the static precompilation of PCML code to <i>pseudobytecode</i>. The compiled PCML code
    * can then be used (using the <code>execute</code> or <code>executeThread</code>) many times 
    * without having to recompile the code. Executing compiled code is much faster excluding compilation
    * time. It is best to use this tag if you want to execute the same script many times repeatedly during
    * a session. This may especially increase the efficiency of executing a loop body conditioned by
    * <code>cond</code>.
    * @param sourceCode PCML source code to be compiled
    * @return compiled PCML source code
    * @exception PalioException when compiling the source code
    *            {@link palio.PalioException PalioException}
    */
  public static PalioCode compile(String sourceCode) throws PalioException{
    if (sourceCode != null)
      return new PalioCode(PalioCompiler.compileTag(sourceCode, false));
    else
      return null;
  }

  /**
    * This tag allows the static precompilation of PCML code to pseudobytecode. The compiled PCML code
    * can then be used (using the <code>execute</code> or <code>executeThread</code>) many times 
    * without having to recompile the code. Executing compiled code is much faster excluding compilation
    * time. It is best to use this tag if you want to execute the same script many times repeatedly during
    * a session. This may especially increase the efficiency of executing a loop body conditioned by
    * <code>$cond</code>.
    * <br>
    * It is also possible to specify optimization of the source code by compressing it or deleting comments and redundant characters.
    * @param sourceCode PCML source code to be compiled
    * @param optimize decides whether comments or redundant characters should be removed from code.
    * @return compiled PCML code
    * @exception PalioException when compiling the source code
    *            {@link palio.PalioException PalioException}
    */
  public static PalioCode compile(String sourceCode, Boolean optimize) throws PalioException{
    if (sourceCode != null)
      return new PalioCode(PalioCompiler.compileTag(sourceCode, Boolean.TRUE.equals(optimize)));
    else
      return null;
  }

  /**
    * This tag executes an PCML script compiled by <code>compile</code>.
    * @param code compiled PCML code
    * @return value returned by the executed code
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
  public static Object execute(PalioCode code) throws PalioException{
    if (code != null)
      return PalioCompiler.executeWithReturn(code.code);
    else
      return null;
  }

  /** 
    * This tag synchronously executes the pre-compiled with <code>palio:compile</code> PCML code
    * @param code compiled PCML code
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
  public Object executeSynchronized(PalioCode code) throws PalioException{
    if (code != null){
      // The monitor is the Long returned by getObjectID(). Two calls exclude each other only when
      // they get the same Long instance.
      synchronized(Instance.getCurrent().getObjectID()){
        return PalioCompiler.executeWithReturn(code.code);
      }
    } else
      return null;
  }

  /** 
    * This tag executes the pre-compiled with <code>palio:compile</code> PCML code synchronously 
    * without executing of the <code>print</code> commands.
    * @param noOutput decides whether console output (command <code>print</code>) should be ignored. If <code>print</code> commands are meant to return an string value, set the parameter to <code>no</code> or <code>null</code>.
	* @param code compiled PCML code
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
  public Object executeSynchronized(Boolean noOutput, PalioCode code) throws PalioException{	  
	 if (code == null){
	      return null;
	    }	 
	 else if (noOutput != null && noOutput.booleanValue()){
		  Current current = Instance.getCurrent();
	      PrintWriter buffer = current.getWriter();
	      // The writer is nulled before waiting for the lock and restored in finally. The caller
	      // gets its writer back on every exit, including exceptions and script returns.
	      current.setWriter(null);
	      try{
	        synchronized(Instance.getCurrent().getObjectID()){
	          return PalioCompiler.executeWithReturn(code.code);
	        }
	      } finally
	        {current.setWriter(buffer);}
	    }else {
	      synchronized(Instance.getCurrent().getObjectID()){
	        return PalioCompiler.executeWithReturn(code.code);
	      }
	    }
  }

  /** 
    * This tag synchronously executes the pre-compiled with <code>palio:compile</code> PCML code;
    * the output of this code is returned, but no value is returned.
    * @param code compiled PCML code
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
  public String executeSynchronizedToBuffer(PalioCode code) throws PalioException{
    if (code != null){
      synchronized(Instance.getCurrent().getObjectID()){
        return PalioCompiler.executeToBuffer(code.code);
      }
    } else
      return null;
  }

  private MutexMap executeSynchronizedLocks = new MutexMap("executeSynchronized", true);

  static{
    // Registers this class under the module name "palio" when the class is first initialized.
    ModuleManager.registerModule("palio", Palio.class, 2);
  }

  /** 
    * This tag synchronously executes the pre-compiled with <code>palio:compile</code> PCML code.
    * All code executions having the same <code>key</code> value have to synchronize on these code execution blocks.
    * @param key synchronization key
    * @param code compiled PCML code
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
 public void executeSynchronized(Object key, PalioCode code) throws PalioException{          
   // Callers that get the same mutex for their key run one at a time. The map is an instance
   // field, so only calls through this module instance share locks.
   Mutex mutex = executeSynchronizedLocks.getLock(key);
   try {
     synchronized(mutex){
       PalioCompiler.execute(code.code);
     }
   }finally{
     // The lock is disposed of in finally, even when execution throws. getLock sits outside the
     // try, so a failing getLock is never disposed of. A null code fails inside the try, after the
     // lock is taken.
     executeSynchronizedLocks.disposeLock(mutex);
   }
 }

  /** 
    * This tag executes the pre-compiled with <code>palio:compile</code> PCML code in a separate thread.
    * Any <code>print</code> commands outputs are ignored.
    * @param code compiled PCML code
    */
  public void executeThread(PalioCode code){
    if (code != null){
      (new ThreadExecutor(Instance.getCurrent().getObjectID(), code, false, null)).start();
    }
  }

  /** 
    * This tag executes the pre-compiled with <code>palio:compile</code> PCML code in a separate thread.
    * @param logOutput decyduje czy wynik działania ma zostać zapisany do loggera
    * @param code compiled PCML code
    */
  public void executeThread(Boolean logOutput, PalioCode code){
    if (code != null){
      (new ThreadExecutor(Instance.getCurrent().getObjectID(), code, logOutput, null)).start();
    }
  }

  /** 
    * This tag executes the pre-compiled with <code>palio:compile</code> PCML code in a separate thread;
    * the output is written to the given logger.
    * @param loggerName logger name to use
    * @param code compiled PCML code
    */
  public void executeThread(String loggerName, PalioCode code){
    if (code != null){
      (new ThreadExecutor(Instance.getCurrent().getObjectID(), code, true, loggerName)).start();
    }
  }

  /**
   * Runs compiled code on its own thread, apart from the request that started it. The caller gets
   * neither a result nor an exception.
   */
  private class ThreadExecutor extends Thread{
    private final PalioCode code;
    private boolean logOutput;
    private String logger;
    private final Current current;
    public ThreadExecutor(Long objectID, PalioCode code, boolean logOutput, String logger){
      super("jPALIO - "+instance.getName()+" - $executeThread in Object "+objectID);
      // As a daemon, this thread does not keep the JVM running at shutdown.
      setDaemon(true);
      // Kopiujemy parametry Current aby zachować informację o sesji
      current = new Current(Instance.getCurrent());
      this.code = code;
      this.logOutput = logOutput;
      this.logger = logger;
    }
    public void run(){
      try{
        Instance.setCurrent(current);
        // Printed output is collected into this string. When logOutput is false it is discarded.
        String result = PalioCompiler.executeToBuffer(code.code);
        if (logOutput){
          if (logger == null){
            Logger.info(instance, result);
          }else{
            Logger.getLogger(instance, logger).info(result);
          }
        }
      }catch(Throwable ex){
        // Every Throwable is caught, so the thread always ends by logging rather than with an
        // uncaught exception.
        if (logger == null){
          Logger.error(instance, "executeThread", ex);
        }else{
          Logger.getLogger(instance, logger).error(ex.toString(), ex);
        }        
        // Errors also go to a second logger named after the first plus ".error". With no logger
        // name, string concatenation makes that name "null.error".
        Logger.getLogger(instance, logger+".error").error(ex.toString(), ex);
      }
    }
  }

  /**
    * This tag executes an PCML script compiled by <code>palio:compile</code> and returns its
    * display output (<code><b>print</b></code> commands) as a string.
    * @param code compiled PCML code
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
  public static String executeToBuffer(PalioCode code) throws PalioException{
    return code == null ? null : PalioCompiler.executeToBuffer(code.code);
  }

  /** 
    * This tag functions in exactly the same way as <code>palio:execute</code> tag does, but the console
    * output of the executed code can be ignored.
    * @param code compiled PCML code
    * @param noOutput decides whether console output (command <code>print</code>) should be ignored. If <code>print</code> commands are meant to return an string value, set the parameter to <code>no</code> or <code>null</code>.
    * @exception PalioException when executing the script
    *            {@link palio.PalioException PalioException}
    */
  public static Object execute(Boolean noOutput, PalioCode code) throws PalioException{
    if (code == null){
      return null;
    }else if (noOutput != null && noOutput.booleanValue()){
      Current current = Instance.getCurrent();
      PrintWriter buffer = current.getWriter();
      // Print output is dropped by removing the writer while the code runs. The finally restores
      // it on every exit.
      current.setWriter(null);
      try{
        return PalioCompiler.executeWithReturn(code.code);
      }finally{
        current.setWriter(buffer);
      }
    }else{
      return PalioCompiler.executeWithReturn(code.code);
    }
  }

  /** 
    * This tag invokes a method by its name <code>method</code>. If the method does not take any arguments,
    * the parameters <code>paramsClasses</code>, <code>params</code> are left empty.
    * @param object an object on which the method is to be invoked
    * @param method method's label
    * @param paramsClasses collection of classes of the method's arguments expressed as labels in the Java style (for example java.util.List)
    * @param params method's arguments
    */
  public Object invoke(Object object, String method, Object[] paramsClasses, Object[] params)
   throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{
    // getMethod finds only public methods. With params null, a no-argument method is called.
    if (params == null)
      return object.getClass().getMethod(method, (Class[])null).invoke(object, (Object[])null);
    Class[] classes = new Class[params.length];
    // Without paramsClasses, each type comes from the argument's runtime class, and getMethod
    // matches it exactly. A method declared with an interface, a supertype or a primitive is then
    // not found, and a null argument throws NullPointerException. An entry may be a class name,
    // resolved with Class.forName, or a Class object; a null entry falls back to the runtime
    // class. Example: invoke(list, "add", ["java.lang.Object"], [x]).
    if (paramsClasses == null)
      paramsClasses = classes;
    for (int i=0;i<params.length;i++)
      if (paramsClasses[i] != null){
        if (paramsClasses[i] instanceof String)
          classes[i] = Class.forName((String)paramsClasses[i]);
        else
          classes[i] = (Class)paramsClasses[i];
      }else
        classes[i] = params[i].getClass();
    return object.getClass().getMethod(method, classes).invoke(object, params);
  }

  /** This tag pauses the processing for the number seconds given as <code>seconds</code>.
    * @param seconds amount of seconds
    */
  public static void sleep(Long seconds){
    // Seconds are converted to milliseconds. An interrupt ends the pause early and is swallowed,
    // leaving the thread's interrupt status cleared. A negative value makes Thread.sleep throw
    // IllegalArgumentException.
    try{ Thread.sleep(seconds.longValue()*1000L); }catch(InterruptedException ex){}
  }

  /** This tag pauses the processing for the number of milliseconds given as <code>sleepInterval</code>.
    * @param sleepInterval amount of milliseconds for which the script is to be paused (1000 milliseconds is 1 second)
    */ 
  public static void sleepMillis(Long sleepInterval){
    // An interrupt ends the pause early and is swallowed, leaving the interrupt status cleared.
    try{ Thread.sleep(sleepInterval.longValue()); }catch(InterruptedException ex){}
  }

  /**
    * Tag for calling an object by its ID code.
    * @param ID object's ID code
    * @return value returned by object
    * @exception PalioException when the object cannot be executed
    */
  public static Object object(Long ID) throws PalioException{
    return object(ID, null);
  }

  /**
    * Tag for calling an object by its ID code.
    * @param ID object's ID code
    * @param params object parameters
    * @return value returned by object
    * @exception PalioException when the object cannot be executed
    */
  public static Object object(Long ID, Object[] params) throws PalioException{
    // Pobieramy i uruchamiamy definicję obiektu
    return ID == null ? null : Instance.getCurrent().getInstance().getObject(ID).execute(params);
  }

  /**
    * Tag for calling an object by its code.
    * @param code object's label
    * @return value returned by object
    * @exception PalioException when the object cannot be executed
    */
   public final Object object(String code) throws PalioException{
    return object(code, null);
  }

  /**
    * Tag for calling an object by its code.
    * @param code object's label
    * @param params object parameters
    * @return value returned by object
    * @exception PalioException when the object cannot be executed
    */
  public final Object object(String code, Object[] params) throws PalioException{
    // The code is mapped to an object ID through the element cache and then run as object(Long).
    return object(instance.getElementByCodeCache().getElementByCode(Instance.OBJECT, code), params);
  }

  /** 
    * This tag returns <code>yes</code> if the value is <code>null</code> or an empty string
    * and <code>no</code> in other cases.
    * @param value value to test
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNull(Object value){
    // Only null and a value equal to the empty string count as empty. Whitespace does not.
    return value==null || value.equals("") ? Boolean.TRUE : Boolean.FALSE;
  }

  /** 
    * This tag returns <code>yes</code> if the collection is <code>null</code> or empty
    * and <code>no</code> in other cases.
    * @param value collection to test
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNull(Collection value){
    return value!=null && value.size()>0 ? Boolean.FALSE : Boolean.TRUE;
  }

  /** 
    * This tag returns <code>yes</code> if the array is <code>null</code> or has no non-empty element
    * and <code>no</code> in other cases.
    * @param values array to test
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNull(Object[] values){
    // An empty array, or one holding only nulls and empty strings, counts as null. The scan stops
    // at the first element with data.
    if(values==null)
      return Boolean.TRUE;
    boolean ret = true;
    for(int i=0; ret && i<values.length; i++){
      if(values[i]!=null && !values[i].equals(""))
        ret = false;
    }
    return ret ? Boolean.TRUE : Boolean.FALSE;
  }

  /** 
    * This tag returns <code>yes</code> if the value has data
    * and <code>no</code> in other cases.
    * @param value value to test
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNotNull(Object value){
    return value==null || value.equals("") ? Boolean.FALSE : Boolean.TRUE;
  }

  /** 
    * This tag returns <code>yes</code> if the collection has elements
    * and <code>no</code> in other cases.
    * @param value collection to test
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNotNull(Collection value){
    return value!=null && value.size()>0 ? Boolean.TRUE : Boolean.FALSE;
  }

  /** 
    * This tag returns <code>yes</code> if the array has at least one non-empty element
    * and <code>no</code> in other cases.
    * @param values array to test
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNotNull(Object[] values){
    if(values==null)
      return Boolean.FALSE;
    boolean ret = false;
    // The scan stops at the first element with data. An empty array gives no.
    for(int i=0; !ret && i<values.length; i++){
      if(values[i]!=null && !values[i].equals(""))
        ret = true;
    }
    return ret ? Boolean.TRUE : Boolean.FALSE;
  }

  /** 
    * This tag returns <code>yes</code> if all the values of the specified parameters have data
    * and <code>no</code> in other cases. 
    * @param names array of the names of parameters
    * @return <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>
    */
  public static Boolean isNotNullParams(Object[] names){
    // Every value of every named parameter must have data. A missing parameter gives no, and an
    // empty names array gives yes. Names must be Strings.
    for(int i=0; i<names.length; i++){
      Object[] value = Instance.getCurrent().getParam((String)names[i]);
      if(value==null)
        return Boolean.FALSE;
      for(int j=0; j<value.length; j++){
        if(value[j]==null || value[j].equals(""))
          return Boolean.FALSE;
      }
    }
    return Boolean.TRUE;
  }

  /** 
    * This tag converts the values of the parameters set to date. 
    * @param names array of the names of parameters
    */
  public static void toDateParams(Object[] names){
    toDateParams(names, null, null);
  }

  /** 
    * This tag converts the values of the parameters set to date. 
    * @param names array of the names of parameters
    * @param format date format
    */
  public static void toDateParams(Object[] names, String format){
    toDateParams(names, format, null);
  }

  /** 
    * This tag converts the values of the parameters set to date. 
    * @param names array of the names of parameters
    * @param format date format
    * @param language language used in format
    */
  public static void toDateParams(Object[] names, String format, String language){
    // Converts in place inside the stored value arrays. Nulls and empty strings are left as they
    // are, and unparseable text becomes null. Values must still be Strings, so a second call on
    // already converted parameters throws ClassCastException.
    for(int i=0; i<names.length; i++){
      Object[] values = Instance.getCurrent().getParam((String)names[i]);
      if(values!=null){
        for(int j=0; j<values.length; j++){
          if(values[j]!=null && !values[j].equals("")){
            if(format!=null){
              if(language!=null)
                values[j] = toDate((String)values[j], format, language);
              else
                values[j] = toDate((String)values[j], format);
            }
            else
              values[j] = toDate((String)values[j]);
          }
        }
      }
    }
  }

  /** 
    * This tag converts the values of the parameters set to long. 
    * @param names array of the names of parameters
    */
  public static void toLongParams(Object[] names){
    for(int i=0; i<names.length; i++){
      Object[] values = Instance.getCurrent().getParam((String)names[i]);
      if(values!=null){
        for(int j=0; j<values.length; j++){
          if(values[j]!=null && !values[j].equals("")){
            // Unlike toLong(String), a malformed number throws NumberFormatException here. Values
            // converted before it keep their new type.
            values[j] = new Long((String)values[j]);
          }
        }
      }
    }
  }

  /** 
    * This tag converts the values of the parameters set to bigdecimal. 
    * @param names array of the names of parameters
    */
  public static void toBigDecimalParams(Object[] names) throws PalioException{
    toBigDecimalParams(names, null, null, null);
  }

  /** 
    * This tag converts the values of the parameters set to bigdecimal. 
    * @param names array of the names of parameters
    * @param thousandPoint decimal number thousands point separator
    * @param decimalPoint decimal number decimal point separator
    */
  public static void toBigDecimalParams(Object[] names, String thousandPoint, String decimalPoint) throws PalioException{
    toBigDecimalParams(names, thousandPoint, decimalPoint, null);
  }

  /** 
    * This tag converts the values of the parameters set to bigdecimal. 
    * @param names array of the names of parameters
    * @param thousandPoint decimal number thousands point separator
    * @param decimalPoint decimal number decimal point separator
    * @param scale decimal number precision
    */
  public static void toBigDecimalParams(Object[] names, String thousandPoint, String decimalPoint, Long scale) throws PalioException{
    for(int i=0; i<names.length; i++){
      Object[] values = Instance.getCurrent().getParam((String)names[i]);
      if(values!=null){
        for(int j=0; j<values.length; j++){
          if(values[j]!=null && !values[j].equals("")){
            // With both separators null, the scale is ignored and unparseable text becomes null.
            // When a separator is given, bad text throws PalioException.
            if((thousandPoint==null && decimalPoint==null))
              values[j] = toBigDecimal((String)values[j]);
            else{
              if(scale!=null)
                values[j] = toBigDecimal((String)values[j],thousandPoint, decimalPoint, scale);
              else
                values[j] = toBigDecimal((String)values[j],thousandPoint, decimalPoint);
            }
          }
        }
      }
    }
  }

  /**
    * Tag for date conversion; returns the <code>date</code> parameter.
    * @param date converted date
    */
  public static Date toDate(Date date){
    return date;
  }

  /**
    * Conversion tag for date accuracy.
    * @param date converted date
    * @param roundMode accuracy of conversion. All data items with the same accuracy
    *                  will be treated as being the same date, for example 2003.04.24 22:59:59.999
    *                  and 2003.04.24 22:59:59.000 with second accuracy. Values: 1 (year), 2 (month), 3 (day), 4 (hour),
    *                  5 (minute), 6 (second).
    */
  public static Date toDate(Date date, Long roundMode) throws PalioException{
    // Truncates the date down to the start of the chosen unit, with fields read in the instance
    // time zone and locale. Example: 2003-04-24 22:59:59.999 with mode 4 gives 22:00:00.000 on the
    // same day. A null date returns null before the mode is looked at. A non-null date needs a
    // non-null roundMode.
    if (date != null) {
      int round = roundMode.intValue();
      Instance instance = Instance.getCurrent().getInstance();
      Calendar cal = Calendar.getInstance(instance.getTimeZone(), instance.getLocale());
      cal.setTime(date);
      Calendar result;
      switch (round) {
        case 1:
          // The six-field constructor sets milliseconds to zero, so every mode, 6 included, drops
          // them.
          result = new GregorianCalendar(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
          break;
        case 2:
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
          break;
        case 3:
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
          break;
        case 4:
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), 0, 0);
          break;
        case 5:
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
          break;
        case 6:
          result = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
          break;
        default:
          throw new PalioException("Error.InvalidScaleMode");
      }
      // The new calendar holds only fields until getTime() runs. Changing the zone here makes
      // those fields be read in the instance zone instead of the JVM default.
      result.setTimeZone(instance.getTimeZone()); // the fields above are of the instance's zone
      return result.getTime();
    }

    return null;
  }

  /** 
    * Tag for date conversion; converts the <code>date</code> given as a string to a date 
    * @param date string representation of a date
    */
  public static Date toDate(String date) {
    // Formats are tried in a fixed order, and the first that parses wins. DateFormat.parse(String)
    // accepts a matching prefix and ignores the rest, so an earlier format that matches the start
    // of the text beats a later, fuller one. Text that nothing parses gives null, never an
    // exception. A null string also gives null.
    if (date != null)
      try{
        return Utils.timeStampFormat1.parse(date);
      }catch(ParseException ex){
        try{
          return Utils.timeStampFormat2.parse(date);
        }catch(ParseException ex2){
          try{
            return Utils.dateFormat.parse(date);
          }catch(ParseException ex3){
            // Jak się to nie uda to próba formatu z instancji
            try{
              return Instance.getCurrent().getInstance().getDateFormat().parse(date);
            }catch(ParseException ex4){
              // To jednak błąd formatu daty - puste miejsce
              return null;
            }
          }
        }
      }
      else
      return null;
  }

  /** 
    * Tag for date conversion; converts the <code>date</code> given as a string into a new date format.
    * @param date string representation of a date
    * @param format date format in the Java format (ie. SimpleDateFormat format), for example yyyy-MM-dd
    */
  public static Date toDate(String date, String format){
      Instance instance = Instance.getCurrent().getInstance();
      SimpleDateFormat dFor;
      try {
        // Lenient parsing rolls out-of-range fields over. Example: "2003-02-30" with yyyy-MM-dd
        // gives 2003-03-02. A ParseException gives null.
        dFor = new SimpleDateFormat(format, instance.getLocale());
        dFor.setLenient(true);
        return dFor.parse(date);
      } catch (ParseException e) {
        return null;
      }
  }
  
  /** 
    * Tag for date conversion; converts the <code>date</code> given as a string into a new date format.
    * @param date string representation of a date
    * @param format date format in the Java format (ie. SimpleDateFormat format), for example yyyy-MM-dd
    * @param language a two-letter language code used for formatting, for instance: pl
    */
  public static Date toDate(String date, String format, String language){
	  SimpleDateFormat dFor;
	  try {
	    // One code is used for both parts of the locale: language lowercased and country
	    // uppercased, so "pl" becomes pl_PL.
	    dFor = new SimpleDateFormat(format, new Locale(language.toLowerCase()
	        ,language.toUpperCase()));
		dFor.setLenient(true);
	    return dFor.parse(date);
	  }catch (ParseException e) {
	    return null;
	  }
	}

  /**
    * Conversion tag when the object is a string; returns <code>string</code>
    * @param string text name
    */
  public static String toString(String string){
    return string;
  }

  /**
    * This tag converts the object to a string. In particular, it converts a date object to a string with 
    * the format defined in the Instance
    * @param object converted object
    */
  public static String toString(Object object){
    if (object != null){

      // Dispatches on the runtime type. A Date held in an Object would otherwise reach
      // Object.toString() instead of the instance date format.
      if (object instanceof Date)
        return toString((java.util.Date)object);
      else
        return object.toString();

    } else { return null; }
  }

  /** 
    * This tag converts a date to a string with the format given in the Instance
    * @param date converted date
    */
  public static String toString(Date date){
    return date != null ? Instance.getCurrent().getInstance().getDateFormat().format(date) : null;
  }

  /** 
    * This tag converts a date to a string with a user's defined format
    * @param date date to be converted
    * @param format user's date format in accordance with the Java format (SimpleDateFormat standard), for example yyyy-MM-dd hh:mm:ss
    */
  public static String toString(Date date, String format){
    return date != null ? new SimpleDateFormat(format, Instance.getCurrent().getInstance().getLocale()).format(date) : null;
  }
  /** 
    * This tag converts a date to a string with a user's defined format
    * @param date date to be converted
    * @param format user's date format in accordance with the Java format (SimpleDateFormat standard), for example yyyy-MM-dd hh:mm:ss
    * @param language a two-letter language code used for formatting, for instance: pl
    */
  public static String toString(Date date, String format, String language){
    // Same locale rule as toDate: "pl" becomes pl_PL.
    return date != null ? new SimpleDateFormat(format,  new Locale(language.toLowerCase()
            ,language.toUpperCase())).format(date) : null;
  }

  /** 
    * This tag converts a long number to a string
    * @param number converted number
    */
  public static String toString(Long number){
    return number != null ? number.toString() : null;
  }

  /** 
    * This tag converts a decimal number to a string
    * @param number number to be converted
    */
  public static String toString(BigDecimal number){
    return number != null ? number.toString() : null;
  }

  /**
   * Formats the digits by hand and ignores locale. Integer digits are grouped in threes from the
   * right, and the decimal point is written only when the scale is above zero. Example: 1234567.89
   * with "," and "." has unscaled "123456789", scale 2 and pos 7, and gives "1,234,567.89".
   */
  public static String toString(BigDecimal number, 
          String thousandPoint, String decimalPoint){
    if (number == null)
      return null;
    // The sign is set aside and only the magnitude is worked on. The minus is prepended at the
    // end, so it never lands between separators.
    int signum = number.signum();
    number = number.abs();
    String src = number.unscaledValue().toString();
    int pointPos = number.scale();
    int len = src.length();
    // pos counts the digits still to come before the decimal point. Zero or less means the value
    // is below one.
    int pos = len - pointPos;
    StringBuffer val = new StringBuffer(128);

    if (pos > 0) {
      for (int i = 0; i < len; i++) {
        val.append(src.charAt(i));
        pos--;
        // pos is decremented after each digit, so a separator follows whenever a multiple of three
        // integer digits remain. The pos > 0 test keeps a separator from trailing the last integer
        // digit.
        if (thousandPoint != null && pos > 0 && pos % 3 == 0) {
          val.append(thousandPoint);
        }else {
          // pos reaches zero exactly once, right after the last integer digit.
          if (pos == 0 && pointPos > 0) val.append(decimalPoint);
        }
      }
    }else {
      // For a value below one this writes "0", the point, then -pos zeros. Example: 0.0045 has
      // unscaled "45", scale 4 and pos -2, giving "0" + "." + "00" + "45".
      val.append('0').append(decimalPoint);
      while (pos++ < 0) val.append('0');
      val.append(src);
    }

    // Uses the signum taken before abs(), so zero never gets a minus.
    if (signum == -1) val.insert(0, '-');

    return val.toString();
  }

  /**
   * When round is false this truncates instead of rounding. The decimal string is cut scale digits
   * past its last '.' and then rescaled. Example: 12.3456 at scale 2 gives end = 2 + 2 + 1 = 5 and
   * "12.34", so the later half-even setScale has nothing left to round. Negative values are cut
   * toward zero. A value equal to zero skips the cut.
   */
  public static String toString(BigDecimal number, 
        String thousandPoint, String decimalPoint, Long scale, Boolean round){
    if(!round && !(number.compareTo(new BigDecimal(0))==0)){
      String tmp = number.toString();
      // Obcinamy tylko gdy jest więcej cyfr po kropce niż scale
      int end = tmp.lastIndexOf('.') + scale.intValue() + 1;
      // The cut happens only when there is a point and more than scale digits follow it. Otherwise
      // the later setScale pads or rounds as usual.
      if(tmp.lastIndexOf('.') >= 0 && end < tmp.length()){
        tmp = tmp.substring(0,end);
        number = new BigDecimal(tmp);
      }
    }
    return toString(number, thousandPoint, decimalPoint, scale);
  }
  
  /** 
    * This tag converts a decimal number into the syntax given by the user
    * @param number number to be converted
    * @param pattern user's pattern for converting a decimal number in accordance with the Java format (DecimalFormat standard), for example ##0.00
    */
  public static String toString(BigDecimal number, String pattern){
    if(number==null)
      return null;

    // DecimalFormat(String) uses the JVM default locale's symbols, not the instance locale.
    DecimalFormat df = new DecimalFormat(pattern);
    return df.format(number);
  }

  public static String toString(BigDecimal number, String thousandPoint, String decimalPoint, Long scale){
    // Rounds half-even to scale before formatting: 2.345 at scale 2 gives "2.34".
    return number != null ? toString(number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN), thousandPoint, decimalPoint) : null;
  }

  /**
    * This tag creates a string based on data from the byte array. In other words, it converts a byte 
    * array to a string, while the array is encoded with the <code>charset</code> name.
    * @param data byte data
    * @param charset a name from the charset with which the array is decoded
    */
  public static String toString(byte[] data, String charset) throws UnsupportedEncodingException{
    return data != null ? new String(data, charset) : null;
  }

  /**
    * This tag creates a string based on data from the byte array. In other words, it converts a byte array
    * to a string using the default charset
    * @param data byte data
    */
  public static String toString(byte[] data){
    // Uses the platform default charset, so the result can differ between JVMs.
    return data != null ? new String(data) : null;
  }

  /**
    * This tag creates a byte array based on a string. In other words, it converts a string to a byte 
    * array, while the array is encoded with the <code>charset</code> name
    * @param data string data to be converted into byte
    * @param charset a name from the charset with which the array is encoded
    */
  public static byte[] toBytes(String data, String charset) throws UnsupportedEncodingException{
    return data != null ? data.getBytes(charset) : null;
  }

  /** This tag creates a byte array based on a string using the default charset.
    * @param data string data to be converted into byte
    */
  public static byte[] toBytes(String data){
    // Uses the platform default charset, so the bytes can differ between JVMs.
    return data != null ? data.getBytes() : null;
  }

  /**
    * This tag creates a string based on a decimal number. In other words, it converts a number to its string 
    * presentation in the format accordant with the Instance currency settings.
    * @param number number to be converted into the format
    */
  public static String toCurrency(BigDecimal number){

    Instance instance = Instance.getCurrent().getInstance();
    // Scale and both separators come from the instance currency settings. Rounding is half-even.
    return number != null ? toString(
      number.setScale(instance.getCurrencyScale(), BigDecimal.ROUND_HALF_EVEN),
      instance.getCurrencyThousand(), instance.getCurrencyDecimal()) : null;
  }

  /**
    * This tag converts logical yes into "Y" and logical no (or null) into "N"
    * @param value yes or no
    */
  public static String toString(Boolean value){
    // null gives "N", the same as false. toBoolean reads back only "Y" as true.
    return value == null ? "N" : (value.booleanValue() ? "Y" : "N");
  }

  /**
   * Joins with "," and no spaces, and a null element is written as "null". A null or empty array
   * gives null.
   */
  public static String toString(Object[] objects){
    if(objects==null || objects.length==0)
      return null;
    StringBuffer buf = new StringBuffer(512);
    int last = objects.length-1;
    for(int i=0; i < last; i++){
      buf.append(objects[i]);
      buf.append(',');
    }
    buf.append(objects[last]);
    return buf.toString();
  }

  /**
    * Conversion tag for the Boolean type
    * @param value text name
    */
  public static Boolean toBoolean(String value){
    // "Y" oznacza true, pozostałe wartości false
    return (value==null ? Boolean.FALSE : (value.equals("Y") ? Boolean.TRUE : Boolean.FALSE));
  }

  /**
    * Conversion tag for the Long type; returns <code>number</code>
    * @param number long number
    */
  public static Long toLong(Long number){
    return number;
  }

  /**
    * An auxiliary tag for PALIO; it converts text to a long number
    * @param number text representation of a number
    */
  public static Long toLong(String number) {
    // A null or malformed string, including one with surrounding spaces, gives null rather than an
    // exception.
    try {
      return new Long(number);
    }catch (NumberFormatException e) {
      return null;
    }
  }

  public static Long toLong(BigDecimal number){
    // longValue drops the fraction toward zero (12.9 gives 12, -12.9 gives -12). Of a larger value
    // it keeps only the low 64 bits.
    return number != null ? new Long(number.longValue()) : null;
  }

  /**
    * This tag converts data to decimal number representation (data, String, Long, BigDecimal)
    * @param number number to be converted
    */  
  public static BigDecimal toBigDecimal(BigDecimal number){
    return number;
  }

  /**
    * This tag converts data to decimal number representation (data, String, Long, BigDecimal)
    * @param number decimal number
    * @param scale number of decimal places of precision in the number
    */
  public static BigDecimal toBigDecimal(BigDecimal number, Long scale) {
    // Half-even rounding: 2.345 at scale 2 gives 2.34, and 2.355 gives 2.36.
    return number != null ? number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
  }

  /**
    * This tag converts data to decimal number representation (data, String, Long, BigDecimal)
    * @param number text representation of a decimal number
    */
  public static BigDecimal toBigDecimal(String number) {
    if (number == null)
      return null;
    try {
      // Malformed text gives null rather than an exception.
      return new BigDecimal(number);
    }catch (NumberFormatException e){
      return null;
    }
  }

  /**
    * This tag converts data to decimal number representation (data, String, Long, BigDecimal)
    * @param number text representation of decimal number
    * @param thousandPoint decimal number thousands point separator
    * @param decimalPoint decimal number decimal point separator
    */
  public static BigDecimal toBigDecimal(String number, String thousandPoint, String decimalPoint) throws PalioException {
    if (number == null)
      return null;
    try {
      // Only the first character of each separator counts, and a separator that is given must not
      // be empty. With no thousands separator, the NUL character is the one dropped. Example: "1
      // 234,56" with " " and "," gives 1234.56.
      char thoPoint = thousandPoint != null ? thousandPoint.charAt(0) : 0;
      char decPoint = decimalPoint != null ? decimalPoint.charAt(0) : '.';
      StringBuffer buf = new StringBuffer(128);
      int len = number.length();
      for (int i=0; i<len; i++) {
        char sign = number.charAt(i);
        // The thousands test comes first. If both separators are the same character, it is dropped
        // everywhere.
        if (sign != thoPoint)
          if (sign == decPoint)
            buf.append('.');
          else
            buf.append(sign);
      }
      return new BigDecimal(buf.toString());
    }catch (NumberFormatException e) {
      // Unlike toBigDecimal(String), bad text here is an error rather than null. An empty number
      // also fails.
      throw new PalioException(e);
    }
  }

  /** 
    * This tag converts data to a decimal number representation (date, String, Long, BigDecimal)
    * @param number text representation of a decimal number
    * @param thousandPoint thousands point separator in the text number
    * @param decimalPoint decimal point separator in the text number
    * @param scale number of decimal places of precision in the number after the conversion
    */
  public static BigDecimal toBigDecimal(String number, String thousandPoint, String decimalPoint, Long scale) throws PalioException {
    BigDecimal val = toBigDecimal(number, thousandPoint, decimalPoint);
    return val != null ? val.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
  }

  /**
    * This tag converts data to a decimal number representation (data, String, Long, BigDecimal).
    * @param number decimal number
    */
  public static BigDecimal toBigDecimal(Long number) {
    return number != null ? BigDecimal.valueOf(number.longValue()) : null;
  }

  /**
    * This tag performs conditional processing of the source code set in the <code>codeTrue</code> condition
    * as described in the <code>condition</code>. In other words, if the condition is <code>yes</code>then <code>codeTrue</code> is executed; otherwise <code>codeFalse</code> is executed.
    * @param condition conditional expression
    * @param codeTrue source code to be performed if <code>Boolean.TRUE</code> is specified in the <code>condition</code>
    * @param codeFalse the source code to be performed otherwise
    */
  public static void _if(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException{
    if (condition != null && condition.booleanValue())
      PalioCompiler.execute(codeTrue.code);
    else
      PalioCompiler.execute(codeFalse.code);
  }

  /**
    * This tag performs conditional processing of the source code set in the <code>codeTrue</code> condition
    * as described in the <code>condition</code>. In other words, if the condition is <code>yes</code>then <code>codeTrue</code> is executed.
    * @param condition conditional expression
    * @param codeTrue source code to be performed if <code>Boolean.TRUE</code> is specified in the <code>condition</code>
    */
  public static void _if(Boolean condition, PalioCode codeTrue) throws PalioException{
    if (condition != null && condition.booleanValue())
      PalioCompiler.execute(codeTrue.code);
  }

  /**
    * Tag for conditional evaluation.
    * @param condition conditional expression
    * @param ifTrue value to be returned if <code>Boolean.TRUE</code> is specified in the <code>condition</code>
    * @param ifFalse value to be returned otherwise
    */
  public static Object _if(Boolean condition, Object ifTrue, Object ifFalse){
    return (condition != null && condition.booleanValue() ? ifTrue : ifFalse);
  }

  /**
    * This tag terminates the source code and returns <code>null</code>
    */
  public static void _return() throws ReturnException {
    _return(null);
  }

  /**
    * This tag terminates the source code and returns the value <code>value</code>
    * @param value value to be returned
    */
  public static void _return(Object value) throws ReturnException {
    // Returning works by throwing. The exception unwinds the script to the point where the return
    // value is picked up.
    throw new ReturnException(value);
  }

  /**
    * Looping tag similar in operation to a <code>while ...</code> loop. In other words,
    * the condition is tested before each execution of the loop contents.
    * @param conditionParam <code>Boolean</code> type variable name containing loop control parameter, for example $loopControl
    * @param code an loops contents
    */
   public static void _for(String conditionParam, PalioCode code) throws PalioException{
    // The parameter is re-read before every pass, so the body ends the loop by setting it to no. A
    // missing or null value also ends it. A non-Boolean value throws ClassCastException.
    Object[] value;
    while ((value = Instance.getCurrent().getParam(conditionParam)) != null
            && value[0] != null && (Boolean)value[0]){
      PalioCompiler.execute(code.code);
    }
}

  /**
    * This tag executes the contained source code for any object in a collection list.
    *
    * @param paramName name of the variable that holds subsequent objects in the collection
    * @param loopList collection containing the objects
    * @param code body of loop
    */
  public static void _for(String paramName, Collection loopList, PalioCode code) throws PalioException{
    if (loopList != null){
      Iterator iter = loopList.iterator();
      Object value;
      while (iter.hasNext()){
        value = iter.next();
        // An element that is itself an array becomes the parameter's whole value array, so $param
        // gives that array's first element. Other elements are wrapped in a one-element array. The
        // same rule holds in every loop below.
        Instance.getCurrent().setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
        PalioCompiler.execute(code.code);
      }
    }
  }
  
  /** 
    * This tag functions in exactly the same way as <code>palio:for</code>. The difference is it
    * has conditions in the loop control. If the condition is <code>yes</code>then the next
    * iteration of the loop is executed, if the condition is set to <code>no</code>then
    * the loop processing is finished and the script continues.
    * @param paramName name of variable that holds subsequent objects in the collection
    * @param loopList collection containing the objects
    * @param conditionParam <code>Boolean</code> type variable name containing loop control parameter, for example $loopControl
    * @param code an loops contents
    */
  public static void _for(String paramName, Collection loopList, String conditionParam, PalioCode code) throws PalioException{
    if (loopList != null){
      Iterator iter = loopList.iterator();
      Object[] condition;
      Object value;
      while (iter.hasNext()){
        // The condition is checked before each element is fetched. Once it is no, the remaining
        // elements are never visited.
        if ((condition = Instance.getCurrent().getParam(conditionParam)) == null
          || condition[0] == null || !((Boolean)condition[0]).booleanValue()){
          return;
        }
        value = iter.next();
        Instance.getCurrent().setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /** This tag functions in exactly the same way as <code>palio:for</code>. The difference is it
    * has a maximum processing limit.
    * @param paramName name of the variable holding subsequent objects in the collection
    * @param loopList collection holding objects
    * @param maxIterations maximum of objects to be processed
    */
   public static void _for(String paramName, Collection loopList, Long maxIterations, PalioCode code) throws PalioException{
    if (loopList != null && maxIterations != null){
      Iterator iter = loopList.iterator();
      int toDo = maxIterations.intValue();
      Object value;
      while (iter.hasNext() && toDo-- > 0){
        value = iter.next();
        Instance.getCurrent().setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /** This tag functions in exactly the same way as <code>palio:for</code>, except reverse iteration orders through the collection.
    * @param paramName name of the variable that holds subsequent objects in the collection
    * @param loopList collection containing the objects
    */
   public static void forRev(String paramName, List loopList, PalioCode code) throws PalioException{
    if (loopList != null){
      // Starting the iterator at size puts it after the last element, so previous() walks back to
      // the first.
      ListIterator iter = loopList.listIterator(loopList.size());
      Object value;
      while (iter.hasPrevious()){
        value = iter.previous();
        Instance.getCurrent().setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
    * Iterating tag over the elements of an enumeration.
    *
    * @param paramName name of the variable that holds subsequent objects
    * @param enumeration enumeration of objects
    * @param code body of loop
    */
  public static void _for(String paramName, Enumeration enumeration, PalioCode code) throws PalioException{
    Object value;
    if (enumeration != null) {
      while (enumeration.hasMoreElements()) {
        value = enumeration.nextElement();
        Instance.getCurrent().setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
    * This tag functions in exactly the same way as <code>palio:for</code> on an array but the difference is it
    * has a maximum processing limit.
    * @param paramName name of the variable that holds subsequent objects in the array
    * @param loopTable array of objects
    * @param maxIterations maximum number of processed objects
    * @param code body of loop
    */
  public static void _for(String paramName, Object[] loopTable, Long maxIterations, PalioCode code) throws PalioException{
    if (loopTable != null && maxIterations != null){
      int toDo = maxIterations.intValue();
      // Same limit rule as the collection form: a limit of zero or less runs nothing.
      for (int i = 0; i < loopTable.length && toDo-- > 0; i++){
        Instance.getCurrent().setParam(paramName, loopTable[i] instanceof Object[] ? (Object[])loopTable[i] : new Object[]{loopTable[i]});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
    * Looping tag similar to <code>palio:for</code>, except for the fact that it operates not on
    * collection elements, but on the <code>array</code> elements.
    *
    * @param paramName name of the variable that holds subsequent objects in the array
    * @param loopTable array of objects
    * @param code body of loop
    */
  public static void _for(String paramName, Object[] loopTable, PalioCode code) throws PalioException{
    if (loopTable != null){
      for (int i = 0; i < loopTable.length; i++){
        Instance.getCurrent().setParam(paramName, loopTable[i] instanceof Object[] ? (Object[])loopTable[i] : new Object[]{loopTable[i]});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
    * This tag functions in exactly the same way as <code>palio:for</code> except for the fact that it works in reverse order.
    * @param paramName name of the variable that holds subsequent objects in the array
    * @param loopTable array holding objects
    */
  public static void forRev(String paramName, Object[] loopTable, PalioCode code) throws PalioException{
    if (loopTable != null){
      for (int i = loopTable.length - 1; i >= 0; i--){
        Instance.getCurrent().setParam(paramName, loopTable[i] instanceof Object[] ? (Object[])loopTable[i] : new Object[]{loopTable[i]});
        PalioCompiler.execute(code.code);
      }
    }
  }

  /**
    * This tag defines a simple loop. Could be written down as "<code><b>start</b>=1 <b>end</b>=<i>iterCount</i> <b>do</b>"</code>.
    * @param iterCount number of loop repetitions
    * @param code body of loop
    */
  public static void _for(Long iterCount, PalioCode code) throws PalioException{
    // A count of zero or less runs the body zero times.
    for (int i = 0, len = iterCount.intValue(); i < len; i++){
      PalioCompiler.execute(code.code);
    }
  }

  /**
    * This tag handles errors during processing.
    * In the case of an error, the <code>try</code> part is aborted and the code included
    * in the <code>catch</code> part is executed.
    * While the catch code runs, the error is available as the last exception.
    * @param code code in which an error may occur
    * @param catchCode code to be executed after the error occurs. In principle, this content should HANDLE error processing.
    */
  public static void _try(PalioCode code, PalioCode catchCode) throws PalioException{
    try{
      // Zwykłe uruchomienie skryptu obsłuży return
      PalioCompiler.tryExecute(code.code);
    }catch(ReturnException ex){
      // A ReturnException carries a script return value, not an error. Rethrowing it keeps the
      // catch code from running and lets the return reach the caller.
      throw ex;
    }catch(Throwable ex){
      // The error is visible as the last exception only while the catch code runs. The finally
      // clears it even when the catch code throws.
      Instance.getCurrent().setLastException(ex);
      try{
        PalioCompiler.execute(catchCode.code);
      }finally{
        Instance.getCurrent().setLastException(null);
      }
    }
  }

  /**
    * Instrukcja wykonująca blok <code>try</code>; jeżeli 
    * <code>try</code> zakończyło się błędem, uruchamiany jest blok <code>catch</code>; następnie
    * w każdym przypadku uruchamiany jest blok <code>finally</code>.
    * @param codeTry code in which an error may occur
    * @param codeCatch code to be executed after the error occurs. In principle, this content should
    *                   HANDLE error processing.
    * @param codeFinally code which is to be executed regardless if an error occurred or not.
    */
  public static void _try(PalioCode codeTry, PalioCode codeCatch, PalioCode codeFinally) throws PalioException{
    try{
      // Zwykłe uruchomienie skryptu obsłuży return
      PalioCompiler.tryExecute(codeTry.code);
    }catch(ReturnException ex){
      throw ex;
    }catch(Throwable ex){
      // Same rule as the two-argument _try: the last exception exists only during the catch code.
      Instance.getCurrent().setLastException(ex);
      try{
        PalioCompiler.execute(codeCatch.code);
      }finally{
        Instance.getCurrent().setLastException(null);
      }
    }finally{
      // Runs on every exit, including a return and an error in the catch code. An exception thrown
      // here replaces any earlier one. The last exception is already cleared by this point.
      PalioCompiler.execute(codeFinally.code);
    }    
  }

  /**
   * This tag calculates a sum of Long number. Operand can be set only of 
   * Long objects.
   * @param value table of values
   * @param sign table of operation types, in which TRUE stands for addition, and FALSE stands for subtraction
   */
  public static Long _addLong(Object[] value, boolean[] sign){
     // Plain long arithmetic, so overflow wraps silently. Every element must be a Long, and sign
     // must be at least as long as value. Example: [5, 3] with [true, false] gives 2. An empty
     // array gives 0.
     long result = 0;
     for(int i=0;i<value.length;i++){
       if(sign[i]){
         result += ((Long)value[i]).longValue();
       }else{
         result -= ((Long)value[i]).longValue();
       }
     }
     return new Long(result);
  }

  /**
   * This tag calculates a sum of decimal numbers.
   * It may be used with  Long and decimal numbers.
   * @param value table of values
   * @param sign table of operation types, in which TRUE stands for addition, and FALSE stands for subtraction
   */
  public static BigDecimal _addBigDecimal(Object[] value, boolean[] sign){
    // Long operands are summed in a long and added once at the end, so their share can overflow
    // before it is converted. BigDecimal operands are summed exactly. The first BigDecimal starts
    // the result and is negated when its sign is false. Example: [2L, 1.5, 3L] all adding gives
    // intResult 5, result 1.5 and a return of 6.5. With no BigDecimal the result has scale 0.
    long intResult = 0;    
    BigDecimal result = null;
    for(int i=0;i<value.length;i++){
      if(value[i] instanceof BigDecimal){
        if(result==null){
          if(sign[i]){
            result = (BigDecimal)value[i];
          }else{
            result = ((BigDecimal)value[i]).negate();
          }
        }else{
          if(sign[i]){
            result = result.add((BigDecimal)value[i]);
          }else{
            result = result.subtract((BigDecimal)value[i]);
          }
        }
      }else{
        if(sign[i]){
          intResult += ((Long)value[i]).longValue();
        }else{
          intResult -= ((Long)value[i]).longValue();
        }
      }
    }
    // Sprawdzamy czy były liczby dziesiętne
    if(result==null){
     return BigDecimal.valueOf(intResult);
    }else{
      if(intResult==0){
        return result;
      }else{
        return result.add(BigDecimal.valueOf(intResult));
      }
    }
  }

  /**
   * This tag multiplies integer numbers.
   * @param value table of values
   */
  public static Long _multiplyLong(Object[] value){
     // Starts at 1, so an empty array gives 1. Overflow wraps silently.
     long result = 1;
     for(int i=0;i<value.length;i++){
       result *= ((Long)value[i]).longValue();
     }
     return new Long(result);
  }

  /**
   * This tag multiplies decimal numbers. It may be used with Long and decimal
   * numbers.
   * @param value table of values
   * @param type table of operation types, in which TRUE stands for multiplication, and FALSE stands for division
   */
  public static BigDecimal _multiplyBigDecimal(Object[] value, boolean[] type){
    // Long factors are multiplied into intResult and applied to the decimal result only at the
    // end. They are folded in earlier only when a division needs a dividend. Every element must be
    // a Long or a BigDecimal, and type must be at least as long as value. A division keeps the
    // scale of the running result. So [10L, 4L] with types [true, false] works at scale 0: 10 / 4
    // = 2.5, which rounds half-even to 2. A zero divisor throws ArithmeticException.
    long intResult = 1;    
    BigDecimal result = null;
    BigDecimal tmp;
    for(int i=0;i<value.length;i++){
      if(value[i] instanceof BigDecimal){
        tmp = (BigDecimal)value[i];
        if(result==null){
          if(type[i]){
            result = tmp;
          }else{
            // A BigDecimal divisor that comes before any decimal result divides the pending Long
            // product and takes the divisor's scale. Example: [1L, 3.00] with [true, false] gives
            // 0.33. intResult is reset so the product is not applied twice.
            result = BigDecimal.valueOf(intResult).divide(tmp, tmp.scale(), BigDecimal.ROUND_HALF_EVEN); intResult = 1;
          }
        }else{
          if(type[i]){
            result = result.multiply(tmp);
          }else{
            result = result.divide(tmp, BigDecimal.ROUND_HALF_EVEN);
          }
        }
      }else{
        long tmpLong = ((Long)value[i]).longValue();
        if(type[i]){
          intResult *= tmpLong;
        }else{
          if(result==null)
            { result = BigDecimal.valueOf(intResult); intResult = 1; }
          result = result.divide(BigDecimal.valueOf(tmpLong), BigDecimal.ROUND_HALF_EVEN);
        }
      }
    }
    // Sprawdzamy czy były liczby dziesiętne
    if(result==null){
     // Only Long factors were seen. The product comes back at scale 0, and like _multiplyLong it
     // wraps silently past the long range.
     return BigDecimal.valueOf(intResult);
    }else{
      if(intResult==1){
        return result;
      }else{
        return result.multiply(BigDecimal.valueOf(intResult));
      }
    }
  }
  

  /**
    * This tag returns an ID of default page used by the Instance.
    */
  public static Long defaultPageID(){
    return Instance.getCurrent().getInstance().getDefaultPageID();
  }

  /**
    * This tag returns an <code>ID</code> for the page being generated.
    */
  public static Long currentPage(){
    return Instance.getCurrent().getPageID();
  }

  /**
    * This tag returns an <code>ID</code> for the object being executed (as the main object).
    */
  public static Long currentObject(){
    return Instance.getCurrent().getObjectID();
  }

  /**
    * This tag returns the name of the Instance being executed.
    */
  public static String currentInstance(){
    return Instance.getCurrent().getInstance().getName();
  }

  /**
    * This tag creates a copy of table <code>object</code>.
    * @param object copied array
    */
  public static Object[] clone(Object[] object){
    // Shallow copy: the elements are shared with the original.
    return object.clone();
  }

  /**
    * Tag for cloning linked lists.
    * @param object cloned list
    */
  public static LinkedList clone(LinkedList object){
    // Shallow copy: the list nodes are new, but the elements are shared.
    return (LinkedList)object.clone();
  }

  /**
    * This tag is a synonym of the <code>if</code> tag.
    * It performs conditional processing of the source code set in the <code>codeTrue</code> condition
    * as described in the <code>condition</code>. In other words, if the condition is <code>yes</code>then <code>codeTrue</code> is executed; otherwise <code>codeFalse</code> is executed.
    * @param condition conditional expression
    * @param codeTrue source code to be performed if <code>Boolean.TRUE</code> is specified in the <code>condition</code>
    * @param codeFalse the source code to be performed otherwise
    * @see #_if(Boolean, PalioCode, PalioCode)
    */
  public static void condition(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException{
    _if(condition, codeTrue, codeFalse);
  }

  /**
    * This tag is a synonym of the <code>if</code> tag.
    * It performs conditional processing of the source code set in the <code>codeTrue</code> condition
    * as described in the <code>condition</code>. In other words, if the condition is <code>yes</code>then <code>codeTrue</code> is executed.
    * @param condition conditional expression
    * @param codeTrue source code to be performed if <code>Boolean.TRUE</code> is specified in the <code>condition</code>
    * @see #_if(Boolean, PalioCode)
    */
  public static void condition(Boolean condition, PalioCode codeTrue) throws PalioException{
    _if(condition, codeTrue);
  }

  /**
    * Tag for conditional evaluation. It returns <code>ifTrue</code> or <code>ifFalse</code> depending on the result
    * of the logical operation described by the <code>condition</code> parameter.
    * @param condition conditional expression
    * @param ifTrue value to be returned if <code>Boolean.TRUE</code> is specified in the <code>condition</code>
    * @param ifFalse value to be returned otherwise
    * @see #_if(Boolean, Object, Object)
    */
  public static Object condition(Boolean condition, Object ifTrue, Object ifFalse){
    return _if(condition, ifTrue, ifFalse);
  }

  /**
    * This tag is a synonym of the <code>_for</code> tag.
    * Looping tag similar in operation to a <code>while ...</code> loop. In other words,
    * the condition is tested before each execution of the loop contents.
    * @param conditionParam <code>Boolean</code> type variable name containing loop control parameter, for example $loopControl
    * @param code an loops contents
    * @see #_for(String, PalioCode)
    */
  public static void loop(String conditionParam, PalioCode code) throws PalioException{
    _for(conditionParam, code);
  }

  /**
    * This tag is a synonym of the <code>_for</code> tag.
    * This tag executes the contained source code for any object in a collection list.
    *
    * @param paramName name of the variable that holds subsequent objects in the collection
    * @param loopList collection containing the objects
    * @param code body of loop
    * @see #_for(String, Collection, PalioCode)
    */
  public static void loop(String paramName, Collection loopList, PalioCode code) throws PalioException{
    _for(paramName, loopList, code);
  }

  /**
    * This tag is a synonym of the <code>_for</code> tag.
    * The loop itself is similar to the <code>palio:_for</code> tag
    * except for the fact that it operates not on collection elements, but on the
    * <code>array</code> elements
    * @param paramName name of the variable that holds subsequent objects in the array
    * @param loopTable array of objects
    * @param code body of loop
    * @see #_for(String, Object[], PalioCode)
    */
  public static void loop(String paramName, Object[] loopTable, PalioCode code) throws PalioException{
    _for(paramName, loopTable, code);
  }

  /** This tag is a synonym of the <code>_for</code> tag.
    * It defines a simple loop executed <i>iterCount</i> times.
    * @param iterCount amount of repetitions
    * @param code loop body
    * @see #_for(Long, PalioCode)
    */
  public static void loop(Long iterCount, PalioCode code) throws PalioException{
    _for(iterCount, code);
  }

  public static String mediaURL(Object ID){
    return Page.mediaURL(ID);
  }

  public static String jsURL(Object fileName){
    return Page.jsURL(fileName);
  }

  /**
    * This tag creates a URL address for the page <code>ID</code>.
    * @param protocol URL protocol
    * @param ID page identifier
    * @param rowID row identifier
    * @param params additional parameters added to the generated URL string
    */
  public static String pageURL(String protocol, Object ID, Object rowID, String params){
    return Page.pageURL(protocol, ID, rowID, params);
  }
  
  /**
    * This tag creates a URL address for the page <code>ID</code>.
    * @param protocol URL protocol
    * @param ID page identifier
    * @param params additional parameters added to the generated URL string
    */
  public static String pageURL(String protocol, Object ID, String params){
    return Page.pageURL(protocol, ID, params);
  }

  /**
    * This tag creates a URL address for the page <code>ID</code>.
    * @param protocol URL protocol
    * @param ID page identifier
    * @param rowID row identifier
    */
  public static String pageURL(String protocol, Object ID, Object rowID){
    return Page.pageURL(protocol, ID, rowID);
  }

  /**
    * This tag creates a URL address for the page <code>ID</code>.
    * @param protocol URL protocol
    * @param ID page identifier
    */
  public static String pageURL(String protocol, Object ID){
     return Page.pageURL(protocol, ID);
  }

  /**
    * This overloaded variant of the
    * {@link #pageURL(String, Object, Object, String) palio:pageURL} tag differs from the original by
    * the fact that it does not have the <tt>protocol</tt> argument.
    */
  public static String pageURL(Object ID, Object rowID, String params){
    return Page.pageURL(ID, rowID, params);
  }

  /**
    * This overloaded variant of the
    * {@link #pageURL(String, Object, String) palio:pageURL} tag differs from the original by
    * the fact that it does not have the <tt>protocol</tt> argument.
    */
  public static String pageURL(Object ID, String params){
    return Page.pageURL(ID, params);
  }

  /**
    * This overloaded variant of the
    * {@link #pageURL(String, Object, Object) palio:pageURL} tag differs from the original by
    * the fact that it does not have the <tt>protocol</tt> argument.
    */
  public static String pageURL(Object ID, Object rowID){
    return Page.pageURL(ID, rowID);
  }

  /**
    * This overloaded variant of the
    * {@link #pageURL(String, Object) palio:pageURL} tag differs from the original by
    * the fact that it does not have the <tt>protocol</tt> argument.
    */
  public static String pageURL(Object ID){
       return Page.pageURL(ID);
  }

  /**
    * This tag activates a redirection to the address <code>URL</code>.
    * @param URL redirection address
    * @param title title of the redirection
    * @param code code passed to the redirection
    */
  public static void redirect(String URL, String title, PalioCode code) throws PalioException{
    Page.redirectObject(URL, title, code);
  }

  /**
    * This tag activates a redirection to the address <code>URL</code>.
    * @param URL redirection address
    * @param title title of the redirection
    */
  public static void redirect(String URL, String title) throws PalioException{
    Page.redirectObject(URL, title, null);
  }

  /**
    * This tag activates a redirection to the address <code>URL</code>.
    * @param URL redirection address
    */
  public static void redirect(String URL) throws PalioException{
    Page.redirectObject(URL, null, null);
  }

  /**
    * This tag causes the stack trace of the last error to be displayed.
    */
  public static void lastError(){
    Error.stackTrace();
  }

  /**
    * This tag executes <code>code</code> when <code>objectTest</code> is <code>null</code> or empty.
    * @param objectTest object to be tested
    * @param code source code to be performed
    */
  public static void ifNull(Object objectTest, PalioCode code) throws PalioException{
    // isNull(Object) is chosen at compile time here, so an array or collection is never tested
    // element by element. An empty list therefore counts as not null.
    if(isNull(objectTest))
      PalioCompiler.execute(code.code);
  }

  /**
    * This tag executes <code>code</code> when <code>objectTest</code> is neither <code>null</code> nor empty.
    * @param objectTest object to be tested
    * @param code source code to be performed
    */
  public static void ifNotNull(Object objectTest, PalioCode code) throws PalioException{
    // isNotNull(Object) is chosen at compile time, so an empty array or collection counts as
    // having data.
    if(isNotNull(objectTest))
      PalioCompiler.execute(code.code);
  }

  /**
    * This tag executes <code>codeTrue</code> when <code>objectTest</code> is <code>null</code> or empty;
    * otherwise <code>codeFalse</code> is executed.
    * @param objectTest object to be tested
    * @param codeTrue source code to be performed if the object is empty
    * @param codeFalse source code to be performed otherwise
    */
  public static void ifNull(Object objectTest, PalioCode codeTrue, PalioCode codeFalse) throws PalioException{
    if(isNull(objectTest))
      PalioCompiler.execute(codeTrue.code);
    else
      PalioCompiler.execute(codeFalse.code);
  }

  /**
    * This tag executes <code>codeTrue</code> when <code>objectTest</code> is neither <code>null</code> nor empty;
    * otherwise <code>codeFalse</code> is executed.
    * @param objectTest object to be tested
    * @param codeTrue source code to be performed if the object has data
    * @param codeFalse source code to be performed otherwise
    */
  public static void ifNotNull(Object objectTest, PalioCode codeTrue, PalioCode codeFalse) throws PalioException{
    if(isNotNull(objectTest))
      PalioCompiler.execute(codeTrue.code);
    else
      PalioCompiler.execute(codeFalse.code);
  }
}
