package palio.compiler.parser;

import java.lang.reflect.AnnotatedElement;
import java.util.List;
import java.util.Map;

/**
 * The PCML parser's language state: placeholder until issue [pcml].
 */
public final class Language {

    private Language() {
    }

    public static List<AnnotatedElement> getImports() {
        throw new UnsupportedOperationException("[pcml]");
    }

    public static Map getAndClearLocalTypes() {
        throw new UnsupportedOperationException("[pcml]");
    }
}
