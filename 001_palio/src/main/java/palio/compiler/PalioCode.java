package palio.compiler;

import java.util.LinkedList;

/**
 * A compiled block of PCML code (what palio:compile returns and {...} blocks pass to functions).
 */
public final class PalioCode {
    public final LinkedList code;

    public PalioCode(LinkedList code) {
        this.code = code;
    }
}
