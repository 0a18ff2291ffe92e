package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * Utility class for ordering objects so that references between them
 * can be resolved when they are updated.
 */
public class ObjectsForUpdateSorter {

    /**
     * Returns the objects that are or were permanent, sorted so that an object
     * referencing a newly created object appears after it.
     *
     * @param allObjects a collection of objects to sort
     * @return an index-accessible list sorted as described above
     */
    public static List getSortedObjectsToUpdate(Collection allObjects) {
        ArrayList list = new ArrayList(allObjects.size());
        for (Iterator iterator = allObjects.iterator(); iterator.hasNext();) {
            OmeaObject object = (OmeaObject) iterator.next();
            // Objects neither permanent now nor before are dropped. They never appear in the
            // result.
            if (!(object.isPermanent() || object.wasPermanent())) continue;
            list.add(object);
        }

        ArrayList sorted = new ArrayList(list.size());
        // Each round moves the first remaining object that need not follow any other remaining
        // one. Example: A is permanent and references new B. A is skipped, B is taken, then A,
        // giving [B, A].
        while (!list.isEmpty()) {
            // If every remaining object must follow another one, as in a reference cycle among new
            // objects, next stays 0 and the first is taken. The loop therefore always ends.
            int next = 0;
            search:
            for (int i = 0; i < list.size(); i++) {
                OmeaObject candidate = (OmeaObject) list.get(i);
                for (int j = 0; j < list.size(); j++) {
                    if (j != i && mustUpdateObjectAfterAnother(candidate, (OmeaObject) list.get(j))) continue search;
                }
                // Ties keep input order, since the lowest index that qualifies is chosen.
                next = i;
                break;
            }
            sorted.add(list.remove(next));
        }
        return sorted;
    }

    /**
     * Checks if one object must be updated after another one because it
     * references it.
     *
     * <p>For a non-permanent <code>object</code> this method always returns
     * <code>false</code>. Otherwise it returns <code>true</code> only if
     * <code>object</code> references <code>another</code> through one of its
     * reference slots and <code>another</code> was not permanent before.
     *
     * @param object the first object
     * @param another the second object
     * @return true if the first object must be updated after the second; false otherwise
     */
    public static boolean mustUpdateObjectAfterAnother(OmeaObject object, OmeaObject another) {
        if (!object.isPermanent()) return false;
        // Slots come from the object's own pool. Only reference slots with a non-null target are
        // compared.
        OmeaPool pool = object.getId().getPool();
        for (Iterator iterator = pool.getSlotCollection().iterator(); iterator.hasNext();) {
            String slot = (String) iterator.next();
            if (!pool.isReference(slot)) continue;
            OmeaObjectId id = object.getReference(slot);
            if (id == null) continue;
            if (!id.equals(another.getId())) continue;                           // object lacks reference to <code>another</code>
            if (another.wasPermanent()) continue;                                // <code>another</code> remains in database, so the reference will be ok
            return true;
        }
        return false;
    }

}
