/*
 * Bridges an item-level selector to a JTree by installing its own TreeSelectionModel, which keeps
 * no selection of its own. Swing path requests are reduced to their last components and passed to
 * the selector's add, set and remove methods. Swing queries are answered by turning the selected
 * items back into paths through SwingModels.getTreePath on the ObjectTreeModel. Base-class
 * selection notifications are rebroadcast as TreeSelectionEvents, and a full change is pushed by
 * reinstalling the selection model. A wrapping DataModel relays tree model events while
 * ignoreSwingRequests is set, so selection calls the JTree makes during those updates are dropped.
 */
package torn.omea.gui.selectors;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.AbstractObjectSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.swing.SwingModels;

public class TreeSelector extends AdvancedSelector<Object>
{
    /**
     * Shared empty arrays for the events built in fireSelectedObjectChanged, which report only a
     * lead path change with no added or removed paths.
     */
    private static final TreePath[]	TREE_PATH	=	new TreePath[]{};
    private static final boolean[] 	BOOLEAN		=	new boolean[]{};

    /**
     * Object tree used to turn items into tree paths, to test whether an object has a parent, and
     * to walk children when picking a default item.
     */
    private final ObjectTreeModel mapper;
    /**
     * Installed on the JTree in the constructor and reinstalled by fireSelectionChanged so the
     * tree re-reads the whole selection.
     */
    private SelectionModel selectionModel;

    public ObjectTreeModel getMapper()
    {
        return mapper;
    }

    /**
     * Swing-facing view of the enclosing selector's selection: each mutator forwards to an
     * item-level method, and each query is derived on demand from getSelectedItem or
     * getSelectedItems. While auto-selection is enabled, it also listens to the object tree.
     */
    private class SelectionModel implements TreeSelectionModel, ObjectTreeListener
    {
        /**
         * Receives the events built by the outer fireSelectedObjectChanged, fireSomeSelectionAdded
         * and fireSomeSelectionRemoved methods.
         */
        private final LinkedList<TreeSelectionListener> listeners = new LinkedList<TreeSelectionListener>();

        public void addTreeSelectionListener(TreeSelectionListener l)
        {
            listeners.add(l);
        }

        public void removeTreeSelectionListener(TreeSelectionListener l)
        {
            listeners.remove(l);
        }

        private void fireValueChanged(TreeSelectionEvent event)
        {
            for (TreeSelectionListener l : listeners)
            {
                l.valueChanged(event);
            }
        }

        /**
         * Created lazily on the first addPropertyChangeListener call.
         */
        private PropertyChangeSupport propertySupport = null;

        public void addPropertyChangeListener(PropertyChangeListener listener)
        {
            if (propertySupport == null)
                propertySupport = new PropertyChangeSupport(this);

            propertySupport.addPropertyChangeListener(listener);
        }

        public void removePropertyChangeListener(PropertyChangeListener listener)
        {
            propertySupport.removePropertyChangeListener(listener);
        }

        /**
         * Supplied by the JTree through setRowMapper. While it is null, every row query here
         * returns -1 or null.
         */
        private RowMapper rowMapper = null;

        /**
         * The root sentinel is never added, and an item that canSelect rejects is dropped without
         * notice.
         */
        public void addSelectionPath(TreePath path)
        {
            // Set while tree model events are relayed and while the selection model is
            // reinstalled. Requests made during those windows are ignored.
            if (ignoreSwingRequests)
                return;

            final Object lastPathComponent = path.getLastPathComponent();

            if ((lastPathComponent != ObjectTreeModel.ROOT) && canSelect(lastPathComponent))
            {
                addSelectedItem(lastPathComponent);
            }
        }

        public void setSelectionPath(TreePath path)
        {
            if (ignoreSwingRequests)
                return;

            // A null path is passed on as a null item.
            setSelectedItem(path != null ? path.getLastPathComponent(): null);
        }

        public void setSelectionPaths(TreePath[] paths)
        {
            if (ignoreSwingRequests)
                return;

            // Each path is reduced to its last component, and the list is handed to
            // setSelectedItems in array order.
            List<Object> elements = new ArrayList<Object>(paths.length);

            for (TreePath path : paths)
            {
                elements.add(path.getLastPathComponent());
            }

            setSelectedItems(elements);
        }

        public void addSelectionPaths(TreePath[] paths)
        {
            if (ignoreSwingRequests)
                return;

            List<Object> elements = new ArrayList<Object>(paths.length);

            for (TreePath path : paths)
            {
                elements.add(path.getLastPathComponent());
            }

            addSelectedItems(elements);
        }

