/*
 * Gives tree models the listener bookkeeping and the firing of the four TreeModelListener events.
 * Subclasses supply the tree itself and call the protected fire methods after changing it. They
 * pass the path from the root to the changed parent and the indices of the affected children. Each
 * fire method builds one TreeModelEvent with this model as its source and hands it to every
 * registered listener in turn.
 */
package torn.gui;

import java.util.Iterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.util.ListenerList;

/**
 * Base of tree models: keeps the listeners and sends them the events.
 * Changing a value through a path is ignored.
 */
public abstract class AbstractTreeModel implements TreeModel
{
    private final ListenerList listenerList = new ListenerList();

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(l);
    }

    /**
     * Left empty, so edits made through a tree's cell editor do not change the model.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    protected void fireStructureChanged(Object[] path) {
        // The event is built before the loop, so all listeners receive the same instance.
        TreeModelEvent e = new TreeModelEvent(this, path);
        for (Iterator i = listenerList.iterator(); i.hasNext(); )
            ((TreeModelListener)i.next()).treeStructureChanged(e);
    }

    protected void fireNodesChanged(Object[] path, int[] childIndices) {
        // The shorter overloads pass null for the child objects, so the event carries only the
        // indices.
        fireNodesChanged(path, childIndices, null);
    }

    protected void fireNodesChanged(Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(this, path, childIndices, children);
        for (Iterator i = listenerList.iterator(); i.hasNext(); )
            ((TreeModelListener)i.next()).treeNodesChanged(e);
    }

    protected void fireNodesInserted(Object[] path, int[] childIndices) {
        fireNodesInserted(path, childIndices, null);
    }

    protected void fireNodesInserted(Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(this, path, childIndices, children);
        for (Iterator i = listenerList.iterator(); i.hasNext(); )
            ((TreeModelListener)i.next()).treeNodesInserted(e);
    }

    protected void fireNodesRemoved(Object[] path, int[] childIndices) {
        fireNodesRemoved(path, childIndices, null);
    }

    protected void fireNodesRemoved(Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(this, path, childIndices, children);
        for (Iterator i = listenerList.iterator(); i.hasNext(); )
            ((TreeModelListener)i.next()).treeNodesRemoved(e);
    }
}
