/*
 * Turns a flat list into a tree: for each object in the source list, the parent function names its
 * parent, and the object goes under that parent's node, or under ROOT when the parent has no node.
 * An object whose parent result is unavailable is left out of the tree. Siblings stay sorted by
 * their index in the source list, so binary search finds their positions. Events from the list and
 * from the parent function lead either to checkObject for one object or to refreshLocal, which
 * rebuilds silently and then fires one content-change event.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

public class ListBasedTreeModel extends AbstractObjectTreeModel implements ObjectListListener, ObjectChangesListener
{
private final ObjectListModel source;
private final ObjectFunctionModel getParentFunction;

public ObjectListModel getSource()
	{
	return source;
	}

/**
 * Root is the one instance with a null object; every other instance registers itself in
 * objectToData as it is constructed.
 */
private class Data implements Comparable<Data>
	{
	private final Object object;
	private Data parent = null;
	private ArrayList<Data> childs = null;

	public Data(Object id)
		{
		assert (id != null  ||  root == null);

		object = id;
		if (id != null)
			objectToData.put(id, this);
		}

	/**
	 * Orders nodes by their position in the source list, which keeps each childs list sorted for
	 * binarySearch; both objects must still be in the list.
	 */
	public int compareTo(Data o)
		{
		int indexOfFirst  = source.getIndex(object);
		int indexOfSecond = source.getIndex(o.object);
		assert (indexOfFirst >= 0  &&  indexOfSecond >= 0);
		return (indexOfFirst < indexOfSecond) ? -1 : ((indexOfFirst > indexOfSecond) ? 1 : 0);
		}

	public void hide()
		{
		if (parent == null  ||  parent.childs == null) return;

		int indexOf = parent.childs.indexOf(this);

		if (indexOf < 0) {
			return;
			}
		parent.childs.remove(indexOf);
		fireObjectRemoved(parent, indexOf, this);
		}

	public void show()
		{
		assert (parent != null);

		if (parent.childs == null)
			parent.childs = new ArrayList<Data>(2);

		int indexOf = Collections.binarySearch(parent.childs, this);
		if (indexOf >= 0) {
			return;
			}
		// binarySearch returned minus the insertion point minus one, so a result of -3 puts the
		// node at index 2.
		indexOf = -indexOf - 1;
		parent.childs.add(indexOf, this);
		fireObjectInserted(parent, indexOf, this);

		// An object can arrive before its parent and first land under root; showing the parent
		// pulls such waiting children under it.
		objectShown();
		}
	private void objectShown()
		{
		assert (root != null);

		ArrayList rootChilds = root.childs;
		if (rootChilds == null) return;

		// Walks backwards because hide removes entries from root.childs, which would shift the
		// indices a forward loop still has to visit.
		for (int i = rootChilds.size() - 1; i >= 0; i--) {

			Data rootChild = (Data) rootChilds.get(i);
			final Object childParent;
			try {
				childParent = getParentFunction.getResult(rootChild.object);
			} catch (ResultUnavailableException e) {
				continue;
				}

			if (equals(childParent, object)) {
				rootChild.hide();
				rootChild.parent = this;
				rootChild.show();
				}
			}
		}
	public void refresh()
		{
		final Object newParent;
		try {
			newParent = getParentFunction.getResult(object);
		} catch (ResultUnavailableException e) {
			hide();
			parent = null;
			return;
			}

		// Only a changed parent causes a hide and re-link; the show that follows does nothing when
		// the node is already in its parent's list.
		if (parent == null  ||  !equals(parent.object, newParent)) {
			hide();
			parent = objectToData.get(newParent);
			if (parent == null)
				parent = root;
			}

		show();
		}
	private boolean equals(Object o1, Object o2)
		{
		return (o1 != null  &&  o2 != null) ? o1.equals(o2) : (o1 == null  &&  o2 == null);
		}

	}

private HashMap<Object, Data> objectToData = new HashMap<Object, Data>();
private final Data root = new Data(null);

