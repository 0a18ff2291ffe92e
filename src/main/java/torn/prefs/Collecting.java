/*
 * Builds a compact collection where null means empty, one value stands alone, and two or more
 * values sit in an ArrayList. append grows it, and the toArray methods flatten it into arrays of
 * Object, String or a chosen class.
 */
package torn.prefs;

import java.lang.reflect.Array;
import java.util.ArrayList;

class Collecting {

    /**
     * Callers must keep the returned value, because the first two appends return a new object:
     * null plus a gives a, a plus b gives a new list [a, b], and later appends add to that list in
     * place and return it.
     */
    static Object append(Object col, Object item) {
        if (col == null)
            return item;

        if (col instanceof ArrayList) {
            ArrayList list = (ArrayList)col;
            list.add(item);
        } else {
            ArrayList list = new ArrayList();
            list.add(col);
            list.add(item);
            col = list;
        }
        return col;
    }

    static Object[] toArray(Object col) {
        if (col == null)
            return null;

        if (col instanceof ArrayList) {
            ArrayList list = (ArrayList)col;
            return list.toArray();
        } else {
            return new Object[] { col };
        }

    }

    static String[] toStringArray(Object col) {
        if (col == null)
            return null;

        if (col instanceof ArrayList) {
            ArrayList list = (ArrayList)col;
            return (String[])list.toArray(new String[list.size()]);
        } else {
            return new String[] { (String)col };
        }

    }

    /**
     * clazz must be a reference type, because the result is cast to Object[]; an element not of
     * that class throws ArrayStoreException.
     */
    static Object toArray(Object col, Class clazz) {
        if (col == null)
            return null;

        if (col instanceof ArrayList) {
            ArrayList list = (ArrayList)col;
            Object[] array = (Object[])Array.newInstance(clazz, list.size());
            list.toArray(array);
            return array;
        } else {
            Object[] array = (Object[])Array.newInstance(clazz, 1);
            array[0] = col;
            return array;
        }

    }


}
