/*
 * Events a set model sends: a whole-content change, a single insertion or a single removal.
 */
package torn.omea.gui.models.sets;

public interface ObjectSetListener<O> {
	public void contentChanged();

	public void objectInserted(O object);

	public void objectRemoved(O object);
}
