/*
 * Shows the tree of a replaceable ObjectTreeModel: queries go to it and its events are fired again
 * as this model's own. With no model set, it acts as an empty tree.
 */
package torn.omea.gui.models.trees;

/**
 * Jednoduchy wrapper okolo ObjectTreeModel, ktory umozni dynamicky zmenit
 * model pod nim skolesom korektnych eventov.
 */
public class SwitchableTreeModel extends AbstractObjectTreeModel implements ObjectTreeListener {
	private ObjectTreeModel wrapped;

	public void setWrapped(ObjectTreeModel wrapped) {
		// Detach the old model first, so its later events no longer reach this tree's listeners.
		if (this.wrapped != null) {
			this.wrapped.removeObjectTreeListener(this);
			this.dropAnotherTransfers(this.wrapped);
		}
		this.wrapped = wrapped;
		if (this.wrapped != null) {
			this.wrapped.addObjectTreeListener(this);
			this.useAnotherTransfers(this.wrapped);
		}
		// Fired even when the model is unchanged or null, so views re-read the whole tree.
		this.fireContentChanged();
	}

	public ObjectTreeModel getWrapped() {
		return wrapped;
	}

	public int getChildCount(Object parent) {
		return wrapped != null ? wrapped.getChildCount(parent) : 0;
	}

	public boolean isLeaf(Object parent) {
		// With nothing wrapped, every node is a leaf, which matches the child count of 0.
		return wrapped == null || wrapped.isLeaf(parent);
	}

	public Object getParent(Object child) {
		return wrapped != null ? wrapped.getParent(child) : null;
	}

	public Object getChild(Object parent, int index) {
		return wrapped != null ? wrapped.getChild(parent, index) : null;
	}

	public int getChildIndex(Object parent, Object object) {
		return wrapped != null ? wrapped.getChildIndex(parent, object) : -1;
	}

	public void contentChanged() {
		fireContentChanged();
	}

	public void objectInserted(Object parent, int index, Object object) {
		fireObjectInserted(parent, index, object);
	}

	public void objectRemoved(Object parent, int index, Object object) {
		fireObjectRemoved(parent, index, object);
	}
}
