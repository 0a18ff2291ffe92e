/*
 * Exposes a set supplied by the caller as an object set model, changing that set directly so that
 * each change made through this class fires the matching event.
 */
package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

public class WrappedSetModel<O> extends AbstractObjectSetModel<O>
{
private final Set<O> logicalSet;

public WrappedSetModel(ObjectSpace space, Set<O> logicalSet)
	{
	super(space);
	this.logicalSet = logicalSet;
	}

public void startLazyLoading() {}

public void setContent(Collection<O> elements)
	{
	logicalSet.clear();
	logicalSet.addAll(elements);

	fireContentChanged();
	}

public void setEmptyContent()
	{
	logicalSet.clear();
	fireContentChanged();
	}

public void resetAll() {}

/**
 * Fires only when the object was not already present, so adding a duplicate is silent.
 */
public void addObject(O object)
	{
	if (logicalSet.add(object))
		fireObjectInserted(object);
	}

public void removeObject(O object)
	{
	if (logicalSet.remove(object))
		fireObjectRemoved(object);
	}

protected Set<O> createObjects()
	{
	return logicalSet;
	}

}
