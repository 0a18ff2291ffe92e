/*
 * Shows a list model as a one-level tree whose root holds every list item in list order, with each
 * item as a leaf. List events are forwarded as tree events under the root at the same index.
 */
package torn.omea.gui.models.trees;

import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

public class FlatTreeModel extends AbstractObjectTreeModel implements ObjectListListener<Object>
{
private final ObjectListModel list;

public FlatTreeModel(ObjectListModel<?> list)
	{
	this.list = list;

	list.addObjectListListener(this);
	useAnotherTransfers(list);
	}

public int getChildCount(Object parent)
	{
	if (parent == ROOT)
		return list.getObjectCount();
	else
		return 0;
	}

public boolean isLeaf(Object parent)
	{
	return parent != ROOT;
	}

public Object getParent(Object child)
	{
	// Only items currently in the list have the root as their parent; anything else gets null.
	return (list.getIndex(child) != -1) ? ROOT : null;
	}

public Object getChild(Object parent, int index)
	{
	return ROOT.equals(parent) ? list.getObject(index) : null;
	}

public int getChildIndex(Object parent, Object object)
	{
	return ROOT.equals(parent) ? list.getIndex(object) : -1;
	}

public void contentChanged(ObjectListModel source)
	{
	fireContentChanged();
	}

/**
 * List and tree indices match one to one, so no remapping is needed.
 */
public void objectInserted(ObjectListModel source, int index, Object object)
	{
	fireObjectInserted(ROOT, index, object);
	}

public void objectRemoved(ObjectListModel source, int index, Object object)
	{
	fireObjectRemoved(ROOT, index, object);
	}

}
