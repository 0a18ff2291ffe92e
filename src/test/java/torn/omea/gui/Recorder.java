/*
 * Test listener for every set, list, tree, change, transfer and selection callback. Each callback
 * appends a short text token to one list, so a test can compare a whole event sequence as a single
 * string. Tokens use + and - for insertions and removals, with @index for lists and
 * parent/child@index for trees. A changed object is written as ~object and a selected-object
 * change as previous>next.
 */
package torn.omea.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.SelectionListener;

/** Writes down the events of sets, lists, trees, changes, transfers and selections, in order. */
public class Recorder implements ObjectSetListener<Object>, ObjectListListener<Object>, ObjectTreeListener,
        ObjectChangesListener<Object>, ObjectTransferListener, SelectionListener<Object>, SelectedObjectListener<Object> {

    private final List<String> events = new ArrayList<String>();

    public void contentChanged() { events.add("content"); }
    public void objectInserted(Object object) { events.add("+" + object); }
    public void objectRemoved(Object object) { events.add("-" + object); }

    /**
     * The list variant writes the same token as the set variant, so the text alone does not tell
     * which kind of model fired.
     */
    public void contentChanged(ObjectListModel source) { events.add("content"); }
    public void objectInserted(ObjectListModel source, int index, Object object) { events.add("+" + object + "@" + index); }
    public void objectRemoved(ObjectListModel source, int index, Object object) { events.add("-" + object + "@" + index); }

    public void objectInserted(Object parent, int index, Object object) { events.add("+" + parent + "/" + object + "@" + index); }
    public void objectRemoved(Object parent, int index, Object object) { events.add("-" + parent + "/" + object + "@" + index); }

    public void objectChanged(Object object) { events.add("~" + object); }
    public void allObjectsChanged() { events.add("all"); }

    public void objectTransferStarted() { events.add("started"); }
    public void objectTransferCompleted() { events.add("completed"); }
    public void objectTransferFailed() { events.add("failed"); }
    public void objectTransferError(OmeaException ex) { events.add("error " + ex.getMessage()); }

    public void selectionChanged() { events.add("selection"); }
    /**
     * Selection batches pass through sorted so the token does not depend on the iteration order of
     * the collection passed in; items b and a become +[a, b].
     */
    public void someSelectionAdded(Collection<Object> items) { events.add("+" + sorted(items)); }
    public void someSelectionRemoved(Collection<Object> items) { events.add("-" + sorted(items)); }
    public void selectedObjectChanged(Object previous, Object next) { events.add(previous + ">" + next); }

    /**
     * String.valueOf turns a null item into the text null instead of failing, and items with equal
     * text collapse into one entry.
     */
    private static TreeSet<String> sorted(Collection<Object> items) {
        TreeSet<String> sorted = new TreeSet<String>();
        for (Object item : items)
            sorted.add(String.valueOf(item));
        return sorted;
    }

    /** The events since the last call, separated by spaces. */
    public String take() {
        // With no events since the last call the result is an empty string, which tests use to
        // check that nothing was fired.
        String taken = String.join(" ", events);
        events.clear();
        return taken;
    }
}
