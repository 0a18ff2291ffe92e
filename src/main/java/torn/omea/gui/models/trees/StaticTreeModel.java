/*
 * Keeps an in-memory tree of objects in which siblings stay ordered by the supplied comparator,
 * and answers tree-model queries while firing insert, remove and content-changed events. Each
 * object is wrapped in a Data node that is found through a hash map. A root node with no object
 * stands for ROOT. Children are placed by binary search when inserted. A changed object is removed
 * and reinserted so its position follows its new sort key, and a change to all objects re-sorts
 * every level.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torn.omea.gui.models.ObjectChangesListener;

public class StaticTreeModel extends AbstractObjectTreeModel implements ObjectChangesListener<Object> {
	private Comparator<Object> sorter;
	/**
	 * Incremented once per created node, so each Data gets a distinct order value.
	 */
	private long dataSequence = 0;

	private class Data implements Comparable<Data> {
		private final Object object;
		private Data parent = null;
		private ArrayList<Data> childs = null;
		/**
		 * Breaks ties: when the comparator reports two objects equal, the node created earlier
		 * sorts first, so two distinct nodes never compare as equal.
		 */
		private final long order = ++dataSequence;

		public Data(Object id) {
			// Only the root, built while root is still unset, may carry a null object.
			assert id != null || root == null;
			object = id;
			if (id != null)
				objectToData.put(id, this);
		}

		public int compareTo(Data o) {
			int result = sorter.compare(object, o.object);
			if (result != 0)
				return result;
			return order < o.order ? -1 : (order > o.order ? 1 : 0);
		}

		public void insert() {
			if (parent.childs == null) {
				parent.childs = new ArrayList<Data>(2);
			}
			// compareTo never returns zero for distinct nodes and this node is not in the list
			// yet, so the search always misses. For example, siblings a and c with new node b give
			// -2, which becomes insertion point 1.
			int index = Collections.binarySearch(parent.childs, this);
			index = -index - 1;
			parent.childs.add(index, this);
			fireObjectInserted(parent, index, this);
		}

		public void remove() {
			// If the object's sort key changed after it was placed, the search can miss, so a
			// linear scan finds it instead.
			int index = Collections.binarySearch(parent.childs, this);
			if (index < 0)
				index = parent.childs.indexOf(this);
			parent.childs.remove(index);
			fireObjectRemoved(parent, index, this);
		}

		@SuppressWarnings("unchecked")
		public void move() {
			remove();
			insert();
		}

		public void sortDescendants() {
			if (childs != null) {
				Collections.sort(childs);
				for (Data data : childs)
					data.sortDescendants();
			}
		}

		/**
		 * Passing false keeps this node's own mapping while unmapping every descendant.
		 */
		public void clearDescendants(boolean include) {
			if (include)
				objectToData.remove(object);
			if (childs != null)
				for (Data data : childs)
					data.clearDescendants(true);
		}
	}

	private HashMap<Object, Data> objectToData = new HashMap<Object, Data>();

	private final Data root = new Data(null);

	public StaticTreeModel(Comparator<?> sorter) {
		this.sorter = (Comparator<Object>) sorter;
	}

	private Data getDataForObject(Object object) {
		assert object != null;
		if (object == ROOT)
			return root;
		return objectToData.get(object);
	}

	private Object getObjectForData(Data data) {
		if (data == null)
			return null;
		if (data == root)
			return ROOT;
		else
			return data.object;
	}

	private void sortAll() {
		root.sortDescendants();
		fireContentChanged();
	}

	@SuppressWarnings("unchecked")
	public void refreshObject(Object id) {
		Data data = getDataForObject(id);
		if (data != null)
			data.move();
	}

	@SuppressWarnings("SameParameterValue")
	public void addChild(Object parent, Object child) {
		Data parentData = getDataForObject(parent);
		assert parentData != null;
		Data childData = getDataForObject(child);
		assert childData == null;
		childData = new Data(child);
		objectToData.put(child, childData);
		childData.parent = parentData;
		childData.insert();
	}

	@SuppressWarnings("unchecked")
	public void remove(Object object) {
		assert object != ROOT;
		Data objectData = getDataForObject(object);
		if (objectData == null)
			return;
		// Unmaps the whole subtree, but only this node's removal from its parent fires an event.
		objectData.clearDescendants(true);
		objectData.remove();
	}

	public void removeChildren(Object object) {
		Data objectData = getDataForObject(object);
		assert objectData != null;
		// Each call removes the current first child, so every removal event reports index 0 until
		// the list is empty.
		while (objectData.childs != null && !objectData.childs.isEmpty()) {
			remove(getObjectForData(objectData.childs.get(0)));
		}
	}

	@SuppressWarnings("unchecked")
	public void objectChanged(Object object) {
		refreshObject(object);
	}

	@SuppressWarnings("unchecked")
	public void allObjectsChanged() {
		sortAll();
	}

	public boolean isLeaf(Object parent) {
		// The root is never reported as a leaf, even when it has no children.
		if (parent == ROOT)
			return false;
		Data parentData = getDataForObject(parent);
		return parentData.childs == null || parentData.childs.size() == 0;
	}

	public int getChildCount(Object parent) {
		Data parentData = getDataForObject(parent);
		return parentData.childs == null ? 0 : parentData.childs.size();
	}

	public Object getChild(Object parent, int index) {
		return getObjectForData(getDataForObject(parent).childs.get(index));
	}

	public int getChildIndex(Object parent, Object child) {
		Data childData = getDataForObject(child);
		Data parentData = getDataForObject(parent);
		if (childData == null || parentData == null || parentData.childs == null)
			return -1;
		int indexOf = Collections.binarySearch(parentData.childs, childData);
		// Falls back to a linear scan when the child's key changed after sorting; this gives -1
		// when the child is not under this parent.
		return indexOf < 0 ? parentData.childs.indexOf(childData) : indexOf;
	}

	public Object getParent(Object child) {
		Data childData = getDataForObject(child);
		return childData == null ? null : getObjectForData(childData.parent);
	}

	/**
	 * Converts nodes back to model objects, turning the root into ROOT, before firing the
	 * inherited event.
	 */
	private void fireObjectInserted(Data parent, int index, Data object) {
		fireObjectInserted(getObjectForData(parent), index, getObjectForData(object));
	}

	@SuppressWarnings("SameParameterValue")
	private void fireObjectRemoved(Data parent, int index, Data object) {
		fireObjectRemoved(getObjectForData(parent), index, getObjectForData(object));
	}
}
