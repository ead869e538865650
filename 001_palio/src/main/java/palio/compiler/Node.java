/*
 * Evaluates compiled PCML expressions: each node computes its value from its child nodes on every
 * eval, so a tree built once by the parser can run many times. Variables read through Palio's
 * global or local parameter lookup. Chains choose string concatenation or Long/BigDecimal
 * arithmetic from the run-time operand types.
 */
package palio.compiler;

import java.math.BigDecimal;

import palio.PalioException;
import palio.modules.Palio;

/**
 * A compiled PCML value: a constant, a variable, an array, a + - or * / chain, or a call (MethodCaller).
 */
public abstract class Node {

    public abstract Object eval() throws PalioException;

    /** A literal, or a block already compiled to a PalioCode. */
    public static final class Constant extends Node {
        private final Object value;

        public Constant(Object value) {
            this.value = value;
        }

        public Object eval() {
            return value;
        }
    }

    /** $name (global), $@name (object-local), optionally with an element index. */
    public static final class Variable extends Node {
        private final String name;
        private final boolean local;
        private final Node index;

        public Variable(String name, boolean local, Node index) {
            this.name = name;
            this.local = local;
            this.index = index;
        }

        public Object eval() throws PalioException {
            if (index == null) {
                return local ? Palio.getLocalParam(name) : Palio.getParam(name);
            }
            Object i = index.eval();
            // Only a Long index is accepted; a BigDecimal, String or null index is reported, null
            // showing as "null".
            if (!(i instanceof Long)) {
                throw new PalioException("Index of $" + (local ? "@" : "") + name + " is not a number: " + i);
            }
            return local ? Palio.getLocalParam(name, (Long) i) : Palio.getParam(name, (Long) i);
        }
    }

    /** [a, b, ...]: a new Object[] on every evaluation. */
    public static final class Array extends Node {
        private final Node[] items;

        public Array(Node[] items) {
            this.items = items;
        }

        public Object eval() throws PalioException {
            // A fresh array per evaluation, so a function that modifies it does not affect later
            // evaluations.
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = items[i].eval();
            }
            return values;
        }
    }

    /** a + b - c (additive) or a * b / c: signs[i] is true for + or *, false for - or /. */
    public static final class Chain extends Node {
        private final boolean additive;
        private final Node[] operands;
        private final boolean[] signs;

        public Chain(boolean additive, Node[] operands, boolean[] signs) {
            this.additive = additive;
            this.operands = operands;
            this.signs = signs;
        }

        public Object eval() throws PalioException {
            Object[] values = new Object[operands.length];
            // The flags are gathered over all operands. signs[0] is always the parser's leading
            // '+', so divide records only a '-' or '/' between operands.
            boolean text = false, decimal = false, divide = false;
            for (int i = 0; i < operands.length; i++) {
                values[i] = operands[i].eval();
                text |= values[i] instanceof String;
                decimal |= values[i] instanceof BigDecimal;
                divide |= !signs[i];
            }
            // Concatenation needs at least one String and no '-': "a" + 1 gives "a1" and a null
            // operand appends "null", but "a" - 1 falls through and fails the number check below.
            if (additive && text && !divide) {
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    buf.append(values[i]);
                }
                return buf.toString();
            }
            for (int i = 0; i < values.length; i++) {
                // Booleans, null, arrays and any String left over from the case above are rejected
                // here.
                if (!(values[i] instanceof Long || values[i] instanceof BigDecimal)) {
                    throw new PalioException("Not a number in " + (additive ? "+ -" : "* /") + ": " + values[i]);
                }
            }
            if (additive) {
                // One BigDecimal operand sends the whole chain to the BigDecimal helper, e.g. 1 +
                // 2.5.
                return decimal ? (Object) Palio._addBigDecimal(values, signs) : Palio._addLong(values, signs);
            }
            // Any '/' also takes the BigDecimal helper even when every operand is a Long, e.g. 6 /
            // 3. Only an all-'*' chain reaches _multiplyLong, which therefore needs no signs.
            return decimal || divide ? (Object) Palio._multiplyBigDecimal(values, signs) : Palio._multiplyLong(values);
        }
    }
}
