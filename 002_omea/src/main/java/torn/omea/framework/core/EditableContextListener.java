/*
 * Callbacks that an EditableContext's registered listeners receive: state changes, cancelled or
 * committed changes, errors, and each changed object's id.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface EditableContextListener
{
  void stateChanged(EditableContext context);

  void changesCanceled(EditableContext context);

  void changesCommited(EditableContext context);

  void errorOccured(EditableContext context, OmeaException e);

  void objectChanged(EditableContext context, OmeaObjectId id);
}
