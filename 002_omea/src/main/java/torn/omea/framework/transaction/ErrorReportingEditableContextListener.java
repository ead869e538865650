package torn.omea.framework.transaction;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/**
 * EditableContextListener remembering the last error reported by the context,
 * so that code calling safepoint or commit can check for it afterwards.
 */
public class ErrorReportingEditableContextListener implements EditableContextListener
{
  public synchronized OmeaException getLastError()
  {
    return lastError;
  }

  public synchronized void errorOccured(EditableContext context, OmeaException e)
  {
    lastError = e;
  }

  public void stateChanged(EditableContext context)
  {
  }

  public void changesCanceled(EditableContext context)
  {
  }

  public void changesCommited(EditableContext context)
  {
  }

  public void objectChanged(EditableContext context, OmeaObjectId id)
  {
  }

  private OmeaException lastError = null;
}
