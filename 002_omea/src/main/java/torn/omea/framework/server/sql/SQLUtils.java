package torn.omea.framework.server.sql;

/**
 * Helpers for building SQL text.
 */
public class SQLUtils {

    /** @return both conditions joined with "and". */
    public static String and(final String condition1, final String condition2) {
        // No parentheses are added, so an operand containing "or" needs its own.
        return condition1 + " and " + condition2;
    }
}