        public void removeSelectionPath(TreePath path)
        {
            if (ignoreSwingRequests)
                return;

            removeSelectedItem(path.getLastPathComponent());
        }

        public void removeSelectionPaths(TreePath[] paths)
        {
            if (ignoreSwingRequests)
                return;

            // Null entries in the array are skipped before the components are collected.
            List<Object> elements = new ArrayList<Object>(paths.length);

            for (TreePath path : paths)
            {
                if (path != null)
                {
                    elements.add(path.getLastPathComponent());
                }
            }

            removeSelectedItems(elements);
        }

        public void clearSelection()
        {
            if (ignoreSwingRequests)
                return;

            // Clearing is expressed as replacing the selection with an empty set.
            setSelectedItems(Collections.emptySet());
        }

        public TreePath getLeadSelectionPath()
        {
            // The lead is the selector's single current item, so getSelectionPath returns this
            // same path.
            final Object current = getSelectedItem();
            return current == null ? null : SwingModels.getTreePath(mapper, current);
        }

        public int getLeadSelectionRow()
        {
            final Object current = getSelectedItem();
            // The current item's path is built, and the row mapper is asked for its row. The
            // result is -1 when nothing is selected or no row mapper is set.
            return current != null && rowMapper != null ? rowMapper.getRowsForPaths(new TreePath[] {SwingModels.getTreePath(mapper, current)})[0] : -1;
        }

        public int getMaxSelectionRow()
        {
            if (rowMapper == null)
                return -1;

            final Collection items = getSelectedItems();

            if (items.isEmpty())
                return -1;

            final TreePath[] paths = new TreePath[items.size()];
            int index = 0;

            for (Object item : items)
            {
                paths[index++] = SwingModels.getTreePath(mapper, item);
            }

            // Rows come back in the same order as the paths. A path that is not displayed yields
            // -1.
            final int[] indexes = rowMapper.getRowsForPaths(paths);

            // Starting from -1 makes the result -1 only if every row is -1. For example, rows {4,
            // -1, 2} give 4.
            index = -1;

            for (int x : indexes)
            {
                index = Math.max(index, x);
            }

            return index;
        }

        public int getMinSelectionRow()
        {
            if (rowMapper == null)
                return -1;

            final Collection items = getSelectedItems();

            if (items.isEmpty())
                return -1;

            final TreePath[] paths = new TreePath[items.size()];
            int index = 0;

            for (Object item : items)
            {
                paths[index++] = SwingModels.getTreePath(mapper, item);
            }

            final int[] indexes = rowMapper.getRowsForPaths(paths);

            // The scan is seeded with the first row, which exists because items is non-empty. A
            // hidden item's -1 becomes the minimum, so rows {4, -1, 2} give -1.
            index = indexes[0];

            for (int x : indexes)
            {
                index = Math.min(index, x);
            }

            return index;
        }

        public RowMapper getRowMapper()
        {
            return rowMapper;
        }

        public void setRowMapper(RowMapper newMapper)
        {
            rowMapper = newMapper;
        }

        public int getSelectionCount()
        {
            return getSelectedItemCount();
        }

        public int getSelectionMode()
        {
            // The mode follows isMultipleSelectionEnabled. setSelectionMode does nothing, so the
            // tree cannot change it.
            return isMultipleSelectionEnabled() ? DISCONTIGUOUS_TREE_SELECTION : SINGLE_TREE_SELECTION;
        }

        public TreePath getSelectionPath()
        {
            return getLeadSelectionPath();
        }

        public TreePath[] getSelectionPaths()
        {
            final Collection items = getSelectedItems();

            // Returns null rather than an empty array when nothing is selected.
            if (items.isEmpty())
                return null;

            if (items.size() == 1)
            {
                final TreePath path = SwingModels.getTreePath(mapper, items.iterator().next());
                return path == null ? null : new TreePath[] {path};
            }

            final ArrayList<TreePath> paths = new ArrayList<TreePath>(items.size());

            for (Object item : items)
            {
                final TreePath path = SwingModels.getTreePath(mapper, item);

                // Items without a path are left out, so the array can be shorter than the
                // selection.
                if (path != null)
                {
                    paths.add(path);
                }
            }

            return paths.toArray(new TreePath[paths.size()]);
        }

        public int[] getSelectionRows()
        {
            if (rowMapper == null)
                return null;

            final Collection items = getSelectedItems();

            if (items.isEmpty())
                return null;

            // Paths are collected without filtering, so a null path is passed to the row mapper as
            // it is.
            final TreePath[] paths = new TreePath[items.size()];
            int index = 0;

            for (Object item : items)
            {
                paths[index++] = SwingModels.getTreePath(mapper, item);
            }

            return rowMapper.getRowsForPaths(paths);
        }

