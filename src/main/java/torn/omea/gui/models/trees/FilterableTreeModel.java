/*
 * Presents a filtered view of another tree, hiding every child the subclass rejects through
 * mayBeIncluded while taking parents from the source. Child counts, lookups and event indices are
 * recomputed by scanning the source's children on each call.
 */
package torn.omea.gui.models.trees;

public abstract class FilterableTreeModel extends AbstractObjectTreeModel implements ObjectTreeListener
{
private final ObjectTreeModel source;

public FilterableTreeModel(ObjectTreeModel source)
	{
	this.source = source;
	
	source.addObjectTreeListener(this);

	useAnotherTransfers(source);
	}

public boolean isLeaf(final Object parent)
	{
	if (parent == ROOT) return false;
	// A source node that has children is still a leaf here when none of them pass the filter.
	if (source.isLeaf(parent)) return true;

	int n = source.getChildCount(parent);
	for (int i = 0; i < n; i++) {
		if (mayBeIncluded(source.getChild(parent, i))) return false;
		}
	return true;
	}

public int getChildCount(Object parent)
	{
	int childs = 0;
	int n = source.getChildCount(parent);
	for (int i = 0; i < n; i++) {
		if (mayBeIncluded(source.getChild(parent, i))) childs++;
		}
	return childs;
	}

public Object getChild(Object parent, int index)
	{
	int childIndex = 0;
	int n = source.getChildCount(parent);
	for (int i = 0; i < n; i++) {
		Object child = source.getChild(parent, i);
		if (mayBeIncluded(child)) {
			if (childIndex == index) return child;
			childIndex++;
			}
		}
	// Reached when the index is past the last accepted child.
	return null;
	}

/**
 * The filtered index is the count of accepted siblings before the child. With source children a,
 * X, b where X is rejected, b has source index 2 and filtered index 1. A child missing from the
 * source gives -1, because the loop does not run.
 */
public int getChildIndex(Object parent, Object child)
	{
	if (!mayBeIncluded(child)) return -1;

	int newIndex = 0;
	int sourceIndex = source.getChildIndex(parent, child);

	for (int i = 0; i < sourceIndex; i++) {
		if (mayBeIncluded(source.getChild(parent, i))) newIndex++;
		}
	return (sourceIndex < 0) ? -1 : newIndex;
	}

public Object getParent(Object child)
	{
	return source.getParent(child);
	}

public void contentChanged()
	{
	fireContentChanged();
	}
protected abstract boolean mayBeIncluded(Object object);
public void objectInserted(Object parent, int index, Object object)
	{
	if (mayBeIncluded(object)) {
		int newIndex = 0;
		for (int i = 0; i < index; i++) {
			if (mayBeIncluded(source.getChild(parent, i))) newIndex++;
			}
		fireObjectInserted(parent, newIndex, object);
		}
	}

public void objectRemoved(Object parent, int index, Object object)
	{
	if (mayBeIncluded(object)) {
		int newIndex = 0;
		for (int i = 0; i < index; i++) {
			if (mayBeIncluded(source.getChild(parent, i))) newIndex++;
			}
		fireObjectRemoved(parent, newIndex, object);
		}
	}

}
