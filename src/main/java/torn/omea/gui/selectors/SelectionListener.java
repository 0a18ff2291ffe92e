package torn.omea.gui.selectors;

import java.util.Collection;
import java.util.EventListener;

/**
 * Receives selection notices: a general change, or the items removed from or added to the
 * selection.
 */
public interface SelectionListener<O> extends EventListener {
  void selectionChanged();

  void someSelectionRemoved( Collection<O> items );

  void someSelectionAdded( Collection<O> items );
}
