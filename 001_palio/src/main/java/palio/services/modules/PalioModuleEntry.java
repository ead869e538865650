package palio.services.modules;

import java.io.Serializable;

/**
 * A module started in an instance, as the service palio.modules lists it.
 */
public class PalioModuleEntry implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final String version;

    public PalioModuleEntry(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
