/*
 * Recursive-descent parser that turns PCML source into the list PalioCompiler runs. Plain text
 * accumulates between $-references and is flushed as String items, and each reference becomes a
 * Node. All methods share one cursor, pos, and advance it as they consume characters. A {...}
 * block re-enters source in block mode, and expressions descend from additive chains to
 * multiplicative chains to factors. Calls become MethodCaller nodes at once, so a function's
 * existence can be checked while parsing.
 */
package palio.compiler.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.compiler.Node;
import palio.compiler.PalioCode;

/**
 * The PCML parser: text with $code in it to the compiled list of text (String) and value nodes; a syntax
 * error names its line and column.
 */
public final class Parser {
    private final String src;
    private final boolean compress;
    /**
     * Offset of the next unread character; each method continues from where the previous one
     * stopped.
     */
    private int pos;

    public Parser(String source, boolean compress) {
        this.src = source;
        this.compress = compress;
    }

    public LinkedList parse() throws PalioException {
        // pos is never reset, so a second call on the same parser starts at the end and returns an
        // empty list.
        return source(false);
    }

    /** Text and code up to the end, or in a block up to (not over) the } closing it. */
    private LinkedList source(boolean block) throws PalioException {
        LinkedList code = new LinkedList();
        StringBuilder text = new StringBuilder();
        // Counts text braces inside a block, so in "{a{b}c}" the inner } only lowers depth and the
        // last one ends the block.
        int depth = 0;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // "$$" yields one literal $, and "$//" drops the rest of the line but keeps the
            // newline as text.
            if (c == '$' && src.startsWith("$$", pos)) {
                text.append('$');
                pos += 2;
            } else if (c == '$' && src.startsWith("$//", pos)) {
                while (pos < src.length() && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == '$') {
                // Pending text is flushed first, so text and nodes stay in source order.
                flush(code, text);
                code.add(reference());
            } else if (block && c == '}' && depth == 0) {
                break;
            } else {
                depth += block && c == '{' ? 1 : block && c == '}' ? -1 : 0;
                text.append(c);
                pos++;
            }
        }
        flush(code, text);
        return code;
    }

    private void flush(LinkedList code, StringBuilder text) {
        String value = text.toString();
        text.setLength(0);
        if (compress) {
            // With compress, whitespace-only text is dropped and other runs of whitespace shrink
            // to one space, e.g. "a \n  b" becomes "a b".
            value = value.isBlank() ? "" : value.replaceAll("\\s+", " ");
        }
        if (!value.isEmpty()) {
            code.add(value);
        }
    }

    /** At $: $name, $name[i], $@name, $module.function(...), $module:function(...), $function(...). */
    private Node reference() throws PalioException {
        int start = pos++;
        // A local $@name can only be a variable, never a call.
        boolean local = pos < src.length() && src.charAt(pos) == '@';
        if (local) {
            pos++;
        }
        String name = identifier();
        if (name == null) {
            throw error(start, "a name after $ (write $$ for $)");
        }
        // If no name followed by '(' comes after the separator, the cursor returns to it, so
        // "$a.b" is variable $a followed by the text ".b".
        if (!local && pos < src.length() && (src.charAt(pos) == '.' || src.charAt(pos) == ':')) {
            int dot = pos++;
            String function = identifier();
            if (function != null && at('(')) {
                return call(name, function, start);
            }
            pos = dot;
        }
        // A bare $name(...) calls the function in the module "palio".
        if (!local && at('(')) {
            return call("palio", name, start);
        }
        Node index = null;
        // An index must follow the name directly, with no space in between.
        if (at('[')) {
            pos++;
            index = expression();
            expect(']');
        }
        if (local) {
            // Recorded in Language's per-thread set, which getAndClearLocalTypes later returns.
            Language.addLocal(name);
        }
        return new Node.Variable(name, local, index);
    }

    private Node call(String module, String function, int start) throws PalioException {
        pos++;
        List args = new ArrayList();
        skipSpace();
        if (at(')')) {
            pos++;
        } else {
            do {
                args.add(expression());
                skipSpace();
            } while (next(',', ')') == ',');
        }
        return new MethodCaller(module, function, (Node[]) args.toArray(new Node[args.size()]), position(start));
    }

    /** a + b - c of terms a * b / c of factors. */
    private Node expression() throws PalioException {
        return chain(true);
    }

    private Node chain(boolean additive) throws PalioException {
        List operands = new ArrayList();
        // The leading '+' stands for the first operand, so there is one sign per operand, as Chain
        // indexes them.
        StringBuilder signs = new StringBuilder("+");
        operands.add(additive ? chain(false) : factor());
        while (true) {
            skipSpace();
            char c = pos < src.length() ? src.charAt(pos) : 0;
            // Operators of one level build a flat left-to-right list: "a - b - c" is one Chain
            // with signs +, -, -.
            if (additive ? c != '+' && c != '-' : c != '*' && c != '/') {
                break;
            }
            pos++;
            signs.append(c == '+' || c == '*' ? '+' : '-');
            operands.add(additive ? chain(false) : factor());
        }
        if (operands.size() == 1) {
            // A single operand is returned as it is, without a Chain.
            return (Node) operands.get(0);
        }
        boolean[] plus = new boolean[signs.length()];
        for (int i = 0; i < plus.length; i++) {
            plus[i] = signs.charAt(i) == '+';
        }
        return new Node.Chain(additive, (Node[]) operands.toArray(new Node[operands.size()]), plus);
    }

