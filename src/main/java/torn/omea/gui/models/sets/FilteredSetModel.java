/*
 * Exposes the elements of a wrapped set that pass the subclass predicate isAccepted, forwarding
 * only accepted events. The filtered copy is built lazily on the first createObjects call; until
 * then, events are forwarded without storing anything.
 */
package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

public abstract class FilteredSetModel<O> extends AbstractObjectSetModel<O> implements ObjectSetListener<O> {
	private final ObjectSetModel<O> wrappedSet;
	private Set<O> filteredSet;

	public FilteredSetModel(ObjectSpace space, ObjectSetModel<O> wrappedSet) {
		super(space);
		this.wrappedSet = wrappedSet;

		wrappedSet.addObjectSetListener(this);
		useAnotherTransfers(wrappedSet);
	}

	public void startLazyLoading() {
		wrappedSet.startLazyLoading();
	}

	/**
	 * Content comes only from the wrapped set, so direct setting is refused.
	 */
	public void setContent(Collection<O> elements) {
		throw new UnsupportedOperationException("Cannot set content for filtered set");
	}

	public void setEmptyContent() {
		throw new UnsupportedOperationException("Cannot set content for filtered set");
	}

	public void resetAll() {
		wrappedSet.resetAll();
	}

	private void loadFilteredContent() {
		for (O object : wrappedSet.getObjects()) {
			if (isAccepted(object))
				filteredSet.add(object);
		}
	}

	protected Set<O> createObjects() {
		if (filteredSet == null) {
			filteredSet = new HashSet<O>();
			loadFilteredContent();
		}
		return filteredSet;
	}

	/**
	 * Must give the same answer for an object at removal as at insertion, since objectRemoved
	 * skips objects it rejects.
	 */
	protected abstract boolean isAccepted(O object);

	/**
	 * The copy is reloaded only if it already exists; otherwise the next createObjects call builds
	 * it.
	 */
	public void contentChanged() {
		if (filteredSet != null) {
			filteredSet.clear();
			loadFilteredContent();
		}
		fireContentChanged();
	}

	public void objectInserted(O object) {
		if (!isAccepted(object))
			return;

		if (filteredSet != null)
			filteredSet.add(object);

		fireObjectInserted(object);
	}

	public void objectRemoved(O object) {
		if (!isAccepted(object))
			return;

		if (filteredSet != null)
			filteredSet.remove(object);

		fireObjectRemoved(object);
	}
}
