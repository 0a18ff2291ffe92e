/*
 * Receives a tree model's whole-content changes and its single child inserts and removals.
 */
package torn.omea.gui.models.trees;

public interface ObjectTreeListener
{
void contentChanged();
void objectInserted(Object parent, int index, Object object);
void objectRemoved(Object parent, int index, Object object);

}
