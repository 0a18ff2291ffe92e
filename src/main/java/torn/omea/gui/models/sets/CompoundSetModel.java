/*
 * Presents the union of several child set models as one set model and relays their events to its
 * own listeners. Parts can be added or removed at runtime. Without soft switching, each change
 * fires one content change; with soft switching, the change is announced object by object. The set
 * from createObjects is a live view that reads the parts on every call.
 */
package torn.omea.gui.models.sets;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

import torn.omea.gui.models.Spaces;

public class CompoundSetModel<O> extends AbstractObjectSetModel<O> implements ObjectSetListener<O> {
	/**
	 * Parts in the order they were added, which is also the order iteration visits them.
	 */
	private final LinkedList<ObjectSetModel<? extends O>> models = new LinkedList<ObjectSetModel<? extends O>>();
	/**
	 * Non-null only with soft switching; it holds the objects being announced and is empty between
	 * calls.
	 */
	private final LinkedList<O> additionalObjects;

	@SuppressWarnings({"varargs"})
	public CompoundSetModel(boolean softSwitching, ObjectSetModel<? extends O> ... models) {
		super(Spaces.anything);
		this.additionalObjects = (softSwitching ? new LinkedList<O>() : null);

		for (ObjectSetModel<? extends O> model : models) {
			this.models.add(model);
			model.addObjectSetListener(this);
			useAnotherTransfers(model);
		}
	}

	public void resetAll() {
		for (ObjectSetModel<? extends O> model : models)
			model.resetAll();
	}

	public void startLazyLoading() {
		for (ObjectSetModel<? extends O> model : models)
			model.startLazyLoading();
	}

	public void removeModel(ObjectSetModel<? extends O> model) {
		if (!models.contains(model))
			return;

		models.remove(model);
		model.removeObjectSetListener(this);
		dropAnotherTransfers(model);

		// The part is already unlinked, so its objects are copied here and then dropped one at a
		// time. Each fire follows removeFirst, so listeners see that object gone while the rest
		// still count as members.
		if (additionalObjects != null) {
			assert additionalObjects.isEmpty();
			additionalObjects.addAll(model.getObjects());
			while (!additionalObjects.isEmpty())
				fireObjectRemoved(additionalObjects.removeFirst());
		} else {
			fireContentChanged();
		}
	}

	public void setModelVisible(ObjectSetModel<? extends O> model, boolean visible) {
		if (visible)
			addModel(model);
		else
			removeModel(model);
	}

	public void addModel(ObjectSetModel<? extends O> model) {
		if (models.contains(model))
			return;

		// Each new object goes into the pending list before its insert event, so listeners that
		// query this set find it. The list is cleared before the part itself is added, so nothing
		// is counted twice.
		if (additionalObjects != null) {
			assert additionalObjects.isEmpty();
			for (O object : model.getObjects()) {
				additionalObjects.add(object);
				fireObjectInserted(object);
			}
			additionalObjects.clear();
		}

		models.add(model);
		model.addObjectSetListener(this);
		useAnotherTransfers(model);

		if (additionalObjects == null)
			fireContentChanged();
	}

	protected Set<O> createObjects() {
		return new AbstractSet<O>() {
			public Iterator<O> iterator() {
				return new Iterator<O>() {
					private Iterator<ObjectSetModel<? extends O>> modelIterator = models.iterator();
					private Iterator<? extends O> currentIterator = (additionalObjects != null
						? additionalObjects.iterator() : null);

					// Walks the pending list first, then each part in turn, skipping exhausted
					// iterators. next depends on hasNext having selected a current iterator and
					// throws when none is set.
					public boolean hasNext() {
						while (true) {
							if (currentIterator != null) {
								if (currentIterator.hasNext()) {
									return true;
								} else {
									currentIterator = null;
								}
							}

							if (!modelIterator.hasNext())
								return false;

							currentIterator = modelIterator.next().getObjects().iterator();
						}
					}

					public O next() {
						if (currentIterator == null)
							throw new NoSuchElementException();

						return currentIterator.next();
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			// Plain sum of the pending objects and the parts' counts; for example, two pending
			// objects and parts of 3 and 4 objects give 9.
			public int size() {
				int sum = (additionalObjects != null ? additionalObjects.size() : 0);
				for (ObjectSetModel<? extends O> model : models)
					sum += model.getObjectCount();

				return sum;
			}

			public boolean contains(Object object) {
				for (ObjectSetModel<? extends O> model : models) {
					if (model.contains(object))
						return true;
				}

				if (additionalObjects != null && additionalObjects.contains(object))
					return true;

				return false;
			}
		};
	}

	public void contentChanged() {
		fireContentChanged();
	}

	public void objectInserted(O object) {
		fireObjectInserted(object);
	}

	public void objectRemoved(O object) {
		fireObjectRemoved(object);
	}
}
