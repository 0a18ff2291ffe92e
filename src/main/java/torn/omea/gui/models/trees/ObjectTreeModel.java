/*
 * Gives tree-shaped read access to arbitrary objects, rooted at the shared ROOT object, with
 * listeners for tree changes.
 */
package torn.omea.gui.models.trees;

import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectTreeModel extends ObjectTransferModel
{
/**
 * A single String instance shared by all implementations; ListBasedTreeModel recognises it by
 * identity, not by equality.
 */
Object ROOT = createRoot();
static Object createRoot() {
	return "ROOT";
	}


boolean isLeaf(Object parent);
int getChildCount(Object parent);
Object getChild(Object parent, int index);
int getChildIndex(Object parent, Object child);
Object getParent(Object child);

void addObjectTreeListener(ObjectTreeListener listener);
void removeObjectTreeListener(ObjectTreeListener listener);

}
