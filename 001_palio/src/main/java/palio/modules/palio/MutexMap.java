/*
 * Hands out one Mutex per key, each counting its current users, from a map guarded by the map's
 * own monitor; every getLock should be paired with one disposeLock, and with disposeUnused the
 * last disposal drops the key.
 */
package palio.modules.palio;

import java.util.HashMap;

/**
 * One Mutex per key; with <code>disposeUnused</code> a mutex is dropped when its last user disposes it.
 */
public final class MutexMap {
    private final String name;
    private final boolean disposeUnused;
    private final HashMap locks = new HashMap();

    public MutexMap(String name, boolean disposeUnused) {
        this.name = name;
        this.disposeUnused = disposeUnused;
    }

    public Mutex getLock(Object key) {
        synchronized (locks) {
            Mutex mutex = (Mutex) locks.get(key);
            if (mutex == null) {
                mutex = new Mutex(key);
                locks.put(key, mutex);
            }
            mutex.users++;
            return mutex;
        }
    }

    public void disposeLock(Mutex mutex) {
        synchronized (locks) {
            // Without disposeUnused a mutex stays mapped at zero users and is reused by the next
            // getLock for that key.
            if (--mutex.users == 0 && disposeUnused) {
                locks.remove(mutex.key);
            }
        }
    }

    public String toString() {
        return name;
    }
}
