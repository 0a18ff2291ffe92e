/*
 * Mirrors the union of two set models over the same object space, listening to both and passing
 * their changes on. An insert is forwarded only when the object is new to the union, and a remove
 * only when neither source still holds the object.
 */
package torn.omea.gui.models.sets;

import java.util.HashSet;
import java.util.Set;

public class UnionSetModel<E> extends AbstractObjectSetModel<E> implements ObjectSetListener<E>
{
private final ObjectSetModel<? extends E> first;
private final ObjectSetModel<? extends E> second;

private final HashSet<E> union = new HashSet<E>();

public UnionSetModel(ObjectSetModel<? extends E> first, ObjectSetModel<? extends E> second)
	{
	super(first.getSpace());
	assert first.getSpace().equals(second.getSpace());
	this.first = first;
	this.second = second;

	first.addObjectSetListener(this);
	second.addObjectSetListener(this);

	useAnotherTransfers(first);
	useAnotherTransfers(second);

	union.addAll(first.getObjects());
	union.addAll(second.getObjects());
	}

protected Set<E> createObjects()
	{
	return union;
	}

/**
 * Only resets the two sources; the union itself is rebuilt from their current contents in
 * contentChanged.
 */
public void resetAll()
	{
	first.resetAll();
	second.resetAll();
	}

public void startLazyLoading()
	{
	first.startLazyLoading();
	second.startLazyLoading();
	}

public void contentChanged()
	{
	union.clear();
	union.addAll(first.getObjects());
	union.addAll(second.getObjects());
	fireContentChanged();
	}

public void objectInserted(E object)
	{
	if (union.add(object))
		fireObjectInserted(object);
	}

public void objectRemoved(E object)
	{
	// An object still present in either source stays in the union, so no removal event is fired.
	if (first.contains(object) || second.contains(object))
		assert union.contains(object);
	else {
		boolean removed = union.remove(object);
		assert removed;
		fireObjectRemoved(object);
		}
	}

}
