package palio.listeners;

import java.util.Properties;

import palio.Instance;

/**
 * Base of the listeners (network services) of an instance or, with no instance, of the server.
 * A subclass has a public constructor (String name, Instance instance, Properties properties).
 */
public abstract class PalioListener {
    protected final String name;
    protected final Instance instance;

    public PalioListener(String name, Instance instance, Properties properties) {
        this.name = name;
        this.instance = instance;
    }

    public String info() {
        return name + " (" + getClass().getSimpleName() + ')';
    }

    public abstract void close();
}
