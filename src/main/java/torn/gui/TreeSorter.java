package torn.gui;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

import torn.util.SortedDataMapper;

/** Sorted view to existing tree model. The sorted view is fully recursive:
  * the children of every node are sorted, each node having its own sorting
  * created on first access.
  *
  * <p>Attempt to use this sorter for large models could result in poor
  * performance (primarily if updates are made often) compared
  * to binary search trees, which are more suitable in this case.
  *
  */

public class TreeSorter extends AbstractTreeModel implements TreeModelListener {


  public TreeSorter(TreeModel wrappedModel) {
    this(wrappedModel, null);
  }

  public TreeSorter(TreeModel wrappedModel, Comparator comparator) {
    this.wrappedModel = wrappedModel;
    this.comparator = comparator;
    // The wrapped model holds only the proxy, which refers to this sorter weakly, so an undisposed
    // sorter can still be collected.
    this.listenerProxy = new ListenerProxy(wrappedModel, this);
    wrappedModel.addTreeModelListener(listenerProxy);
  }



  public TreeModel getWrappedModel() {
    return wrappedModel;
  }



  public void setComparator(Comparator newComparator) {
    comparator = newComparator;
    // Cached sortings used the old comparator; they are rebuilt on next access.
    sorterCache.clear();
    fireStructureChanged(new Object[]{wrappedModel.getRoot()});
  }




/////////////////////////////////////////////////////////////////////////////
// Implementation of TreeModel
/////////////////////////////////////////////////////////////////////////////

  public Object getRoot() {
    return wrappedModel.getRoot();
  }



  /**
   * Sorting only permutes children, so counts pass through unchanged.
   */
  public int getChildCount(Object parent) {
    return wrappedModel.getChildCount(parent);
  }



  public boolean isLeaf(Object node) {
    return wrappedModel.isLeaf(node);
  }



  public Object getChild(Object parent, int childIndex) {
    // Sortings are created and sorted on first access, one per parent node, then reused until an
    // event invalidates them.
    SortedDataMapper sorter = (SortedDataMapper)sorterCache.get(parent);
    if(sorter == null) {
      sorter = createSorterForNode(parent);
      sorter.sort();
      sorterCache.put(parent, sorter);
    }
    childIndex = sorter.getRootIndex(childIndex);
    return wrappedModel.getChild(parent, childIndex);
  }



  public int getIndexOfChild(Object parent, Object child) {
    SortedDataMapper sorter = (SortedDataMapper)sorterCache.get(parent);
    if(sorter == null) {
      sorter = createSorterForNode(parent);
      sorter.sort();
      sorterCache.put(parent, sorter);
    }
    int childIndex = wrappedModel.getIndexOfChild(parent, child);
    return sorter.getSortedIndex(childIndex);
  }



  /**
   * The DataSet holds its node only weakly because the cache's values would otherwise strongly
   * reach their own WeakHashMap keys, and no entry could ever be collected. Once the node is gone
   * the set reports size 0.
   */
  private SortedDataMapper createSorterForNode(Object node) {
    WeakReference nodeRef = new WeakReference(node);
    SortedDataMapper sorter = new SortedDataMapper(
      new SortedDataMapper.DataSet(){
        public int size() {
          Object node = nodeRef.get();
          return (node == null)? 0 : wrappedModel.getChildCount(node);
        }
        public Object get(int index) {
          Object node = nodeRef.get();
          return (node == null)? null : wrappedModel.getChild(node, index);
        }
      }
    );
    if (comparator != null)
      sorter.setComparator(comparator);
    return sorter;
  }




/////////////////////////////////////////////////////////////////////////////
// Implementation of TreeModelListener
/////////////////////////////////////////////////////////////////////////////

  public void treeNodesChanged(TreeModelEvent e) {
    Object[] path = e.getPath();
    Object node = path[path.length - 1];
    SortedDataMapper sorter = (SortedDataMapper)sorterCache.get(node);
    if (sorter == null) {
      // No sorting exists for the node, just propagate the event.
      fireStructureChanged(path);
    }
    else {
      // Update the sorting. Remember the old one, we must recompute position
      // of affected child according to the old one.
      int[] indices = e.getChildIndices();
      if (indices != null && indices.length == 1) {
        int index = indices[0];
        // The old position is taken before resorting, since a change can move the child. If it
        // moved, a plain change event at one index would mislead views, so the structure is
        // reported changed instead.
        int oldSortedIndex = sorter.getSortedIndex(index);
        sorter.sort();
        int newSortedIndex = sorter.getSortedIndex(index);
        if (oldSortedIndex == newSortedIndex)
          fireNodesChanged(path, new int[]{newSortedIndex});
        else
          fireStructureChanged(path);
      }
      else {
        // With several or unknown changed children, positions cannot be tracked one by one.
        sorter.sort();
        fireStructureChanged(path);
      }
    }
  }



