package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

/**
 * A function whose results are ids of the objects of its result pool.
 */
public interface OmeaIdFunction extends OmeaFunctionModel
{
  /**
   * The pool in which the function's result ids name objects.
   */
  OmeaPool getResultPool();
}
