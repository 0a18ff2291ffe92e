/*
 * Base for selectors that keeps two listener lists: one told about changes to the whole selection
 * or to parts of it, one told when the single selected object changes. Subclasses call the
 * protected fire methods after they change their state, and each fire method walks its list in the
 * order the listeners were added. A list is created on the first add, so firing before any add
 * does nothing.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

abstract public class AbstractSelector<O> implements Selector<O> {
    // construction =========================================================================================================================

    protected AbstractSelector() {
    }

    // selection listeners ==================================================================================================================

    private List<SelectionListener<O>> selectionListeners = null;

    public void addSelectionListener(SelectionListener<O> l) {
        // The list starts with room for one listener. Duplicates are kept, so a listener added
        // twice is notified twice, and one remove takes out only its first entry.
        if(selectionListeners == null)
            selectionListeners = new ArrayList<SelectionListener<O>>(1);
        selectionListeners.add(l);
    }

    public void removeSelectionListener(SelectionListener<O> l) {
        // The null check covers removal before any add; both that case and an unknown listener
        // throw.
        if(selectionListeners == null || !selectionListeners.remove(l))
            throw new RuntimeException("Listener has not been registered");
    }

    /**
     * Fires {@link SelectionListener#selectionChanged} on all registered listeners. Listeners
     * are fired in the same order as registered.
     */
    protected void fireSelectionChanged() {
        // The for-each loop uses the list's iterator, so a listener that adds or removes listeners
        // while being notified gets a ConcurrentModificationException from ArrayList.
        if(selectionListeners != null)
            for(SelectionListener<O> listener : selectionListeners)
                listener.selectionChanged();
    }

    /**
     * Fire SelectionListener.someSelectionAdded on all listeners to inform them that specified items
     * has been selected.
     */
    protected void fireSomeSelectionAdded(Collection<O> items) {
        // The collection is wrapped once, so every listener gets the same read-only view. That
        // view still shows later changes made to the caller's collection.
        Collection<O> unmodifiable = Collections.unmodifiableCollection(items);
        if(selectionListeners != null)
            for(SelectionListener<O> listener : selectionListeners) {
                listener.someSelectionAdded(unmodifiable);
                        }
    }

    /**
     * Fire SelectionListener.someSelectionRemoved on all listeners to inform them that specified items
     * has been de-selected.
     */
    protected void fireSomeSelectionRemoved(Collection<O> items) {
        Collection<O> unmodifiable = Collections.unmodifiableCollection(items);
        if(selectionListeners != null)
            for(SelectionListener<O> listener : selectionListeners) {
                listener.someSelectionRemoved(unmodifiable);
                        }
    }

    // SelectedObjectListeners ============================================================================================================

    private List<SelectedObjectListener<O>> selectedObjectListeners = null;

    public void addObjectSelectionListener(SelectedObjectListener<O> l) {
        if(selectedObjectListeners == null)
            selectedObjectListeners = new ArrayList<SelectedObjectListener<O>>(1);
        selectedObjectListeners.add(l);
    }

    public void removeObjectSelectionListener(SelectedObjectListener<O> l) {
        if(selectedObjectListeners == null || !selectedObjectListeners.remove(l))
            throw new RuntimeException("Listener has not been registered");
    }

    /**
     * The last and next objects are passed on as given, with no check that they differ.
     */
    protected void fireSelectedObjectChanged(O last, O next) { 
        if(selectedObjectListeners != null) {
            for(SelectedObjectListener<O> listener : selectedObjectListeners)
                listener.selectedObjectChanged(last, next);
        }
    }
}
