package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

/**
 * The object is not known locally yet: it has to be fetched first.
 */
public class OmeaObjectUnavailableException extends OmeaException
{
  public OmeaObjectUnavailableException(OmeaObjectId id)
  {
    super("Object unavailable: " + id);
    this.id = id;
  }

  public OmeaObjectId getObjectId()
  {
    return id;
  }

  private final OmeaObjectId id;
}
