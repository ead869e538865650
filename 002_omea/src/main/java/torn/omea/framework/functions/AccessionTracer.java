package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;

/**
 * Told of every object a function or query reads.
 */
public interface AccessionTracer
{
  /**
   * Called with the id of each object as it is read.
   */
  void objectAccessed(OmeaObjectId id);
}
