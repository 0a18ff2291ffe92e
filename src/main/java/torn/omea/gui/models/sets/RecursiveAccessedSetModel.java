/*
 * Maintains the set of ancestors reached by repeatedly applying the parent function to source
 * objects; a source object appears only as another object's parent. sourceToTarget stores each
 * counted parent link and targetToCount counts links per ancestor. show and hide recurse upward
 * when an ancestor first appears or last disappears; the listener callbacks re-check one object or
 * rebuild everything.
 */
package torn.omea.gui.models.sets;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.util.Int;

public class RecursiveAccessedSetModel<K> extends AbstractObjectSetModel<K> implements ObjectSetListener<K>, ObjectChangesListener<K> {
	private final ObjectSetModel<K> source;
	private final ObjectFunctionModel<K, K> parent;

	public RecursiveAccessedSetModel(ObjectSetModel<K> source, ObjectFunctionModel<K, K> parent, ObjectSpace space) {
		super(space);
		this.source = source;
		this.parent = parent;

		source.addObjectSetListener(this);
		parent.addObjectChangesListener(this);
		useAnotherTransfers(source);
		useAnotherTransfers(parent);

		refreshLocal();
	}

	/**
	 * Parent link per counted object, whether it comes from the source or is an ancestor.
	 */
	private final HashMap<K, K> sourceToTarget = new HashMap<K, K>();
	/**
	 * Link count per ancestor; its keys are the model's content.
	 */
	private final HashMap<K, Int> targetToCount = new HashMap<K, Int>();

	protected Set<K> createObjects() {
		return targetToCount.keySet();
	}

	public void resetAll() {
		source.resetAll();
	}

	public void startLazyLoading() {
		source.startLazyLoading();
	}

	private void refreshLocal() {
		sourceToTarget.clear();
		targetToCount.clear();
		fireContentChanged();

		for (K object : source.getObjects()) {
			checkObject(object, true);
		}
	}

	/**
	 * Unchanged links return early and a changed one is hidden then shown; a null or unavailable
	 * result, or shouldBe false, drops the link.
	 */
	private void checkObject(K id, boolean shouldBe) {
		K target = sourceToTarget.get(id);
		if (shouldBe) {
			try {
				K newTarget = parent.getResult(id);
				if (newTarget != null) {
					if (target != null) {
						if (newTarget.equals(target)) {
							return;
						} else {
							hide(id, target);
						}
					}
					show(id, newTarget);
					return;
				}
			} catch (ResultUnavailableException e) {
			}
		}

		if (target != null)
			hide(id, target);
	}

	private void show(K id, K target) {
		sourceToTarget.put(id, target);

		Int counter = targetToCount.get(target);
		if (counter == null) {
			targetToCount.put(target, new Int(1));
			fireObjectInserted(target);
			// The new ancestor links to its own parent, climbing until a null or unavailable
			// result.
			checkObject(target, true);
		} else {
			counter.value++;
		}
	}

	private void hide(K id, K target) {
		sourceToTarget.remove(id);

		if (--targetToCount.get(target).value == 0) {
			targetToCount.remove(target);
			fireObjectRemoved(target);

			// An unreferenced ancestor drops its own link unless the source still holds it.
			K nextTarget = sourceToTarget.get(target);
			if (nextTarget != null && !source.contains(target))
				hide(target, nextTarget);
		}
	}

	public void contentChanged() {
		refreshLocal();
	}

	public void objectInserted(K object) {
		checkObject(object, true);
	}

	public void objectRemoved(K object) {
		// Keeps the removed object's upward link while it is still an ancestor.
		checkObject(object, targetToCount.containsKey(object));
	}

	public void allObjectsChanged() {
		refreshLocal();
	}

	public void objectChanged(K object) {
		checkObject(object, source.contains(object) || targetToCount.containsKey(object));
	}
}
