/*
 * Models that can be re-sorted by a feature's values using a comparator.
 */
package torn.omea.gui.models;

import java.util.Comparator;

public interface SortableModel<E> {
  void sortUsingModels(ObjectFunctionModel<E,?> feature, Comparator comparator);
}
