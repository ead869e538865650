package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * An object of a pool: its slot values (attributes and references) and its existence.
 */
public interface OmeaObject
{
  OmeaObjectId getId();

  OmeaPool getPool();

  boolean isPermanent();

  boolean wasPermanent();

  Object getAttribute(String slot);

  void setAttribute(String slot, Object value) throws OmeaException;

  OmeaObjectId getReference(String slot);

  void setReference(String slot, OmeaObjectId target) throws OmeaException;

  OmeaObject getEditableCopy(EditableContext context) throws OmeaException;

  void makeTransitory() throws OmeaException;

  void makePermanent() throws OmeaException;
}