public ListBasedTreeModel(ObjectListModel source, ObjectFunctionModel getParentFunction)
	{
	this.source = source;
	this.getParentFunction = getParentFunction;
	getParentFunction.addObjectChangesListener(this);

	useAnotherTransfers(source);
	useAnotherTransfers(getParentFunction);

	// The first build raises no events, and the list listener is attached only after the tree
	// exists.
	ignoreFire = true;
	refreshLocal();
	ignoreFire = false;

	source.addObjectListListener(this);
	}

private Data getDataForObject(Object object)
	{
	assert (object != null);
	if (object == ROOT) return root;
	return objectToData.get(object);
	}
private Object getObjectForData(Data data)
	{
	if (data == null) return null;
	if (data == root) return ROOT;
	return data.object;
	}

private void refreshLocal()
	{
	root.childs = null;
	objectToData.clear();
	// When the caller has already turned events off, as the constructor does, it builds without an
	// extra event; otherwise it turns them off itself and fires one contentChanged at the end.
	if (ignoreFire) {
		int l = source.getObjectCount();
		for (int i = 0; i < l; i++)
			checkObject(source.getObject(i), true);
		}
	else {
		ignoreFire = true;
		int l = source.getObjectCount();
		for (int i = 0; i < l; i++)
			checkObject(source.getObject(i), true);
		ignoreFire = false;
		fireContentChanged();
		}
	}

private void checkObject(Object id, boolean shouldBeDisplayed)
	{
	Data data = objectToData.get(id);
	if (!shouldBeDisplayed) {
		if (data == null) return;
		data.hide();
		objectToData.remove(id);
		// Children of a removed node move up to root instead of being dropped.
		if (data.childs != null)
			for (Data child : data.childs) {
				child.parent = root;
				child.show();
				}
		return;
		}

	if (data == null)
		data = new Data(id);
	data.refresh();
	}

public void objectChanged(Object object)
	{
	// A change notice may be about an object that has left the list; a negative index makes
	// checkObject remove it from the tree.
	checkObject(object, source.getIndex(object) >= 0);
	}

public void allObjectsChanged()
	{
	refreshLocal();
	}

public void contentChanged()
	{
	refreshLocal();
	}
public void objectInserted(Object object)
	{
	checkObject(object, true);
	}
public void objectRemoved(Object object)
	{
	checkObject(object, false);
	}

public void contentChanged(ObjectListModel source)
	{
	refreshLocal();
	}
public void objectInserted(ObjectListModel source, int index, Object object)
	{
	checkObject(object, true);
	}
public void objectRemoved(ObjectListModel source, int index, Object object)
	{
	checkObject(object, false);
	}

public boolean isLeaf(Object parent)
	{
	// ROOT is never a leaf, even when it has no children.
	if (parent == ROOT) return false;
	Data parentData = getDataForObject(parent);

	return parentData.childs == null  ||  parentData.childs.size() == 0;
	}

public int getChildCount(Object parent)
	{
	Data parentData = getDataForObject(parent);

	return parentData.childs == null ? 0 : parentData.childs.size();
	}

public Object getChild(Object parent, int index)
	{
	return getObjectForData(getDataForObject(parent).childs.get(index));
	}

public int getChildIndex(Object parent, Object child)
	{
	Data childData = getDataForObject(child);
	Data parentData = getDataForObject(parent);
	if (childData == null  ||  parentData == null  ||  parentData.childs == null) return -1;

	// Depends on siblings being sorted by source index; a child that sits under another parent
	// gives -1.
	@SuppressWarnings("unchecked")
	int indexOf = Collections.binarySearch(parentData.childs, childData);

	return (indexOf < 0) ? -1 : indexOf;
	}

public Object getParent(Object child)
	{
	Data childData = getDataForObject(child);
	return (childData == null) ? null : getObjectForData(childData.parent);
	}

private void fireObjectInserted(Data parent, int index, Data object)
	{
	fireObjectInserted(getObjectForData(parent), index, getObjectForData(object));
	}

private void fireObjectRemoved(Data parent, int index, Data object)
	{
	fireObjectRemoved(getObjectForData(parent), index, getObjectForData(object));
	}

}
