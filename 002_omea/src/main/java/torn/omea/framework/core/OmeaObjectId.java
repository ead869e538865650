package torn.omea.framework.core;

import java.io.Serializable;

/**
 * Identity of an object; implementations compare by value.
 */
public interface OmeaObjectId extends Serializable
{
  OmeaPool getPool();
}
