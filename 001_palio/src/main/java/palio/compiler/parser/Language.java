package palio.compiler.parser;

import java.lang.reflect.AnnotatedElement;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The PCML language: the packages a bare type name may come from, and the object-local variable names
 * ($@name) the parser met on this thread.
 */
public final class Language {
    private static final List<AnnotatedElement> IMPORTS = List.<AnnotatedElement>of(Object.class.getPackage(),
            List.class.getPackage(), BigDecimal.class.getPackage(), java.sql.Date.class.getPackage());
    private static final ThreadLocal localTypes = new ThreadLocal();

    private Language() {
    }

    public static List<AnnotatedElement> getImports() {
        return IMPORTS;
    }

    public static Set getAndClearLocalTypes() {
        Set names = (Set) localTypes.get();
        localTypes.remove();
        return names != null ? names : new HashSet();
    }

    static void addLocal(String name) {
        Set names = (Set) localTypes.get();
        if (names == null) {
            localTypes.set(names = new HashSet());
        }
        names.add(name);
    }
}
