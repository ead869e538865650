package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface OmeaObjectFactory
{
  OmeaObject createObject(OmeaObjectId id, boolean exists) throws OmeaException;

  /** Marks a freshly built object as read only. */
  void signObject(OmeaObject object);
}
