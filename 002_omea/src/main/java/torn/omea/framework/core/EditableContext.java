package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * A context whose objects can be edited and the changes committed or rolled back.
 */
public interface EditableContext extends OmeaContext
{
  void addEditableContextListener(EditableContextListener l);

  void removeEditableContextListener(EditableContextListener l);

  OmeaObject getEditable(OmeaObjectId id) throws OmeaException;

  OmeaObject getEditable(OmeaObject object) throws OmeaException;

  OmeaObject newTransitoryObject(Query query) throws OmeaException;

  void notifyObjectChanged(OmeaObject object);

  boolean isEditable();

  boolean isDirty();

  boolean isCommiting();

  void commit();

  void rollback();

  /** The Designer's name of commit(). */
  default void commitChanges() {  commit();  }

  /** The Designer's name of rollback(). */
  default void cancelChanges() {  rollback();  }

  void safepoint();
}