        public boolean isPathSelected(TreePath path)
        {
            return isSelected(path.getLastPathComponent());
        }

        public boolean isRowSelected(int row)
        {
            // Resolves the row through the JTree rather than the row mapper, so this works before
            // setRowMapper has been called.
            final TreePath path = ((JTree)control).getPathForRow(row);
            return path != null && isSelected(path.getLastPathComponent());
        }

        public boolean isSelectionEmpty()
        {
            return getSelectedItemCount() == 0;
        }

        /**
         * Rows are computed on each query and never cached, so there is nothing to reset.
         */
        public void resetRowSelection()
        {
            // Nothing
        }

        public void setSelectionMode(int mode)
        {
            // Nothing
        }

        // * ObjectTreeListener *

        public void contentChanged()
        {
            // Registered only while auto-selection is enabled, by the constructor and by
            // setAutoSelectionEnabled, which this assert checks.
            assert isAutoSelectionEnabled();
            // The whole content changed, so no single object is passed for reconsideration.
            updateSelected(false, null);
        }

        public void objectInserted(Object parent, int index, Object object)
        {
            assert isAutoSelectionEnabled();
            // The inserted object is passed so updateSelected can take it into account.
            updateSelected(false, object);
        }

        public void objectRemoved(Object parent, int index, Object object)
        {
            assert isAutoSelectionEnabled();
            updateSelected(false, object);
        }
    }

    // * Selector *

    protected void fireSelectionChanged()
    {
        if (!ignoreEvents)
        {
            // The selection is resynced by detaching and reattaching the selection model.
            // Selection calls the tree makes during the swap are dropped by this flag, so they do
            // not loop back into the selector.
            ignoreSwingRequests = true;
            ((JTree)control).setSelectionModel(null);
            ((JTree)control).setSelectionModel(selectionModel);
            ignoreSwingRequests = false;
        }

        super.fireSelectionChanged();
    }

    protected void fireSelectedObjectChanged(Object last, Object next)
    {
        if (!ignoreEvents)
        {
            // The event lists no changed paths, only the old and new lead paths built from the
            // last and next items.
            selectionModel.fireValueChanged(new TreeSelectionEvent(selectionModel, TREE_PATH, BOOLEAN, last == null ? null : SwingModels.getTreePath(mapper, last), next == null ? null : SwingModels.getTreePath(mapper, next)));
        }

        super.fireSelectedObjectChanged(last, next);
        // Scrolling is requested after both notifications, whether or not the Swing event was
        // built.
        scheduleScrollingToSelectedItem();
    }

    protected void fireSomeSelectionAdded(Collection<Object> items)
    {
        if (!ignoreEvents)
        {
            TreePath[] paths = new TreePath[items.size()];
            int index = 0;

            for (Object item : items)
            {
                paths[index++] = SwingModels.getTreePath(mapper, item);
            }

            // Every listed path is flagged as newly added.
            boolean[] isNew = new boolean[items.size()];
            Arrays.fill(isNew, true);

            final Object selected = getSelectedItem();

            // The current item's path is given as both the old and the new lead.
            TreePath lead = selected == null ? null : SwingModels.getTreePath(mapper, selected);

            selectionModel.fireValueChanged(new TreeSelectionEvent(selectionModel, paths, isNew, lead, lead));
        }

        super.fireSomeSelectionAdded(items);
    }

    protected void fireSomeSelectionRemoved(Collection<Object> items)
    {
        if (!ignoreEvents)
        {
            TreePath[] paths = new TreePath[items.size()];
            int index = 0;

            for (Object item : items)
            {
                paths[index++] = SwingModels.getTreePath(mapper, item);
            }

            boolean[] isNew = new boolean[items.size()];
            // Every listed path is flagged false, marking it as removed.
            Arrays.fill(isNew, false);

            final Object selected = getSelectedItem();

            TreePath lead = selected == null ? null : SwingModels.getTreePath(mapper, selected);

            selectionModel.fireValueChanged(new TreeSelectionEvent(selectionModel, paths, isNew, lead, lead));
        }

        super.fireSomeSelectionRemoved(items);
    }

    /**
     * Wraps the tree's original model: queries pass straight through, and each change event from
     * the wrapped model is relayed to the JTree's listeners with ignoreSwingRequests set.
     * Selection edits the tree makes while reacting to a change therefore never reach the
     * selector.
     */
    private class DataModel implements TreeModel, TreeModelListener
    {
        private ArrayList<TreeModelListener> treeModelListeners = null;
        private final TreeModel model;

