package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

/**
 * There is no object with the given id.
 */
public class OmeaObjectDoesNotExistException extends OmeaException
{
  public OmeaObjectDoesNotExistException(OmeaObjectId id)
  {
    // The message shows the id in its string form.
    super("Object does not exist: " + id);
  }
}
