package torn.omea.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.LinkedList;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.FixedQuery;

/**
 * Helpers for queries, functions and ids: readable toString, trivial-query test,
 * and parsing of ids written by {@link JavaUtils#format(OmeaObjectId)}.
 */
public class QueryUtils {

    /**
     * @return "ClassName(field=value, ...)" of the object's own fields, or for a simple or pair id its formatted key.
     */
    public static String generateToString(Object object) {
        if (object instanceof SimplePool.Id || object instanceof PairPool.Id)
            return JavaUtils.format((OmeaObjectId) object);

        LinkedList classes = new LinkedList();
        for (Class c = object.getClass(); c != null && !c.getName().startsWith("java"); c = c.getSuperclass())
            classes.addFirst(c);

        String name = object.getClass().getName();
        StringBuilder result = new StringBuilder(name.substring(name.lastIndexOf('.') + 1)).append('(');
        String separator = "";
        for (Object c : classes) {
            for (Field field : ((Class) c).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(object);
                } catch (Exception e) {
                    continue;
                }
                result.append(separator).append(field.getName()).append('=').append(value);
                separator = ", ";
            }
        }
        return result.append(')').toString();
    }

    /**
     * @return true if the query fits every object of its pool.
     */
    public static boolean isAlwaysTrue(Query query) {
        return query instanceof FixedQuery && ((FixedQuery) query).getResult();
    }

    /**
     * Inverse of {@link JavaUtils#format(OmeaObjectId)}: "key" in a simple pool (built by the key class's
     * String constructor), "left:right" in a pair pool.
     */
    public static OmeaObjectId parseId(OmeaPool pool, String text) throws ParseException {
        if (pool instanceof SimplePool) {
            SimplePool simple = (SimplePool) pool;
            try {
                return simple.getObjectId(simple.getKeyClass().getConstructor(String.class).newInstance(text));
            } catch (Exception e) {
                ParseException error = new ParseException("Illegal key of pool " + pool + ": " + text, 0);
                error.initCause(e);
                throw error;
            }
        }
        if (pool instanceof PairPool) {
            PairPool pair = (PairPool) pool;
            int colon = text.indexOf(':');
            if (colon < 0)
                throw new ParseException("Illegal id of pool " + pool + ": " + text, 0);
            return pair.getObjectId(parseId(pair.getLeftPool(), text.substring(0, colon)),
                    parseId(pair.getRightPool(), text.substring(colon + 1)));
        }
        throw new ParseException("Cannot parse ids of pool " + pool, 0);
    }
}
