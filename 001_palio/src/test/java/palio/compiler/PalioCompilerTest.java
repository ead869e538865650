/*
 * Compiles PCML source with the static PalioCompiler.compileTag and checks the resulting list of
 * text and nodes. The first test also checks the local variable names that Language collects
 * during compilation and one ClassMapping lookup. The second test checks the message of the
 * PalioException thrown for each malformed source.
 */
package palio.compiler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import junit.framework.TestCase;
import palio.ClassMapping;
import palio.PalioException;
import palio.compiler.parser.Language;

/**
 * The PCML compiler without an instance: the compiled form with and without compress, the local variable
 * names and imports of Language, and syntax errors with their position.
 */
public class PalioCompilerTest extends TestCase {

    public void testCompiledFormCompressAndLanguage() throws Exception {
        String source = "  a \n\t b  $// c\n$@x[1]\n  ";
        LinkedList code = PalioCompiler.compileTag(source, true);
        assertEquals(2, code.size());
        assertEquals(" a b ", code.getFirst());
        assertTrue(code.getLast() instanceof Node.Variable);
        // Without compress the list has three items: the text before the $// comment, the variable
        // node and the text after it. The replaceAll removes each node's default class@hash text
        // so that only the strings remain comparable.
        assertEquals("[  a \n\t b  \n, , \n  ]", PalioCompiler.compileTag(source, false).toString().replaceAll("palio.*?@\\w+", ""));
        // The $@x local declared while compiling is still recorded here, and reading it empties
        // the record, as the next line shows.
        assertEquals(Set.of("x"), Language.getAndClearLocalTypes());
        assertTrue(Language.getAndClearLocalTypes().isEmpty());
        assertEquals(HashMap.class, ClassMapping.palioToJavaClass("HashMap"));
    }

    public void testSyntaxErrorsNameTheirPosition() {
        // Columns count from 1: in "$f(\"x)" the quote opening the unfinished string is the fourth
        // character, so column 4.
        String[][] cases = {{"a\n$ b", "line 2, column 1: expected a name after $ (write $$ for $)"}, {"$f(\"x)", "line 1, column 4: expected the end of this string"},
                {"$if(yes, {a", "line 1, column 10: expected a } closing this block"}, {"$f(1 2)", "line 1, column 6: expected ',' or ')'"},
                {"$f(x)", "line 1, column 4: expected a value, not x"}};
        for (int i = 0; i < cases.length; i++) {
            try {
                PalioCompiler.compileTag(cases[i][0], false);
                fail(cases[i][0]);
            } catch (PalioException e) {
                assertEquals("PCML syntax error at " + cases[i][1], e.getMessage());
            }
        }
    }
}
