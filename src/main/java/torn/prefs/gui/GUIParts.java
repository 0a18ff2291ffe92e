package torn.prefs.gui;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;

public class GUIParts
{
	/**
	 * Creates a tree model that describes the legal contents of <CODE>root</CODE>.
	 * Only <CODE>TreeModelEvent</CODE>s and <CODE>TreeModelListener</CODE>s
	 * don't work.
	 */
	
	public static TreeModel createTreeModel(final NodeDescription root) {
		
		return new TreeModel() {
				
			final HashMap childList_cache = new HashMap();
					
			public Object getRoot() { 
				return root; 
			}
				  
			public Object getChild(Object parent, int index) {
				return getChildList(parent)[index];
			}
				  
			public int getChildCount(Object parent) {
				return getChildList(parent).length;
			}
		   
			public int getIndexOfChild(Object parent, Object child) {
				return CollectionUtils.indexOf(getChildList(parent), child);
			}
		   
			public boolean isLeaf(Object node) {
				return getChildList(node).length == 0;
			}
			
			Object[] getChildList(Object node) { 
				Object childList = childList_cache.get(node);
				if (childList == null) {					
					ArrayList array = new ArrayList();
					NodeDescription metaData = (NodeDescription)node;
						
					for (int i = 0, n = metaData.getNodeCount(); i < n; i++) {
						NodeDescription child = metaData.getNode(i);
						// hidden is not visible
						if (!"yes".equalsIgnoreCase(child.getProperty("hidden"))) {
							array.add(child);
						}
					}
					childList = array.toArray();
					childList_cache.put(node, childList);
				}				
				return (Object[])childList;		
			}
				 
			public void addTreeModelListener(TreeModelListener l) {}
			public void removeTreeModelListener(TreeModelListener l) {}
			public void valueForPathChanged(TreePath path, Object newValue) {}			
		};
	}

 
	/**
	 * Converts a tree path into the path in the structure of the
	 * underlying preference system. Works only for well-defined
	 * trees, like the ones returned by {@link #createTreeModel}.
	 */
	
	public static String treePathToPreferencesPath(TreePath path) {    
		if (path.getPathCount() == 1) return "/";
		
		StringBuffer buf = new StringBuffer();
			
		for (int i = 1, n = path.getPathCount(); i < n; i++) { 
			buf.append('/').append(((NodeDescription)path.getPathComponent(i)).getName());
		}
		return buf.toString();
	}
   
	/**
	 * A symmetrical method to {@link #treePathToPreferencesPath(TreePath)}.
	 * Returns a tree path from the given tree model corresponding to the
	 * given node. Does what the name says.
	 */
	 
	private static ArrayList preferencesPathToTreePath(Object root, Preferences prefs, ArrayList list) {
		if (prefs == null) throw new IllegalArgumentException("The preferences are not in the tree model");
		
		if (prefs.getMetaData() != root) preferencesPathToTreePath(root, prefs.parent(), list);
		list.add(prefs.getMetaData());
		return list;
	}
	
	public static TreePath preferencesPathToTreePath(TreeModel model, Preferences prefs) {
		ArrayList list = preferencesPathToTreePath(model.getRoot(), prefs, new ArrayList());
		return new TreePath(list.toArray());
	}

}