  public void treeNodesInserted(TreeModelEvent e) {
    Object[] path = e.getPath();
    Object node = path[path.length - 1];
    SortedDataMapper sorter = (SortedDataMapper)sorterCache.get(node);
    if (sorter == null) {
      // No sorting exists for the node, just propagate the event.
      fireStructureChanged(path);
    }
    else {
      // Update the sorting, notify listeners about insertion at corresponding
      // sorted position.
      sorter.sort();
      int[] indices = e.getChildIndices();
      int[] sortedIndices = new int[indices.length];
      for (int i = indices.length-1; i>=0; i--)
        sortedIndices[i] = sorter.getSortedIndex(indices[i]);
      // Mapped positions are no longer in order, and tree model events expect ascending indices.
      Arrays.sort(sortedIndices);
      fireNodesInserted(path, sortedIndices);
    }
  }



  public void treeNodesRemoved(TreeModelEvent e) {
    Object[] path = e.getPath();
    Object node = path[path.length - 1];
    SortedDataMapper sorter = (SortedDataMapper)sorterCache.get(node);
    if (sorter == null) {
      // No sorting exists for the node, just propagate the event.
      fireStructureChanged(path);
    }
    else {
      // Update the sorting, notify listeners about removal from corresponding
      // sorted position.
      int[] indices = e.getChildIndices();
      // Sorted positions must be read before the sorter drops the removed rows; afterwards the old
      // mapping no longer exists.
      int[] sortedIndices = new int[indices.length];
      for (int i = indices.length-1; i>=0; i--)
        sortedIndices[i] = sorter.getSortedIndex(indices[i]);
      // Swing reports child indices in ascending order, so removing from the end leaves the lower
      // indices still pointing at the same rows.
      for (int i = indices.length-1; i>=0; i--) {
        int index = indices[i];
        sorter.removeRootInterval(index, index);
      }
      Arrays.sort(sortedIndices);
      fireNodesRemoved(path, sortedIndices);
    }
  }



  public void treeStructureChanged(TreeModelEvent e) {
    Object[] path = e.getPath();
    Object node = path[path.length - 1];
    // Sortings of the node's descendants may be outdated as well.
    sorterCache.clear();
    fireStructureChanged(path);
  }



  public void dispose() {
    // The null check makes repeated calls harmless.
    if (listenerProxy != null) {
      wrappedModel.removeTreeModelListener(listenerProxy);
      listenerProxy = null;
    }
  }




/////////////////////////////////////////////////////////////////////////////
// Private implementation.

  private final TreeModel wrappedModel;
  private ListenerProxy listenerProxy;
  private Comparator comparator;
  private final WeakHashMap sorterCache = new WeakHashMap();



/**
  * <p>A class to proxy for a <code>TreeModelListener</code>. Events of the
  * observed model are forwarded to the target, which is held only by a
  * weak reference. Once the target has been garbage collected, the proxy
  * removes itself from the observed model.
  */

private static final class ListenerProxy implements TreeModelListener {
  final TreeModel observedModel;
  final WeakReference targetRef;

  ListenerProxy(TreeModel observedModel, TreeModelListener target) {
    this.observedModel = observedModel;
    this.targetRef = new WeakReference( target );
  }

  /**
   * Removal happens lazily, on the first event after the target has been collected.
   */
  TreeModelListener getTarget() {
    TreeModelListener target = (TreeModelListener)targetRef.get();
    if (target != null)
      return target;
    observedModel.removeTreeModelListener(this);
    return null;
  }

  public void treeNodesChanged(TreeModelEvent e) {
    TreeModelListener target = getTarget();
    if (target != null)
      target.treeNodesChanged(e);
  }
  public void treeNodesInserted(TreeModelEvent e) {
    TreeModelListener target = getTarget();
    if (target != null)
      target.treeNodesInserted(e);
  }
  public void treeNodesRemoved(TreeModelEvent e) {
    TreeModelListener target = getTarget();
    if (target != null)
      target.treeNodesRemoved(e);
  }
  public void treeStructureChanged(TreeModelEvent e) {
    TreeModelListener target = getTarget();
    if (target != null)
      target.treeStructureChanged(e);
  }
}

}
