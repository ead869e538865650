package palio.pelements;

import groovy.lang.GroovyObject;
import groovy.lang.Script;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.groovy.GroovyBinding;
import palio.compiler.groovy.SystemOutputDispatcher;
import palio.compiler.parser.Language;

/**
 * A stored code element whose tag is compiled on first use into a LinkedList when languageTypeId
 * is 1, or into a Groovy class when it is 101.
 */
public final class PObject implements Serializable, PElement {
  /**
   * One dispatcher is shared by every PObject, and each Groovy run starts and stops redirection on
   * it.
   */
  private static final SystemOutputDispatcher sod = new SystemOutputDispatcher();
  private Instance instance;
  private Long ID;
  private Long typeID;

  private Date created;

  private Date lastUpdated;

  private Long languageTypeId;

  /**
  This variable is initialized to the structure of tagged data.
  It can store structure in one of two values:<br>
  a) groovy class (<code>Class</code>)<br>
  b) palio object (<code>LinkedList</code>)
  @see #compileTag()
   */
  private volatile Object tagStruct;

  private String name;
  private String tag;
  private String description;
  private String code;
  private boolean compress;

  public Long getLanguageTypeId(){
     return languageTypeId;
  }


  public PObject(Instance instance,Long ID, Long typeID, Date created, Date lastUpdated, String name, String tag, String description,String code,  boolean compress,  Long languageTypeId) {
    this.instance = instance;
    this.ID = ID;
    this.typeID = typeID;
    this.created = created;
    this.lastUpdated = lastUpdated;
    this.name = name;
    this.tag = tag;
    this.description = description;
    this.code = code;
    this.compress = compress;
    this.languageTypeId = languageTypeId;

  }

  public final Long getID() {
    return ID;
  }

  public final Long getTypeID() {
    return typeID;
  }

  public final Date getCreated() {
    return created;
  }

  public final Date getLastUpdated() {
    return lastUpdated;
  }

  public final String getName() {
    return name;
  }

  public final String getTag() {
    return tag;
  }

  public final String getDescription() {
    return description;
  }

  public final String getCode() {
    return code;
  }

  /**
  Executes the functional part of this <code>PObject</code> using
  the parameter as input. The code will not execute
  as a root, i.e. maximal privileges
  without further restrictions from <code>User</code>'s and
  <code>Role</code>'s settings.
  @param args the input parameters of the code execution
  @return the result of the code execution
  @see #executeAsRoot
   */
  public final Object execute(Object[] args) throws PalioException {

    // The caller's context is saved and put back in finally, so a nested execute of another object
    // leaves the outer object's context intact even when it throws.
    Current current = Instance.getCurrent();
    ObjectExecutionContext oldObject = current.getObjectExecutionContext();
    current.setObjectExecutionContext(new ObjectExecutionContext(this, args));
    try {
      precompile();
      if (tagStruct instanceof LinkedList) {
	      return PalioCompiler.executeWithReturn((LinkedList)tagStruct);
      } else if (tagStruct instanceof Class) {
        try {
        	// A new script instance is created on each call, so bindings from one call never reach
        	// another.
        	GroovyObject object = (GroovyObject)instance.getObject(ID).getGroovyClass().newInstance();
        	if (object instanceof Script)
        		((Script)object).setBinding(new GroovyBinding(null,args));
        	// Redirection stops in finally, so a throwing script does not leave output redirected.
        	sod.startRedirection();
        	try{
        		return object.invokeMethod("run",null);
        	} finally {
        		sod.stopRedirection();
        	}
        } catch (Throwable e) {
        	// Any Throwable from a script, errors included, is rethrown through
        	// PalioException.putException.
        	throw PalioException.putException(e);
        }	
      } else if (tagStruct == null) {
      	// This happens when the tag is non-null and the language id is neither 1 nor 101, because
      	// compileTag then leaves tagStruct null. precompile is tried again on every call.
      	return null; // asi koncova stranka (casto nemusi mit vubec kod)    
      } else {
        throw new PalioException("Unknown compiled data: "+tagStruct.getClass().getName());  
      }
    } finally {
      current.setObjectExecutionContext(oldObject);
    } 
  }