        public void addTreeModelListener(TreeModelListener l)
        {
            if (treeModelListeners == null)
                treeModelListeners = new ArrayList<TreeModelListener>(1);

            treeModelListeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l)
        {
            if (treeModelListeners != null && treeModelListeners.remove(l))
                return;

            // Removing a listener that was never added throws instead of being ignored.
            throw new RuntimeException("Listener has not been registered");
        }

        public DataModel(TreeModel model)
        {
            this.model = model;
            // Subscribes to the wrapped model so that its events can be relayed.
            this.model.addTreeModelListener(this);
        }

        public void valueForPathChanged(TreePath path, Object newValue)
        {
            model.valueForPathChanged(path, newValue);
        }

        public Object getChild(Object parent, int index)
        {
            return model.getChild(parent, index);
        }

        public int getChildCount(Object parent)
        {
            return model.getChildCount(parent);
        }

        public int getIndexOfChild(Object parent, Object child)
        {
            return model.getIndexOfChild(parent, child);
        }

        public Object getRoot()
        {
            return model.getRoot();
        }

        public boolean isLeaf(Object node)
        {
            return model.isLeaf(node);
        }

        // * TreeModelListener *

        public void treeNodesChanged(TreeModelEvent e)
        {
            // Raised before relaying and lowered afterwards, so any selection request made by a
            // tree listener in between is ignored.
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
                for (TreeModelListener listener : treeModelListeners)
                    listener.treeNodesChanged(e);

            ignoreSwingRequests = false;
        }

        public void treeNodesInserted(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
                for (TreeModelListener listener : treeModelListeners)
                    listener.treeNodesInserted(e);

            ignoreSwingRequests = false;
        }

        public void treeNodesRemoved(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
                for (TreeModelListener listener : treeModelListeners)
                    listener.treeNodesRemoved(e);

            ignoreSwingRequests = false;
        }

        public void treeStructureChanged(TreeModelEvent e)
        {
            ignoreSwingRequests = true;

            if (treeModelListeners != null)
                for (TreeModelListener listener : treeModelListeners)
                    listener.treeStructureChanged(e);

            ignoreSwingRequests = false;
        }
    }

    /**
     * Package-visible flag shared by SelectionModel and DataModel. While it is true, every
     * SelectionModel mutator returns without effect.
     */
    boolean ignoreSwingRequests = false;
    private boolean ignoreEvents = false;

    public TreeSelector(JTree control, JComponent pane, ObjectTreeModel mapper, ObjectSetModel<?> selectable)
    {
        // With no selectable set given, AllElementsSelectable is used, so any node with a parent
        // in the mapper can be selected.
        super(control, pane, selectable != null ? (ObjectSetModel<Object>)selectable : new AllElementsSelectable(mapper));
        this.mapper = mapper;

        // The selection model must exist before the auto-selection listener is registered on the
        // mapper.
        control.setSelectionModel(selectionModel = new SelectionModel());

        if (isAutoSelectionEnabled())
            mapper.addObjectTreeListener(selectionModel);

        // The keeper is constructed for its side effects and is not stored.
        new TreeExpansionKeeper(control, mapper, this);
    }

    /**
     * Replaces the tree's current model with a relaying DataModel wrapped around it.
     */
    protected void initializeDataModel()
    {
        ((JTree)control).setModel(new DataModel(((JTree)control).getModel()));
    }

    /**
     * Selectable set of every object placed under a parent in the tree. Membership is tested live
     * through getParent instead of a stored set, and tree notifications are re-fired as set
     * notifications.
     */
    private static class AllElementsSelectable extends AbstractObjectSetModel<Object> implements ObjectTreeListener
    {
        private final ObjectTreeModel tree;

        public AllElementsSelectable(ObjectTreeModel tree)
        {
            super(Spaces.anything);
            this.tree = tree;
            tree.addObjectTreeListener(this);
        }

        public boolean contains(Object object)
        {
            // Uses the same parent test that defaultObject uses to decide whether an object is in
            // the tree.
            return tree.getParent(object) != null;
        }

        protected Set<Object> createObjects()
        {
            throw new RuntimeException("Shoult not be internally invoked");
        }

        public void resetAll()
        {
            // Nothing
        }

        // * ObjectTreeListener *

        public void contentChanged()
        {
            fireContentChanged();
        }

        public void startLazyLoading()
        {
            // Nothing
        }

