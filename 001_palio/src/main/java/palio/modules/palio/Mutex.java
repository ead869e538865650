package palio.modules.palio;

/**
 * A lock (used as a monitor) of one key of a MutexMap, counting its users.
 */
public final class Mutex {
    final Object key;
    int users;

    Mutex(Object key) {
        this.key = key;
    }
}
