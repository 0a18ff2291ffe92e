/*
 * Adapts an object list model to Swing's list model. Size and element lookups go straight to the
 * wrapped list. Its insert, remove and content events, plus optional per-object change
 * notifications, become Swing interval events, so attached list views update.
 */
package torn.omea.gui.swing;

import javax.swing.AbstractListModel;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

class SwingListModel extends AbstractListModel implements ObjectListListener, ObjectChangesListener
{
	private final ObjectListModel list;

	public SwingListModel(ObjectListModel list, ObjectChangesModel changes)
	{
		this.list = list;
		list.addObjectListListener(this);
		
		if (changes != null)
			changes.addObjectChangesListener(this);
	}
	
	public int getSize()
	{
		return list.getObjectCount();
	}

	public Object getElementAt(int index)
	{
		return list.getObject(index);
	}

	public void contentChanged(ObjectListModel source)
	{
		// Integer.MAX_VALUE as the end index marks the whole range as changed without reading the
		// current size.
		this.fireContentsChanged(this, 0, Integer.MAX_VALUE);
	}

	public void objectInserted(ObjectListModel source, int index, Object object)
	{
		this.fireIntervalAdded(this, index, index);
	}

	public void objectRemoved(ObjectListModel source, int index, Object object)
	{
		this.fireIntervalRemoved(this, index, index);
	}

	public void objectChanged(Object object)
	{
		int index = list.getIndex(object);
		// An object not found in the list (index below zero) produces no event.
		if (index >= 0)
			this.fireContentsChanged(this, index, index);
	}

	public void allObjectsChanged()
	{
		this.fireContentsChanged(this, 0, Integer.MAX_VALUE);
	}

}
