package palio.modules.core;

/**
 * Keys under which modules keep their data of a request (Current.getModuleData / setModuleData);
 * the modules of the server define none.
 */
public interface CurrentModuleDataKeys {
}
