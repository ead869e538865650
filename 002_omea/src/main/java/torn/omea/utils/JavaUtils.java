/*
 * Null-safe equality helpers, password and emptiness checks, text rendering of pool object ids,
 * and an ordering of dotted three-part version strings, all as independent static methods.
 */
package torn.omea.utils;

import java.util.Arrays;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

public class JavaUtils {
    public static boolean eq(Object o1, Object o2) {
        // Null equals only null; otherwise the first argument's equals decides.
        return o1 != null ? o1.equals(o2) : o2 == null;
    }

    public static boolean neq(Object o1, Object o2) {
        return o1 != null ? !o1.equals(o2) : o2 != null;
    }

    /**
     * @return true if passwords are the same; {@code null} and empty passwords count as equal.
     */
    public static boolean comparePasswords(byte[] a, byte[] b) {
        final boolean aNull = a == null || a.length == 0;
        final boolean bNull = b == null || b.length == 0;

        if (aNull != bNull) return false;

        // Arrays.equals compares the contents byte by byte, not the array identity.
        return aNull ? true : Arrays.equals(a, b);
    }

    /**
     * @return true if passwords are the same; {@code null} and empty passwords count as equal.
     */
    public static boolean comparePasswords(String a, String b) {
        if(a == null || a.length() == 0) {
            return b == null || b.length() == 0;
        } else {
            return a.equals(b);
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String format(OmeaObjectId id) {
        if(id instanceof SimplePool.Id) {
            return String.valueOf(((SimplePool.Id) id).getKey());
        } else if(id instanceof PairPool.Id) {
            // Pair ids are formatted recursively, so a pair of simple ids with keys 3 and 7 gives
            // "3:7"; an unsupported id inside a pair appears as "null" through string
            // concatenation.
            return format(((PairPool.Id) id).getLeft()) + ':' + format(((PairPool.Id) id).getRight());
        } else {
            return null;
        }
    }

    /**
     * Expects versions shaped major.minor.patch with plain decimal parts; with fewer than two dots
     * indexOf yields -1 and substring throws. The sign gives the order and the magnitude names the
     * first part that differs: 3 major, 2 minor, 1 patch.
     */
    public static int compareVersions(String a, String b) {
        int bpa = a.indexOf('.');
        int bpb = b.indexOf('.');

        // Numbers without leading zeros have more digits when larger, so a dot further right means
        // a bigger major: "10.0.0" against "9.0.0" gives +3 without parsing.
        if(bpa != bpb) {
            return bpa < bpb ? -3 : +3;
        } else {
            int valueA = Integer.parseInt(a.substring(0, bpa));
            int valueB = Integer.parseInt(b.substring(0, bpb));

            if(valueA != valueB) {
                return valueA < valueB ? -3 : +3;
            } else {
                bpa = a.indexOf('.', bpa+1);
                bpb = b.indexOf('.', bpb+1);

                // The majors already match, so the second dot's position reflects the minor's
                // length: "1.10.3" against "1.9.3" gives +2.
                if(bpa != bpb) {
                    return bpa < bpb ? -2 : +2;
                } else {
                    valueA = Integer.parseInt(a.substring(a.indexOf('.')+1, bpa));
                    valueB = Integer.parseInt(b.substring(b.indexOf('.')+1, bpb));

                    if(valueA != valueB) {
                        return valueA < valueB ? -2 : +2;
                    } else {
                        // With the first two parts equal, total string length compares the patch
                        // lengths.
                        bpa = a.length();
                        bpb = b.length();

                        if(bpa != bpb) {
                            return bpa < bpb ? -1 : +1;
                        } else {
                            valueA = Integer.parseInt(a.substring(a.indexOf('.', a.indexOf('.')+1)+1));
                            valueB = Integer.parseInt(b.substring(b.indexOf('.', b.indexOf('.')+1)+1));

                            if(valueA != valueB) {
                                return valueA < valueB ? -1 : +1;
                            } else {
                                return 0;
                            }
                        }
                    }
                }
            }
        }
    }
}
