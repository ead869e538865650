/*
 * Holds one page definition loaded from storage: its identifiers, MIME type, header and body
 * object references, visit statistics, flags, and the set of privilege IDs that grant access. A
 * page is rendered in two steps: writeHeader and writeBody each fetch a PObject through the
 * instance and run it, and writeBody first records the visit when page statistics are on.
 * canAccess checks the page against a PSession. The instance is not serialized, so setInstance
 * must be called on a deserialized page before any method that uses it.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.MethodCaller;

public final class PPage implements Serializable, PElement {
  private Instance instance;
  private Long ID;
  private Long typeID;
  private Long mimeTypeID;
  private Long headerID;
  private Long bodyID;
  private Date created;

  private Date lastUpdated;

  private Date lastVisited;

  private Long visitedCount ;
  private String name;
  private String code;
  private boolean isProtected;
  private boolean isNoRefresh;
  private boolean notBinary;
  private boolean noChecksum;
  private boolean isStatic;

  /**
   * Privilege IDs, any one of which grants access; it is filled from the constructor rows and
   * addAccessPriv, and duplicates collapse.
   */
  private HashSet accessPrivs= new HashSet();

  public PPage(Instance instance, Long ID, Long typeID, Long mimeTypeID, Long headerID, Long bodyID,
      Date created,Date lastUpdated,Date last_Visited,Long visitedCount,
      String name, String code, boolean isProtected, boolean isNoRefresh, boolean isBinary,
      boolean noChecksum, LinkedList privsFromSQL) {
    this.instance = instance;
    this.ID = ID;
    this.typeID = typeID;
    this.headerID = headerID;
    this.bodyID = bodyID;
    this.created = created;
    this.lastUpdated = lastUpdated;
    this.lastVisited = last_Visited;
    this.visitedCount = visitedCount;
    this.name = name;
    this.code = code;
    this.mimeTypeID = mimeTypeID;
    this.isProtected = isProtected;
    this.isNoRefresh = isNoRefresh;
    // Stored inverted, so a page built with isBinary true keeps notBinary false; that is the value
    // isNotBinary returns and serialization writes.
    notBinary = !isBinary;
    this.noChecksum = noChecksum;
    isStatic = false;
    
    // Each row is an Object[] whose first column is the privilege ID; the other columns are
    // ignored, and privsFromSQL must not be null.
    Iterator iter = privsFromSQL.iterator();
    while(iter.hasNext()){
      Object[] obj = (Object[])iter.next();
      accessPrivs.add(obj[0]);
    }
  }

  public final Long getID() {
    return ID;
  }

  final Long getHeaderID() {
    return headerID;
  }

  final Long getBodyID() {
    return bodyID;
  }


  public final String getName() {
    return name;
  }

  public final String getCode() {
    return code;
  }

  public final Long getMimeTypeID() {
    return mimeTypeID;
  }

  public final Date getCreated() {
    return created;
  }

  public final Date getLastUpdated() {
    return lastUpdated;
  }

  public final Date getLastVisited() {
    return lastVisited;
  }

  public final Long getVisitedCount() {
    return visitedCount;
  }

  public final String getMimeType() throws PalioException {
    return mimeTypeID != null ? instance.getMimeType(mimeTypeID).getValue() : null;
  }

  public final boolean isNotBinary() {
    return notBinary;
  }

  public final boolean isProtected() {
    return isProtected;
  }

  public final boolean isNoRefresh() {
    return isNoRefresh;
  }

  public final boolean noChecksum() {
    return noChecksum;
  }

  /**
   * Runs the header through execute rather than executeAsRoot, with no arguments; nothing runs
   * when headerID is null.
   */
  public final void writeHeader() throws PalioException{
    if (headerID != null) {
      instance.getObject(headerID).execute(null);
    }
  }

  /**
   * Synchronized so that concurrent requests on one page each add a visit: two visits from a count
   * of 9 store 10, then 11. Shared instances skip counting. visitedCount must be non-null.
   */
  private synchronized void visiting() throws PalioException {
    if (instance.isShared()) {
      return;
    }

    visitedCount = new Long(visitedCount.longValue() + 1);
    lastVisited = new Date();
    instance.getPalioConnector().visitingPage(ID, visitedCount, lastVisited);
  }

  public final void writeBody() throws PalioException {
    // The visit is counted before the body runs, so it is recorded even if the body fails.
    if (instance.isPageStatistic()) visiting();

    if (bodyID != null) {
      // Any Throwable from the body is caught, stored as the request's last exception and reported
      // through writeError instead of propagating. For an SQLException with error code 942, the
      // detail reads "942 : " plus its toString. The finally block turns try handling off again.
      if (instance.isRestrictExceptions()){
        MethodCaller.enableTryHandling();
        try{
          instance.getObject(bodyID).executeAsRoot(Instance.getCurrent().getParams());
        }catch(Throwable e){
          Current current = Instance.getCurrent();
          current.setLastException(e);
          
          current.writeError(Messages.getLabel("Error.MethodException"),
              null, // sys_description neni
              null, // paramsMap neni
              null, // exception
              e instanceof SQLException ? ((SQLException)e).getErrorCode()+" : "+e.toString() : e.toString());       
        }finally{
          MethodCaller.disableTryHandling();
        }

      } else{
        instance.getObject(bodyID).executeAsRoot(Instance.getCurrent().getParams());
      }
    }
  }
  
  public final void addAccessPriv(Long privID){
    accessPrivs.add(privID);
  }
  
  /**
   * Returns true on the first privilege the session holds; a null session or an empty set gives
   * false.
   */
  public final boolean canAccess(PSession ses){
    if (ses!= null){
      Iterator iter = accessPrivs.iterator();
      while(iter.hasNext()){
        if (ses.hasPriv((Long)iter.next())) return true;
      }
    }
    return false;
  }

  public boolean isStatic() {
	return isStatic;
  }

  /**
   * readObject reads fields in this exact order. isStatic is not written, so a deserialized page
   * has it false.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.writeObject(ID);
    stream.writeObject(typeID);
    stream.writeObject(mimeTypeID);
    stream.writeObject(headerID);
    stream.writeObject(bodyID);

    stream.writeObject(created);

    stream.writeObject(lastUpdated);

    stream.writeObject(lastVisited);

    stream.writeObject(visitedCount);

    stream.writeObject(name);
    stream.writeObject(code);
    stream.writeBoolean(isProtected);
    stream.writeBoolean(isNoRefresh);
    stream.writeBoolean(notBinary);
    stream.writeBoolean(noChecksum);
  	
    stream.writeObject(accessPrivs);
  }
  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
    ID = (Long)stream.readObject();
    typeID = (Long)stream.readObject();
    mimeTypeID = (Long)stream.readObject();
    headerID = (Long)stream.readObject();
    bodyID = (Long)stream.readObject();

    created = (Date)stream.readObject();

    lastUpdated = (Date)stream.readObject();

    lastVisited = (Date)stream.readObject();

    visitedCount = (Long)stream.readObject();

    name = (String)stream.readObject();
    code = (String)stream.readObject();
    
    isProtected = stream.readBoolean();
    isNoRefresh = stream.readBoolean();
    notBinary = stream.readBoolean();
    noChecksum = stream.readBoolean();
  	
    this.accessPrivs = (HashSet)stream.readObject();
  }
  public void setInstance(Instance instance) {
    this.instance = instance;
  }
}
