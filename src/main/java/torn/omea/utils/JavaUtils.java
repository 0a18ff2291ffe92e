/*
 * Null-tolerant equality and password comparison helpers, plus conversion of pool object ids to
 * text and back: format renders simple keys and colon-joined pairs recursively, and parse rebuilds
 * an id from such text for a given pool.
 */
package torn.omea.utils;

import java.util.Arrays;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

public class JavaUtils {

    public static boolean eq(Object o1, Object o2) {
        return o1 != null ? o1.equals(o2) : o2 == null; 
    }

    public static boolean neq(Object o1, Object o2) {
        return o1 != null ? !o1.equals(o2) : o2 != null; 
    }

    /**
     * Null and zero-length arrays count as equal to each other, so null versus an empty array
     * gives true, while null versus {1} gives false.
     */
    public static boolean comparePasswords(byte[] first, byte[] second) {
        boolean firstEmpty = first == null || first.length == 0;
        boolean secondEmpty = second == null || second.length == 0;

        return firstEmpty == secondEmpty && (firstEmpty || Arrays.equals(first, second));
    }


    /**
     * Same rule for strings: null and "" match each other; otherwise content equality decides.
     */
    public static boolean comparePasswords(String pwd1, String pwd2) {
        return pwd1 != null && pwd1.length() != 0 ? pwd1.equals(pwd2) :
                pwd2 == null || pwd2.length() == 0;
    }

    /**
     * Returns true if the specified string is unassigned or empty.
     *
     * @param p_string the specified string.
     * @return true if the specified string is unassigned or empty.
     */
    public static boolean isEmpty(String p_string) {
        return (p_string == null) || (p_string.length() == 0);
    }


    public static String format(OmeaObjectId id) {
        if (id instanceof SimplePool.Id) {
            return String.valueOf(((SimplePool.Id) id).getKey());
        } else if (id instanceof PairPool.Id) {
            // Pairs join their parts with ':', so left key 5 and right key 7 give "5:7".
            return format(((PairPool.Id) id).getLeft()) + ':' + format(((PairPool.Id) id).getRight());
        } else {
            return null;
        }
    }

    public static OmeaObjectId parse(OmeaPool pool, String id) {
        if (pool instanceof SimplePool) {
            if (((SimplePool) pool).getKeyClass() == Long.class) {
                return ((SimplePool) pool).getObjectId(Long.parseLong(id));
            } else {
                return ((SimplePool) pool).getObjectId(id);
            }
        } else if (pool instanceof PairPool) {
            // Splits at the first ':', so only the right part may itself hold a colon: "5:7:9"
            // gives left "5" and right "7:9".
            final int indexOfSemicolon = id.indexOf(':');
            final PairPool pp = (PairPool) pool;
            return pp.getObjectId(parse(pp.getLeftPool(), id.substring(0, indexOfSemicolon)), parse(pp.getRightPool(), id.substring(indexOfSemicolon + 1)));
        } else {
            return null;
        }


    }
}
