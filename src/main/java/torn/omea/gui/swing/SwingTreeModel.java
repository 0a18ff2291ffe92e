/*
 * Adapts an object tree model to Swing's tree model, using the ROOT marker as the root and
 * delegating child queries to the wrapped tree. Tree insertions and removals, plus object changes
 * from any number of change models, are turned into Swing node events. The parent paths for these
 * events are rebuilt with SwingModels.getTreePath.
 */
package torn.omea.gui.swing;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.utils.DebugUtils;
import torn.omea.utils.OmeaLogger;

public class SwingTreeModel extends AbstractSwingTreeModel implements ObjectTreeListener, ObjectChangesListener<Object>
{
	private final ObjectTreeModel tree;
	
	public Object getRoot()
	{
		return ObjectTreeModel.ROOT;
	}

	public SwingTreeModel(ObjectTreeModel tree, ObjectChangesModel<Object>... changes)
	{
		this.tree = tree;
		
		tree.addObjectTreeListener(this);
		
		for (ObjectChangesModel<Object> changesModel : changes)
			changesModel.addObjectChangesListener(this);
	}

	public int getChildCount(Object parent)
	{
		return tree.getChildCount(parent);
	}

	public boolean isLeaf(Object node)
	{
		return tree.isLeaf(node);
	}

	
	public Object getChild(Object parent, int index)
	{
		Object child = tree.getChild(parent, index);
		// A null child is still returned. It is only logged, and only when debugging is enabled.
		if (child == null)
		{
			if (DebugUtils.isDebugEnabled())
				OmeaLogger.getLogger("torn.omea").warning("Null returned for " + tree.getClass() + ".getChild(" +parent + ", " + index + ")");
		}
		return child;
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		return tree.getChildIndex(parent, child);
	}
	
	public void contentChanged()
	{
		fireStructureChanged();
	}

	public void objectInserted(Object parent, int index, Object object)
	{
		fireNodesInserted(SwingModels.getTreePath(tree, parent), new int[]{index}, new Object[]{object});
	}

	public void objectRemoved(Object parent, int index, Object object)
	{
		fireNodesRemoved(SwingModels.getTreePath(tree, parent), new int[]{index}, new Object[]{object});
	}

	public void objectChanged(Object object)
	{
		Object parent = tree.getParent(object);
		// An object with no parent is not in the tree, and one missing from its parent's children
		// (-1) has no slot to report, so neither case fires an event.
		if (parent == null)
			return;
		
		int child = tree.getChildIndex(parent, object);
		if (child == -1)
			return;
		
		fireNodesChanged(SwingModels.getTreePath(tree, parent), new int[]{child}, new Object[]{object});
	}

	public void allObjectsChanged()
	{
		fireStructureChanged();
	}
	
}
