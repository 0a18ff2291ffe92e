/*
 * Helpers that turn arrays into lookup structures: a name-to-value map from properties, a
 * key-to-item or key-to-position map built with a key function, and a key array. Null or empty
 * input returns one shared empty map or array.
 */
package torn.prefs;

import java.util.HashMap;

import torn.util.Function;
import torn.util.Property;

class PackageUtils {


    static HashMap buildLookupMap(Property[] properties) {
        if (properties == null || properties.length == 0)
            return EMPTY_HASH_MAP;
        // A capacity of twice the element count keeps the load below the default 0.75, so filling
        // the map never rehashes.
        int size = properties.length * 2;
        HashMap map = new HashMap(size);
        for (int i = 0; i < properties.length; i++) {
            Property property = properties[i];
            // A repeated name overwrites the earlier value, so the last property wins.
            map.put(property.getName(), property.getValue());
        }
        return map;
    }

    static HashMap buildLookupMap(Object[] list, Function getKeyFunc) {
        if (list == null || list.length == 0)
            return EMPTY_HASH_MAP;
        int size = list.length * 2;
        HashMap map = new HashMap(size);
        for (int i = 0; i < list.length; i++) {
            Object item = list[i];
            Object key  = getKeyFunc.invoke(item);
            map.put(key, item);
        }
        return map;
    }

    static HashMap buildIndexMap(Object[] list, Function getKeyFunc) {
        if (list == null || list.length == 0)
            return EMPTY_HASH_MAP;
        int size = list.length * 2;
        HashMap map = new HashMap(size);
        for (int i = 0; i < list.length; i++) {
            Object item = list[i];
            Object key  = getKeyFunc.invoke(item);
            // Positions are indices into the given array; a repeated key ends up with its last
            // position.
            map.put(key, new Integer(i));
        }
        return map;
    }

    static String[] buildKeyList(Object[] list, Function getKeyFunc) {
        if (list == null || list.length == 0)
            return EMPTY_STRING_ARRAY;
        String[] keys = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            Object item = list[i];
            // The key function must yield Strings here; any other type fails with
            // ClassCastException.
            keys[i]  = (String)getKeyFunc.invoke(item);
        }
        return keys;
    }

    private static final HashMap EMPTY_HASH_MAP = new HashMap(0);
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
}
