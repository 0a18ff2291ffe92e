/*
 * Adapts a JList or a JTree into a Searchable whose iterators visit every item once in circular
 * order, starting at the current selection when asked and there is one, else at index 0 or the
 * root. The list iterator steps indices modulo the size. The tree iterator walks nodes depth-first
 * in preorder, wraps to the root and stops on reaching its start path again. select() picks and
 * scrolls to the item that next() last returned.
 */
package torn.util.search;

import java.awt.Rectangle;
import java.util.NoSuchElementException;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SearchUtils {

    /**
     * Each index is returned once; with size 5, selection 3 and backward, the order is 3, 2, 1, 0,
     * 4.
     */
    public static Searchable searchable(final JList list, final boolean startAtSelection) {
	return new Searchable() {
		public SearchableIterator iterator(final boolean forward) {
		    return (new SearchableIterator() {
			    int size = list.getModel().getSize();
			    int next = firstIndex();
			    int iterated = 0;

			    int firstIndex() {
				if(startAtSelection) {
				    int selected = list.getSelectedIndex();
				    return selected==-1 ? 0 : selected;
				} else {
				    return 0;
				}
			    }

			    int nextIndex(int i) {
				if(size==0) return -1;
				if(forward) return (i+1)%size;
				else return (i-1+size)%size;
			    }

			    // Undoes one nextIndex step, recovering the index next() just returned, since next
			    // has already moved past it; forward with size 5, returned 4 gives next 0, and
			    // previousIndex(0) is 4.
			    int previousIndex(int i) {
				if(size==0) return -1;
				if(forward) return (i-1+size)%size;
				else return (i+1)%size;
			    }

			    public boolean hasNext() {
				return iterated < size;
			    }

			    public Object next() {
				if(!hasNext()) throw new NoSuchElementException();
				Object item = list.getModel().getElementAt(next);
				next = nextIndex(next);
				iterated++;
				return item;
			    }

			    public void select() {
				if(iterated==0) throw new RuntimeException("Cannot select without calling next");
				int index = previousIndex(next);
				list.setSelectedIndex(index);
				list.ensureIndexIsVisible(index);
			    }
			});
		}
	    };
    }

    public static Searchable searchable(final JTree tree, final boolean startAtSelection) {
	return new Searchable() {
		public SearchableIterator iterator(final boolean forward) {
		    return (new SearchableIterator() {
			    final TreeModel model = tree.getModel();
			    int iterated = 0;

			    TreePath current = null;
			    TreePath next = firstPath();
			    final TreePath start = next;

			    TreePath firstPath() {
				if(startAtSelection) {
				    TreePath selection = tree.getSelectionPath();
				    return selection==null ? new TreePath(model.getRoot()) : selection;
				} else {
				    return new TreePath(model.getRoot());
				}
			    }

			    // Yields the preorder successor: the child at childIndex if present, else climbs
			    // to the parent and tries the sibling after node; null once the root has no
			    // children left.
			    TreePath nextPath(TreePath path, int childIndex) {
				Object node = path.getLastPathComponent();
				if(!model.isLeaf(node) && childIndex<model.getChildCount(node)) {
				    return path.pathByAddingChild(model.getChild(node, childIndex));
				} else {
				    if(path.getPathCount()==1) {
					return null;
				    } else {
					TreePath parent = path.getParentPath();
					return nextPath(parent, model.getIndexOfChild(parent.getLastPathComponent(), node)+1);
				    }
				}
			    }

			    TreePath nextPath(TreePath path) {
				return nextPath(path, 0);
			    }

			    public boolean hasNext() {
				return next != null;
			    }

			    public Object next() {
				if(!hasNext()) throw new NoSuchElementException();
				current = next;
				next = nextPath(current);
				// Past the last node the walk wraps to the root, and stops on reaching the start
				// path, so no node repeats.
				if(next==null) next = new TreePath(model.getRoot());
				if(next.equals(start)) next = null;
				return current.getLastPathComponent();
			    }

			    public void select() {
				if(current==null) throw new RuntimeException("Cannot select without calling next");
				tree.setSelectionPath(current);
				Rectangle bounds = tree.getPathBounds(current);
				if(bounds!=null) tree.scrollRectToVisible(bounds);
			    }
			});
		}
	    };
    }
}
