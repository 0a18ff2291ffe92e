/*
 * Factory methods wrap the object-level list, table and tree models and presentations in the
 * matching Swing model and renderer classes, so callers get standard Swing interfaces. getTreePath
 * rebuilds a Swing tree path by walking parent links from an object up to the tree's ROOT marker.
 */
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectColumnModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class SwingModels
{
	public static <O> ListModel createList(ObjectListModel<O> list, ObjectChangesModel<O> changes)
	{
		return new SwingListModel(list, changes);
	}

	public static TableModel createTable(ObjectListModel list, ObjectColumnModel content)
	{
		return new SwingTableModel(list, content);
	}

	public static TableModel createSortableTable(SetBasedListModel list, ObjectColumnModel content)
	{
		return new SwingSortableTableModel(list, list, content);
	}

	public static TreeModel createTree(ObjectTreeModel tree, ObjectChangesModel<?> ... changes)
	{
		return new SwingTreeModel(tree, (ObjectChangesModel[])changes);
	}

	public static ListCellRenderer createListRenderer(ObjectPresentation<?> presentation)
	{
		return new GenericListRenderer3((ObjectPresentation<Object>)presentation);
	}

	public static TableCellRenderer createTableRenderer(ObjectPresentation<?> presentation)
	{
		return new GenericTableRenderer2((ObjectPresentation<Object>)presentation);
	}

	public static TreeCellRenderer createTreeRenderer(ObjectPresentation<?> presentation)
	{
		return new GenericTreeRenderer3((ObjectPresentation<Object>)presentation);
	}
	
	/**
	 * Shared by every getTreePath call and cleared at the start of each, so calls must not
	 * overlap.
	 */
	private static final ArrayList pathTempStore = new ArrayList();
	
	public static TreePath getTreePath(ObjectTreeModel tree, Object object)
	{
		pathTempStore.clear();
		// The walk stops at the ROOT marker. A null parent on the way means the object is not
		// attached to the tree, and null is returned.
		while (object != ObjectTreeModel.ROOT)
		{
			if (object == null)
				return null;
			
			pathTempStore.add(object);
			object = tree.getParent(object);
		}
		
		pathTempStore.add(ObjectTreeModel.ROOT);
		// Nodes were collected child-first: C under B under ROOT is gathered as [C, B, ROOT] and
		// reversed to [ROOT, B, C].
		Collections.reverse(pathTempStore);
		
		return new TreePath(pathTempStore.toArray());
	}
}
