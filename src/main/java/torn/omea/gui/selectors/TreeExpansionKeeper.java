/*
 * Keeps a JTree's expanded nodes open while its ObjectTreeModel changes. Expansion events record
 * each expanded node object in a weak map, and collapse events remove it. Model notifications mark
 * a full content change or collect inserted objects, then call invokeLater. dispatchEvent
 * re-expands the remembered nodes and the selector's selected item, then clears the pending state.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

import torn.omea.gui.SmartSwingDispatcher;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.Disposable;

class TreeExpansionKeeper extends SmartSwingDispatcher
    implements TreeExpansionListener, ObjectTreeListener, Disposable
{
    private final JTree swing;
    private final ObjectTreeModel model;
    private final TreeSelector keepSelectionExpanded;
    /**
     * Keys are node objects, weakly held so nodes no longer referenced elsewhere drop out;
     * EXTENDED is only a presence marker.
     */
    private final WeakHashMap <Object, Object> extendNodes = new WeakHashMap <Object, Object> ();
    private static final Object EXTENDED = "EXTENDED";

    public TreeExpansionKeeper(JTree swing, ObjectTreeModel model,
                               TreeSelector keepSelectionExpanded)
    {
        this.swing = swing;
        this.model = model;
        this.keepSelectionExpanded = keepSelectionExpanded;

        swing.addTreeExpansionListener(this);
        model.addObjectTreeListener(this);
    }

    public void dispose() {
        swing.removeTreeExpansionListener(this);
        model.removeObjectTreeListener(this);
    }

    public void treeExpanded(TreeExpansionEvent event) {
        extendNodes.put(event.getPath().getLastPathComponent(), EXTENDED);
    }

    public void treeCollapsed(TreeExpansionEvent event) {
        extendNodes.remove(event.getPath().getLastPathComponent());
    }

    /**
     * Pending state filled by model notifications and consumed and reset by dispatchEvent.
     */
    private boolean isContentChanged = false;
    private final Collection <Object> insertedObjects = new ArrayList <Object> (); 

    public void contentChanged() {
        isContentChanged = true;
        invokeLater();
    }

    public void objectInserted(Object parent, int index, Object object) {
        insertedObjects.add(object);
        invokeLater();
    }

    public void objectRemoved(Object parent, int index, Object object) {
        // Only cancels a pending insert; it schedules no dispatch.
        insertedObjects.remove(object);
    }

    protected void dispatchEvent() {

        // Raised while the tree is re-expanded, and reset in finally even if expansion throws.
        keepSelectionExpanded.ignoreSwingRequests = true;
        try {
            if (isContentChanged) {
                // The key set is copied because expandNode fires treeExpanded, which writes
                // extendNodes during the loop.
                for (Object nodeToBeExpanded : new ArrayList <Object> (extendNodes.keySet())) {
                    expandNode(nodeToBeExpanded);
                }

                if (keepSelectionExpanded.getSelectedItem() != null) {
                    expandNode(keepSelectionExpanded.getSelectedItem());
                }

            } else {
                for (Object nodeWhichShouldBeExpanded : new ArrayList <Object> (insertedObjects)) {
                    // An insert is expanded only if it was expanded before or is the selected
                    // item, compared by identity.
                    if (!extendNodes.containsKey(nodeWhichShouldBeExpanded) &&
                        nodeWhichShouldBeExpanded != keepSelectionExpanded.getSelectedItem())
                        continue;

                    expandNode(nodeWhichShouldBeExpanded);
                }
            }

            isContentChanged = false;
            insertedObjects.clear();

        } finally {
            keepSelectionExpanded.ignoreSwingRequests = false;
        }
    }

    private void expandNode(Object nodeToExpand) {
        // Collapsing first means expandPath also acts on a path already marked expanded.
        TreePath path = SwingModels.getTreePath(model, nodeToExpand);
        swing.collapsePath(path);
        swing.expandPath(path);
    }
}
