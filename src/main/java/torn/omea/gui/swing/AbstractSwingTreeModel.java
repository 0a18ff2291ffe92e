package torn.omea.gui.swing;

import javax.swing.tree.TreePath;

import torn.gui.AbstractTreeModel;

/**
 * Base of the Swing tree adapters: the events are sent by tree paths,
 * a structure change without a path concerns the whole tree.
 */
public abstract class AbstractSwingTreeModel extends AbstractTreeModel
{
	protected void fireStructureChanged()
	{
		fireStructureChanged(new Object[]{getRoot()});
	}

	protected void fireNodesInserted(TreePath parent, int[] childIndices, Object[] children)
	{
		fireNodesInserted(parent.getPath(), childIndices, children);
	}

	protected void fireNodesRemoved(TreePath parent, int[] childIndices, Object[] children)
	{
		fireNodesRemoved(parent.getPath(), childIndices, children);
	}

	protected void fireNodesChanged(TreePath parent, int[] childIndices, Object[] children)
	{
		fireNodesChanged(parent.getPath(), childIndices, children);
	}
}
