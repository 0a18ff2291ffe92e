/*
 * Keeps a set of the direct children of chosen parent nodes in a tree, limited to those the
 * subclass accepts through mayBeIncluded. setParents decides which parents count and rebuilds the
 * set. After that, the tree's events keep the set current: inserts and removes under those parents
 * are applied one at a time, and any wider tree change triggers a full rebuild.
 */
package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;

public abstract class TreeLeafSetModel<O> extends AbstractObjectSetModel<O> implements ObjectTreeListener
{
private final ObjectTreeModel tree;
/**
 * Null until setParents is called; while it is null the set stays empty and insert or remove
 * events from the tree are ignored.
 */
private Collection<Object> parents;

private final Set<O> content = new HashSet<O>();

public TreeLeafSetModel(ObjectSpace space, ObjectTreeModel tree)
	{
	super(space);
	this.tree = tree;

	tree.addObjectTreeListener(this);
	}

public void setParents(Collection<Object> parents)
	{
	this.parents = parents;
	resetAll();
	}

protected Set<O> createObjects()
	{
	return content;
	}

/**
 * Rebuilds without sending an event for each child, then fires a single content change.
 */
public void resetAll()
	{
	content.clear();
	if (parents != null) {
		for (Object parent : parents)
			addSubdirectories(parent, false);
		}
	fireContentChanged();
	}

public void startLazyLoading() {}

protected abstract boolean mayBeIncluded(O object);
@SuppressWarnings("unchecked")
private void addSubdirectories(Object directory, boolean fireEvents)
	{
	int n = tree.getChildCount(directory);
	for (int i = 0; i < n; i++) {
		O child = (O) tree.getChild(directory, i);
		if (mayBeIncluded(child)) {
			content.add(child);
			if (fireEvents)
				fireObjectInserted(child);
			}
		}
	}

public void contentChanged()
	{
	resetAll();
	}

public void objectInserted(Object parent, int index, Object object)
	{
	if (parents != null  &&  parents.contains(parent)) {
		if (mayBeIncluded((O) object)  &&  content.add((O) object))
			fireObjectInserted((O) object);
		}
	}

public void objectRemoved(Object parent, int index, Object object)
	{
	if (parents != null  &&  parents.contains(parent)) {
		if (content.remove(object))
			fireObjectRemoved((O) object);
		}
	}

}