  /**
  Executes the functional part of this <code>PObject</code>
  with the request parameters bound to the script.
  The code will be executed as a root, i.e. maximal privileges
  without further restrictions from <code>User</code>'s and
  <code>Role</code>'s settings.
  @param requestParams the request parameters
  @return the result of the code execution
  @see #execute
   */
  public final Object executeAsRoot(Map requestParams) throws PalioException {
    Current current = Instance.getCurrent();
    ObjectExecutionContext oldObject = current.getObjectExecutionContext();
    current.setObjectExecutionContext(new ObjectExecutionContext(this, null));
    try {
      precompile();
      if (tagStruct instanceof LinkedList) {
      	return PalioCompiler.executeWithReturn((LinkedList)tagStruct);
      } else if (tagStruct instanceof Class) {
        try {
        	GroovyObject object = (GroovyObject)instance.getObject(ID).getGroovyClass().newInstance();
        	if (object instanceof Script)
        		((Script)object).setBinding(new GroovyBinding(requestParams,null));
        	sod.startRedirection();
        	try{
        		return object.invokeMethod("run",null);
        	} finally {
        		sod.stopRedirection();
        	}
        } catch (Throwable e) {
        	throw PalioException.putException(e);
        }	
      } else if (tagStruct == null) {
      	return null;
      } else {
        throw new PalioException("Unknown compiled data: "+tagStruct.getClass().getName());
      } 
    } finally {
      current.setObjectExecutionContext(oldObject);
    } 
  }

  /**
  Returns the compiled groovy class of this <code>PObject</code>.
  If this <code>PObject</code> does not denote a groovy script,
  <code>PalioException</code> is thrown.
  @return script class
  @throws palio.PalioException
   */
  public final Class getGroovyClass() throws PalioException {
    // Throws PalioException whenever the compiled form is a Palio list rather than a class.
    precompile();
    if (tagStruct instanceof Class) return (Class)tagStruct;
    else throw new PalioException("Object of code "+code+" is not a groovy object");
  }


  /**
  Checks whether the <code>PObject</code> has already been compiled.
  If not, it compiles it.
   */
  public void precompile() throws PalioException {
    // Double-checked locking, which relies on tagStruct being volatile so the compiled value is
    // visible without the lock. The lock is on this object, so each object compiles only once.
    if (tagStruct == null) {
      synchronized(this) {
        if (tagStruct == null) {
          compileTag();
        }
      }
    }
  }

  /**
  Compiles tag and stores the compiled structure in <code>tagStruct</code>.
  If tag is empty, <code>tagStruct</code> is initialized
  with empty structure (empty <code>LinkedList</code>).
  If code caching is disabled, the tag is cleared after compilation.
  @throws palio.PalioException
   */
  public final void compileTag() throws PalioException {
    // A null tag compiles to an empty list, so objects without a tag still execute.
    if (tag == null) {
      tagStruct = new LinkedList();
    } else {
      // languageTypeId must be non-null whenever tag is set.
      if(languageTypeId.longValue() == 1){
    
        Current current = Instance.getCurrent();
        ObjectExecutionContext oldObject = null;
        // Compilation may run with no current request, and the context is only swapped when one
        // exists.
        if (current != null) {
          oldObject = current.getObjectExecutionContext();
          current.setObjectExecutionContext(new ObjectExecutionContext(this, null));
        }
          try {
            tagStruct = PalioCompiler.compileTag(tag, compress);
            // The returned types are discarded, and the call is made only to clear them after this
            // compile.
            Language.getAndClearLocalTypes();
          } finally {
            if (current != null) {
            current.setObjectExecutionContext(oldObject);
            }
          }
      }else if(languageTypeId.longValue() == 101) {
    
        try {
          // The Groovy engine receives the id and code as well as the source.
          tagStruct = instance.getGroovyEngine().compileToPalioClass(ID,code,tag);
        } catch (ClassNotFoundException e){
          throw new PalioException(e);
        }
      }
    }

    // Without code caching, tagStruct keeps the compiled form and the source text is dropped.
    if (!instance.cacheCode()) {
      tag = null;
    }
  }
  // ------------------- Serializion ---------------------------
  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.writeObject(ID);
    stream.writeObject(typeID);

    stream.writeObject(created);

    stream.writeObject(lastUpdated);


    stream.writeObject(name);
    stream.writeObject(tag);
    stream.writeObject(description);
    stream.writeObject(code);
    stream.writeObject(languageTypeId);

  }
  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
    ID = (Long)stream.readObject();
    typeID = (Long)stream.readObject();

    created = (Date)stream.readObject();

    lastUpdated = (Date)stream.readObject();

    name = (String)stream.readObject();
    tag = (String)stream.readObject();
    description = (String)stream.readObject();
    code = (String)stream.readObject();
    this.languageTypeId = (Long)stream.readObject();

  }
  /**
   * Required after deserialization, because instance is not serialized.
   */
  public void setInstance(Instance instance) {
    this.instance = instance;
  }


}