    private Node factor() throws PalioException {
        skipSpace();
        int start = pos;
        if (pos >= src.length()) {
            throw error(start, "a value");
        }
        char c = src.charAt(pos);
        if (c == '"' || c == '\'') {
            return new Node.Constant(string(c));
        } else if (c == '$') {
            return reference();
        } else if (c == '[') {
            pos++;
            List items = new ArrayList();
            skipSpace();
            if (at(']')) {
                pos++;
            } else {
                do {
                    items.add(expression());
                    skipSpace();
                } while (next(',', ']') == ',');
            }
            return new Node.Array((Node[]) items.toArray(new Node[items.size()]));
        } else if (c == '{') {
            pos++;
            LinkedList block = source(true);
            // source(true) stops only at the closing } or at the end, and the end means the block
            // was never closed.
            if (pos >= src.length()) {
                throw error(start, "a } closing this block");
            }
            pos++;
            return new Node.Constant(new PalioCode(block));
        } else if (c == '(') {
            pos++;
            Node value = expression();
            skipSpace();
            expect(')');
            return value;
        } else if (Character.isDigit(c) || c == '-' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))) {
            pos++;
            // A '.' is taken only before a digit, so "1." reads 1 and leaves the dot as unparsed
            // input, while "1.5.2" is read whole and then fails as a number.
            while (pos < src.length() && (Character.isDigit(src.charAt(pos))
                    || src.charAt(pos) == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
                pos++;
            }
            String number = src.substring(start, pos);
            try {
                // Too many digits for a Long throw NumberFormatException, which is reported as a
                // syntax error.
                return new Node.Constant(number.indexOf('.') >= 0 ? (Object) new BigDecimal(number) : Long.valueOf(number));
            } catch (NumberFormatException e) {
                throw error(start, "a number, not " + number);
            }
        }
        String word = identifier();
        if ("yes".equals(word) || "true".equals(word)) {
            return new Node.Constant(Boolean.TRUE);
        } else if ("no".equals(word) || "false".equals(word)) {
            return new Node.Constant(Boolean.FALSE);
        } else if ("null".equals(word)) {
            return new Node.Constant(null);
        }
        throw error(start, "a value, not " + (word != null ? word : String.valueOf(c)));
    }

    private String string(char quote) throws PalioException {
        int start = pos++;
        StringBuilder value = new StringBuilder();
        while (true) {
            if (pos >= src.length()) {
                throw error(start, "the end of this string");
            }
            char c = src.charAt(pos++);
            if (c == quote) {
                return value.toString();
            }
            // A backslash takes the next character literally, translating only n: "\t" gives "t".
            // A final lone backslash is kept and then hits the unterminated-string error.
            if (c == '\\' && pos < src.length()) {
                c = src.charAt(pos++);
                if (c == 'n') {
                    c = '\n';
                }
            }
            value.append(c);
        }
    }

    private String identifier() {
        int start = pos;
        // Identifiers start with a letter or underscore and may continue with digits.
        if (pos < src.length() && (Character.isLetter(src.charAt(pos)) || src.charAt(pos) == '_')) {
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) {
                pos++;
            }
        }
        return pos > start ? src.substring(start, pos) : null;
    }

    /** Skips white space and $// comments between the parts of a call. */
    private void skipSpace() {
        while (pos < src.length()) {
            if (Character.isWhitespace(src.charAt(pos))) {
                pos++;
            } else if (src.startsWith("$//", pos)) {
                while (pos < src.length() && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else {
                return;
            }
        }
    }

    private boolean at(char c) {
        return pos < src.length() && src.charAt(pos) == c;
    }

    private void expect(char c) throws PalioException {
        skipSpace();
        if (!at(c)) {
            throw error(pos, "'" + c + "'");
        }
        pos++;
    }

    /** Consumes one of the two characters and returns it. */
    private char next(char a, char b) throws PalioException {
        // Does not skip white space; callers call skipSpace before it.
        if (!at(a) && !at(b)) {
            throw error(pos, "'" + a + "' or '" + b + "'");
        }
        return src.charAt(pos++);
    }

    private String position(int at) {
        int line = 1, column = 1;
        // Line and column are 1-based, and each character, a tab included, counts as one column.
        for (int i = 0; i < at; i++) {
            if (src.charAt(i) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return "line " + line + ", column " + column;
    }

    private PalioException error(int at, String expected) {
        return new PalioException("PCML syntax error at " + position(at) + ": expected " + expected);
    }
}
