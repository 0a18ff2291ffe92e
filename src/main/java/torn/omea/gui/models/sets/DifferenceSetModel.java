/*
 * Keeps source minus excluded in an eagerly maintained HashSet, updated from the events of both
 * inputs and rebuilt in full on any content change.
 */
package torn.omea.gui.models.sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DifferenceSetModel<O> extends AbstractObjectSetModel<O> {
	private final ObjectSetModel<O> source;
	private final ObjectSetModel<O> excluded;
	private final HashSet<O> difference = new HashSet<O>();

	public DifferenceSetModel(ObjectSetModel<O> source, ObjectSetModel<O> excluded) {
		super(source.getSpace());

		this.source = source;
		this.excluded = excluded;

		// The flag tells one shared listener class which input an event came from.
		source.addObjectSetListener(new SetListener(true));
		excluded.addObjectSetListener(new SetListener(false));
		useAnotherTransfers(source);
		useAnotherTransfers(excluded);

		refreshLocal();
	}

	protected Set<O> createObjects() {
		return difference;
	}

	public void resetAll() {
		source.resetAll();
		excluded.resetAll();
	}

	public void startLazyLoading() {
		source.startLazyLoading();
		excluded.startLazyLoading();
	}

	/**
	 * Rebuilds from scratch and then fires a content change; for example, source {a, b, c} with
	 * excluded {b} gives {a, c}.
	 */
	private void refreshLocal() {
		difference.clear();

		Iterator<O> i = source.getObjects().iterator();
		while (i.hasNext()) {
			O object = i.next();
			if (!excluded.contains(object))
				difference.add(object);
		}

		fireContentChanged();
	}

	private class SetListener implements ObjectSetListener<O> {
		private final boolean fromSource;

		public SetListener(boolean fromSource) {
			this.fromSource = fromSource;
		}

		public void contentChanged() {
			refreshLocal();
		}

		public void objectInserted(O object) {
			if (fromSource) {
				if (!excluded.contains(object)) {
					difference.add(object);
					fireObjectInserted(object);
				}
			} else {
				if (difference.remove(object))
					fireObjectRemoved(object);
			}
		}

		/**
		 * When excluded drops an object, it reappears only if the source still holds it. A source
		 * removal just drops the object from the difference if it was there.
		 */
		public void objectRemoved(O object) {
			if (!fromSource) {
				if (source.contains(object)) {
					difference.add(object);
					fireObjectInserted(object);
				}
			} else {
				if (difference.remove(object))
					fireObjectRemoved(object);
			}
		}
	}
}