        /**
         * An inserted subtree is reported node by node, depth-first, with each node before its
         * children. Inserting A with children B and C fires A, then B and B's subtree, then C.
         */
        public void objectInserted(Object parent, int index, Object object)
        {
            fireObjectInserted(object);

            int childs = tree.getChildCount(object);

            for (int i = 0; i < childs; i++)
            {
                // Index 0 is passed for children and is not read by this method.
                objectInserted(object, 0, tree.getChild(object, i));
            }
        }

        public void objectRemoved(Object parent, int index, Object object)
        {
            // Removal is reported as a full content change, which covers the removed node and its
            // whole subtree.
            fireContentChanged();
        }
    }

    /**
     * Guards against installing a second mouse listener. It is checked only by the assert.
     */
    boolean wasPopupHandlerSet = false;

    public void setPopupHandler(final SelectorPopupHandler<? super Object> popupHandler)
    {
        assert !wasPopupHandlerSet;
        wasPopupHandlerSet = true;
        control.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                mouseEvent((JTree)e.getSource(), e, false);
            }

            public void mouseReleased(MouseEvent e)
            {
                mouseEvent((JTree)e.getSource(), e, true);
            }

            // Handles both pressed and released events, because Swing platforms differ on which of
            // them is the popup trigger.
            private void mouseEvent(JTree tree, MouseEvent e, boolean released)
            {
                Object object;
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                object = path == null ? null : path.getLastPathComponent();

                if (object == null && !popupHandler.isNullAllowed())
                    return;

                // Clicking an unselected node selects it first, so the menu acts on the node under
                // the pointer. Clicking an already selected node keeps a multi-selection.
                if (!isSelected(object))
                    setSelectedItem(object);

                // Re-read after the attempt so that the menu or double click acts on the
                // selector's actual current item rather than on the raw node.
                object = getSelectedItem();

                if (object == null && !popupHandler.isNullAllowed())
                    return;

                if (e.isPopupTrigger())
                {
                    JPopupMenu menu = popupHandler.createMenuForObject(object, TreeSelector.this, e.getPoint());

                    if (menu != null)
                        showMenuLater(menu, e);
                }
                else if (e.getClickCount() == 2 && released)
                    popupHandler.performDoubleClick(object);
            }
        });
    }

    public void setAutoSelectionEnabled(boolean autoSelectionEnabled)
    {
        // The early return keeps the selection model from being registered twice, or removed when
        // it was never added.
        if (isAutoSelectionEnabled() == autoSelectionEnabled)
            return;

        super.setAutoSelectionEnabled(autoSelectionEnabled);
        if (autoSelectionEnabled)
            mapper.addObjectTreeListener(selectionModel);
        else
            mapper.removeObjectTreeListener(selectionModel);
    }

    protected Object defaultObject(Object prioritizedDefaultObject)
    {
        // A default from the base class takes precedence over the tree scan below.
        Object defaultObject = super.defaultObject(prioritizedDefaultObject);

        if (defaultObject != null)
            return defaultObject;

        // With auto-selection on and a non-empty tree, the prioritized object is used if it is in
        // the tree and selectable. Otherwise the first selectable node found by the scan is used.
        if (isAutoSelectionEnabled() && mapper.getChildCount(ObjectTreeModel.ROOT) > 0)
        {
            if (prioritizedDefaultObject != null)
            {
                if (mapper.getParent(prioritizedDefaultObject) != null)
                    if (canSelect(prioritizedDefaultObject))
                        return prioritizedDefaultObject;
            }

            return scanForAnySelectableObject(ObjectTreeModel.ROOT);
        }

        return null;
    }

    /**
     * Depth-first preorder search: each child is tested before its descendants, then the next
     * sibling. With root children A (not selectable, with selectable child A1) and B (selectable),
     * it returns A1.
     */
    private Object scanForAnySelectableObject(Object root)
    {
        int s = mapper.getChildCount(root);

        for (int i = 0; i < s; i++)
        {
            Object object = mapper.getChild(root, i);

            if (canSelect(object))
                return object;

            object = scanForAnySelectableObject(object);

            if (object != null)
                return object;
        }

        return null;
    }

    public JTree getControl()
    {
        return (JTree)super.getControl();
    }

    protected void scrollToSelectedItem(Object item)
    {
        final JTree tree = getControl();
        final TreePath path = SwingModels.getTreePath(mapper, item);

        // Expanding the path makes the node displayable, so getPathBounds can return bounds. The
        // bounds are null if the path is still not shown.
        tree.expandPath(path);

        final Rectangle bounds = tree.getPathBounds(path);

        if (bounds != null)
        {
            // Setting x to 0 keeps the left edge in view, so selecting a deeply nested node does
            // not scroll the tree sideways.
            bounds.x = 0;
            tree.scrollRectToVisible(bounds);
        }
    }
}
