/*
 * Translates between Palio type names and Java classes in both directions. palioToJavaClass checks
 * a fixed table of simple, collection and process names, then tries Class.forName, and finally
 * searches the imports reported by Language. javaClassToPalio reverses the same table and
 * otherwise falls back to the Java class name. Both tables hold the same names, so each known name
 * survives a round trip unchanged.
 */
package palio;

import java.lang.reflect.AnnotatedElement;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.compiler.PalioCode;
import palio.compiler.parser.Language;

public class ClassMapping {
    /**
     * Get Java class based on type name.
     * Supports simple Palio type names, fully qualified class names and classes
     * reachable through the language imports.
     */
    public static Class palioToJavaClass(String className) {
        // simple classes
        if (className.equals("String")) {
            // Matching uses equals, so it is exact and case-sensitive, and a null name throws
            // NullPointerException here.
            return String.class;
        }
        if (className.equals("Date")) {
            return Date.class;
        }
        if (className.equals("Long")) {
            return Long.class;
        }
        if (className.equals("BigDecimal")) {
            return BigDecimal.class;
        }
        if (className.equals("Boolean")) {
            return Boolean.class;
        }

        // collections
        if (className.equals("Object[]")) {
            return Object[].class;
        }
        if (className.equals("List")) {
            return List.class;
        }
        if (className.equals("LinkedList")) {
            return LinkedList.class;
        }
        if (className.equals("Collection")) {
            return Collection.class;
        }
        if (className.equals("Enumeration")) {
            return Enumeration.class;
        }
        if (className.equals("Map")) {
            return Map.class;
        }

        // process
        if (className.equals("byte[]")) {
            return byte[].class;
        }

        if (className.equals("PalioCode")) {
            return PalioCode.class;
        } else if (className.equals("Object")) {
            return Object.class;

            // Java default classes
        } else {
            try {
                // Class.forName needs a fully qualified name: "java.util.HashMap" resolves here,
                // while "HashMap" fails and drops to the import search. Catching Throwable also
                // covers errors such as linkage failures, not only ClassNotFoundException.
                return Class.forName(className);
            } catch (Throwable e) {
                List<AnnotatedElement> imports = Language.getImports();
                if (imports == null)
                    return null;
                else {
                    // Imports are scanned in list order and the first hit wins. A class import
                    // matches on its simple name. A package import matches when the package name
                    // plus the given name loads.
                    for (AnnotatedElement element : imports) {
                        if (element instanceof Class) {
                            if (className.equals(((Class) element).getSimpleName()))
                                return (Class) element;
                        } else if (element instanceof Package) {
                            try {
                                // For example, a java.io package import with "File" tries
                                // java.io.File; if that is not found, the loop moves on to the
                                // next import.
                                return Class.forName(((Package) element).getName() + '.' + className);
                            } catch (ClassNotFoundException e1) {
                            }
                        }
                    }
                    // Null means no rule matched, so callers must handle a missing type.
                    return null;
                }
            }
        }
    }

    /**
     * Get Palio type name based on Java class.
     *
     * @param className Java class.
     * @return Palio name of given type if it is known in Palio system,
     *         "Object[]" for arrays of non-primitive types,
     *         or the Java class name otherwise.
     */
    public static String javaClassToPalio(Class className) {
        // simple classes
        if (className == String.class) {
            // Identity comparison works because each loaded class has a single Class object.
            return "String";
        }
        if (className == Date.class) {
            return "Date";
        }
        if (className == Long.class) {
            return "Long";
        }
        if (className == BigDecimal.class) {
            return "BigDecimal";
        }
        if (className == Boolean.class) {
            return "Boolean";
        }

        // collections
        if (className == List.class) {
            return "List";
        }
        if (className == LinkedList.class) {
            return "LinkedList";
        }
        if (className == Collection.class) {
            return "Collection";
        }
        if (className == Enumeration.class) {
            return "Enumeration";
        }
        if (className == Map.class) {
            return "Map";
        }

        // process
        if (className == byte[].class) {
            return "byte[]";
        }
        if (className == PalioCode.class) {
            return "PalioCode";
        }
        if (className == Object.class) {
            return "Object";

            // Java default classes
        } else if (className.isArray() && !className.getComponentType().isPrimitive()) {
            return "Object[]";
        } else {
            // Primitive arrays other than byte[] land here, so int[] yields "[I". A null class
            // throws NullPointerException at the isArray check above.
            return className.getName();
        }
    }
}
