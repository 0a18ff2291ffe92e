/*
 * Builds a tree from a flat set of objects: each member goes under the node its parent function
 * returns, or under the root when that result is ROOT or is not found in the model, and siblings
 * stay sorted by the sort-by function's value under the comparator. Set, sort and parent change
 * events all pass into checkObject, which creates, removes or refreshes a node; refresh re-reads
 * both functions and moves the node by hide and then show. While object transfers are WAITING,
 * nodes or the whole model are only marked invalid, and a dispatcher repairs them once a transfer
 * completes. A second dispatcher, queued on every show, moves root children under parents that
 * have arrived since.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.Comparators;
import torn.omea.gui.SmartSwingDispatcher;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.utils.DebugUtils;

public class SetBasedTreeModel extends AbstractObjectTreeModel
	implements SortableModel, ObjectSetListener, ObjectChangesListener, ObjectTransferListener {
	private final ObjectSetModel source;
	private final ObjectFunctionModel getParentFunction;
	private ObjectFunctionModel sortBy;
	private Comparator sortMethod;

	public ObjectSetModel getSource() {
		return source;
	}

	/**
	 * Iterates over a copy of the root's children because hide and show change root.childs during
	 * the loop. A child whose parent function now names an object in the model is moved under it.
	 * Children whose parent is null, ROOT or unknown, or whose result is unavailable, stay at the
	 * root. Because show queues this pass, it also handles children that were inserted before
	 * their parent.
	 */
	private final SmartSwingDispatcher rootChildsReparent = new SmartSwingDispatcher() {
		@Override
		protected void dispatchEvent() {
			assert root != null;
			if (root.childs == null)
				return;
			for (Data rootChild : new ArrayList<Data>(root.childs)) {
				try {
					Object childParent = getParentFunction.getResult(rootChild.object);
					if (childParent == null || childParent == ObjectTreeModel.ROOT)
						continue;
					Data childParentData = getDataForObject(childParent);
					if (childParentData == null) // rodic zatial nie je v modeli
						continue;
					rootChild.hide();
					rootChild.parent = childParentData;
					rootChild.show();
				}
				catch (ResultUnavailableException e) {
				}
			}
		}
	};

	private long dataSequence = 0;

	/**
	 * One tree node: it wraps a set object and holds its parent link, its sorted child list and
	 * its cached sort value. order is a creation counter used as the last tie-breaker, so two
	 * distinct nodes never compare equal, which the binary searches on childs rely on. isValid
	 * false marks a node whose refresh was deferred.
	 */
	private class Data implements Comparable<Data> {
		private final Object object;
		private final long order = ++dataSequence;
		private boolean isValid = true;
		private Object valueToCompare;
		/**
		 * Starts true, so a fresh node sorts after every node that has a value until its first
		 * refresh reads sortBy.
		 */
		private boolean unavailable = true;
		private Data parent = null;
		private ArrayList<Data> childs = null;

		public Data(Object id) {
			assert id != null || root == null;
			object = id;
		}

		/**
		 * Nodes whose sort value is unavailable sort after all nodes that have one; for example,
		 * values 3, unavailable and 1 order as 1, 3, unavailable. Ties, and pairs of unavailable
		 * nodes, fall back to compareIdentity.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public int compareTo(Data o) {
			if (unavailable) {
				return !o.unavailable
					? 1
					: compareIdentity(o);
			}
			else {
				if (o.unavailable)
					return -1;

				int result = sortMethod.compare(valueToCompare, o.valueToCompare);
				if (result != 0)
					return result;

				return compareIdentity(o);
			}
		}

		/**
		 * Orders by the object hash comparator and, on a tie, by creation order, so the result is
		 * 0 only for the same node.
		 */
		private int compareIdentity(Data o) {
			int result = Comparators.hashcode.compare(object, o.object);
			if (result != 0)
				return result;
			return order < o.order ? -1 : (order > o.order ? 1 : 0);
		}

		/**
		 * Finds the node by binary search, which works only while its stored sort value matches
		 * the one it was inserted with; for this reason refresh hides a node before overwriting
		 * valueToCompare. A node that is not found is left alone, and the removal event fires only
		 * if its parent chain reaches the root.
		 */
		public void hide() {
			if (parent == null || parent.childs == null)
				return;
			int indexOf = Collections.binarySearch(parent.childs, this);

			if (indexOf < 0)
				return;

			parent.childs.remove(indexOf);

			if (isVisible())
				fireObjectRemoved(parent, indexOf, this);
		}

		private int indexOfParentChildren() {
			if (parent == null || parent.childs == null)
				return -1;
			return Collections.binarySearch(parent.childs, this);
		}

		/**
		 * A node is visible when its parent links lead up to the root; changes in detached
		 * subtrees fire no events.
		 */
		private boolean isVisible() {
			if (this == root)
				return true;
			if (parent == null)
				return false;
			return parent.isVisible();
		}

		/**
		 * Requires parent to be set. A negative binarySearch result is -(insertion point) - 1, so
		 * -3 becomes index 2. Each insertion queues the root reparenting pass.
		 */
		public void show() {
			assert parent != null;
			if (parent.childs == null) {
				parent.childs = new ArrayList<Data>(2);
			}
			int indexOf = Collections.binarySearch(parent.childs, this);
			if (indexOf >= 0)
				return; // uz je tam
			indexOf = -indexOf - 1;
			parent.childs.add(indexOf, this);
			if (isVisible())
				fireObjectInserted(parent, indexOf, this);

			rootChildsReparent.invokeLater();
		}

		/**
		 * When the parent result is unavailable, the node is marked invalid and left where it is,
		 * for the refresher to retry.
		 */
		public void refresh() {
			isValid = true;
			Object newParent;
			try {
				newParent = getParentFunction.getResult(object);
			}
			catch (ResultUnavailableException e) {
				isValid = false;
				return;
			}
			// Moves the node only when it has no parent yet or its parent object differs; a root
			// child whose function still returns ROOT stays put. An unknown new parent falls back
			// to the root.
			if (this.parent == null
				|| (!equals(parent.object, newParent)
				&& (parent != root || newParent != ObjectTreeModel.ROOT))) {
				this.hide();
				this.parent = objectToData.get(newParent);
				if (parent == null)
					parent = root;
			}

			Object newValueToCompare = null;

			// boolSt is true when the sort value changed; an unavailable state counts as equal
			// only to another unavailable state.
			boolean boolSt;
			boolean newUnavailable;
			try {
				newValueToCompare = sortBy.getResult(object);
				newUnavailable = false;
				boolSt = !equalsWithTemporary(unavailable, valueToCompare, false, newValueToCompare);
			}
			catch (ResultUnavailableException e) {
				newUnavailable = true;
				boolSt = !equalsWithTemporary(unavailable, valueToCompare, true, newValueToCompare);
			}
			if (boolSt) {
				// If the new value still falls between the neighbours, the node stays in place and
				// show finds it and returns. Otherwise it is hidden under the old value before the
				// fields change, and show then reinserts it.
				if (!wouldHoldSameLocation(newUnavailable, newValueToCompare)) {
					this.hide();
				}
				valueToCompare = newValueToCompare;
				unavailable = newUnavailable;
			}
			this.show();
		}

		/**
		 * Swaps in the new sort state for a moment and checks that the node would sort strictly
		 * after its left neighbour and before its right one. The finally block restores the old
		 * state so binary search can still find the node.
		 */
		private boolean wouldHoldSameLocation(boolean newUnavailable,
		                                      Object newValueToCompare) {
			if (parent == null || parent.childs == null)
				return false;

			int currentLocation = Collections.binarySearch(parent.childs, this);

			if (currentLocation < 0) {
				return false;
			}

			Object wasValueToCompare = valueToCompare;
			boolean wasUnavailable = unavailable;
			try {
				valueToCompare = newValueToCompare;
				unavailable = newUnavailable;
				if (currentLocation > 0 && compareTo(parent.childs.get(currentLocation - 1)) <= 0)
					return false;
				if (currentLocation < parent.childs.size() - 1 && compareTo(parent.childs.get(currentLocation + 1)) >= 0)
					return false;
				return true;
			}
			finally {
				valueToCompare = wasValueToCompare;
				unavailable = wasUnavailable;
			}
		}

		@SuppressWarnings("unchecked")
		private boolean equalsWithTemporary(boolean u1, Object o1, boolean u2, Object o2) {
			if (u1 || u2) {
				return u1 && u2;
			}
			else
				return sortMethod.compare(o1, o2) == 0;
		}

		private boolean equals(Object o1, Object o2) {
			if (o1 == null || o2 == null) {
				return o1 == null && o2 == null;
			}
			else
				return o1.equals(o2);
		}
	}

	/**
	 * Maps each set object to its node; the root is not stored here and is reached through ROOT.
	 */
	private HashMap<Object, Data> objectToData = new HashMap<Object, Data>();
	private final Data root = new Data(null);
	/**
	 * False means a full rebuild was skipped during a transfer; until refreshLocal runs again,
	 * checkObject ignores single-object changes.
	 */
	private boolean isAllValid = true;

	public SetBasedTreeModel(ObjectSetModel set, ObjectFunctionModel getParentFunction,
	                         ObjectFunctionModel sortBy, Comparator sortMethod) {
		source = set;
		this.sortMethod = sortMethod;
		this.sortBy = sortBy;
		this.getParentFunction = getParentFunction;
		sortBy.addObjectChangesListener(this);
		getParentFunction.addObjectChangesListener(this);
		addObjectTransferListener(this);
		useAnotherTransfers(set);
		useAnotherTransfers(sortBy);
		useAnotherTransfers(getParentFunction);

		// pocas prvotneho naplnenia sa nefiruju ziadne eventy
		ignoreFire = true;
		try {
			refreshLocal();
		}
		finally {
			ignoreFire = false;
		}

		// The set listener is added only after the initial fill, so set events do not interleave
		// with it.
		set.addObjectSetListener(this);
	}

	/**
	 * Moves the change listener and the transfer use from the old sort function to the new one,
	 * then rebuilds the whole tree in the new order.
	 */
	@Override
	public void sortUsingModels(ObjectFunctionModel sortBy, Comparator sortMethod) {
		this.sortBy.removeObjectChangesListener(this);
		this.dropAnotherTransfers(this.sortBy);
		this.sortBy = sortBy;
		this.sortBy.addObjectChangesListener(this);
		this.useAnotherTransfers(sortBy);
		this.sortMethod = sortMethod;
		this.refreshLocal();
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

	/**
	 * Discards all nodes and rebuilds them from the set's current objects, suppressing per-node
	 * events and firing a single content-changed event instead. When ignoreFire is already set, as
	 * in the constructor, it fires nothing. During WAITING it only sets isAllValid to false for
	 * the refresher.
	 */
	private void refreshLocal() {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		DebugUtils.eventDispatchThreadCheck();
		if (getObjectTransferState() == ObjectTransferState.WAITING) {
			isAllValid = false;
			return;
		}
		isAllValid = true;
		root.childs = null;
		objectToData.clear();
		if (ignoreFire) {
			for (Object o : source.getObjects()) {
				checkObject(o, true);
			}
		}
		else {
			ignoreFire = true;
			try {
				for (Object o : source.getObjects())
					checkObject(o, true);
			}
			finally {
				ignoreFire = false;
			}
			fireContentChanged();
		}
	}

	/**
	 * When shouldBeDisplayed is false, it unmaps and hides the node and detaches its children;
	 * each child is then refreshed, so its own parent function places it again and it falls back
	 * to the root, or during a transfer it is marked invalid. When true, it creates the node if
	 * missing and refreshes it, or defers during a transfer.
	 */
	private void checkObject(Object id, boolean shouldBeDisplayed) {
		if (!isAllValid)
			return;
		Data data = objectToData.get(id);
		if (!shouldBeDisplayed) {
			if (data == null)
				return; // uz nie je tam
			objectToData.remove(id);
			data.hide();
			data.parent = null;
			if (data.childs == null)
				return;
			for (Data child : data.childs)
				child.parent = null;
			if (getObjectTransferState() == ObjectTransferState.WAITING) {
				for (Data child : data.childs)
					child.isValid = false;
			}
			else {
				for (Data child : data.childs)
					child.refresh();
			}
			return;
		}
		if (data == null) {
			data = new Data(id);
			objectToData.put(id, data);
		}
		if (getObjectTransferState() == ObjectTransferState.WAITING) {
			data.isValid = false;
			return;
		}
		data.refresh();
	}

	@Override
	public void objectChanged(Object object) {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		DebugUtils.eventDispatchThreadCheck();
		// An object outside the set is treated as removed, so change events for non-members cannot
		// add nodes.
		checkObject(object, source.contains(object));
	}

	@Override
	public void allObjectsChanged() {
		refreshLocal();
	}

	@Override
	public void contentChanged() {
		refreshLocal();
	}

	@Override
	public void objectInserted(Object object) {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		DebugUtils.eventDispatchThreadCheck();
		checkObject(object, true);
	}

	@Override
	public void objectRemoved(Object object) {
		DebugUtils.concurrentModificationCheck(concurrentModificationLock);
		DebugUtils.eventDispatchThreadCheck();
		checkObject(object, false);
	}

	@Override
	public boolean isLeaf(Object parent) {
		if (parent == ROOT)
			return false;
		Data parentData = getDataForObject(parent);
		if (parentData == null)
			return false;
		return parentData.childs == null || parentData.childs.isEmpty();
	}

	@Override
	public int getChildCount(Object parent) {
		Data parentData = getDataForObject(parent);
		return parentData.childs == null ? 0 : parentData.childs.size();
	}

	@Override
	public Object getChild(Object parent, int index) {
		return getObjectForData(getDataForObject(parent).childs.get(index));
	}

	@Override
	public int getChildIndex(Object parent, Object child) {
		Data childData = getDataForObject(child);
		Data parentData = getDataForObject(parent);
		if (childData == null || parentData == null || parentData.childs == null)
			return -1;
		// The search succeeds because each node's position in the list matches its cached sort
		// value.
		int indexOf = Collections.binarySearch(parentData.childs, childData);
		return indexOf < 0 ? -1 : indexOf;
	}

	@Override
	public Object getParent(Object child) {
		Data childData = getDataForObject(child);
		return childData == null ? null : getObjectForData(childData.parent);
	}

	private void fireObjectInserted(Data parent, int index, Data object) {
		fireObjectInserted(getObjectForData(parent), index, getObjectForData(object));
	}

	@SuppressWarnings("SameParameterValue")
	private void fireObjectRemoved(Data parent, int index, Data object) {
		fireObjectRemoved(getObjectForData(parent), index, getObjectForData(object));
	}

	@Override
	public void objectTransferStarted() {
	}

	/**
	 * After a transfer completes, this either rebuilds everything when a full rebuild was
	 * deferred, or refreshes only the nodes marked invalid.
	 */
	private final SmartSwingDispatcher refresher = new SmartSwingDispatcher() {
		@Override
		public void dispatchEvent() {
			if (!isAllValid)
				refreshLocal();
			else {
				for (Data object : objectToData.values()) {
					if (!object.isValid)
						object.refresh();
				}
			}
		}
	};
	@Override
	public void objectTransferCompleted() {
		refresher.invokeLater();
	}

	@Override
	public void objectTransferFailed() {
	}

	@Override
	public void objectTransferError(OmeaException ex) {
	}
}
