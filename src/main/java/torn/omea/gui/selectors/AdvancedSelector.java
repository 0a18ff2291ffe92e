package torn.omea.gui.selectors;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import torn.omea.gui.SmartSwingDispatcher;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * Keeps three linked pieces of state. "selection" is the set of chosen items. "selected" is a
 * cursor that is either null or a member of selection. "backSelection" holds chosen items that are
 * not in the selectable model right now, so they can return when the model contains them again.
 */
abstract public class AdvancedSelector<O> extends AbstractSelector<O> {
    // data =================================================================================================================================

    /**
     * Current selection
     */
    private final Set<O> selection = new HashSet<O>();

    /**
     * Selection that could be selected but cannot be selected now
     */
    private final List<O> backSelection = new ArrayList<O>(2);

    /**
     * Unmodifiable selection set returned by getSelectedItems
     */
    private final Set<O> unmodifiableSelection;

    /**
     * Current selected element
     */
    private O selected = null;

    /**
     * GUI control component
     */
    protected final JComponent control;

    /**
     * GUI pane component (if any)
     */
    protected final JComponent pane;

    /**
     * Model containing objects which may be selected
     */
    private final ObjectSetModel<O> selectable;

    // construction =========================================================================================================================

    protected AdvancedSelector(JComponent control, JComponent pane, ObjectSetModel<O> selectable) {
        // This is a live read-only view, so the set returned by getSelectedItems reflects later
        // changes.
        unmodifiableSelection = Collections.unmodifiableSet(selection);
        this.control = control;
        this.pane = pane;
        this.selectable = selectable;
        if(selectable != null)
            selectable.addObjectSetListener(new SelectableListener());
        // This runs from the superclass constructor, after the listener is registered but before
        // subclass field initializers have run.
        initializeDataModel();
    }

    protected abstract void initializeDataModel();

    // selection implementation =============================================================================================================

    /**
     * Called by updateSelected to get default object if currently selected object is missing.
     * It is called only when the selection set is empty and automatic selection is enabled.
     * Implementation should prefer specified default object (if any)
     * but can select other object as well.
     */
    protected O defaultObject(O prioritizedDefaultObject) {
        // updateSelected calls this only with an empty selection, so this base version returns
        // null there. Subclasses must override it to pick a real default.
        return selection.isEmpty() ? null : selection.iterator().next();
    }

    public ObjectTransferModel getTransferModel() {
        return selectable;
    }

    /**
     * Must be called after selection change. It maintains selection consistency (selected
     * item, object set, backSelection if needed, other stuff.. Is called automatically when
     * selection changes, and when selectable set changes.
     * @param userAction if true, then action was cause by user
     */
    protected void updateSelected(boolean userAction, O aboutObject) {
        // user action clears elements which can "return" if possible only
        // backSelection elements returned by auto action (selectable set changed)
        if(userAction)
            backSelection.clear();

        // selectedObject cursor is moved in selection only
        O oldSelected = selected;
        if(selected != null && !selection.contains(selected))
            selected = null;
        if(selected == null && !selection.isEmpty())
            selected = selection.iterator().next();

        // A default object is never chosen on a user action. Automatic selection happens only on
        // model-driven or autoselect updates.
        if(userAction)
            backSelection.clear();

        // if selected is empty but should be nonempty
        else if(selected == null) {
            // no element of backSelection may be selectable at this point
            for(O object : backSelection)
                assert !canSelect(object);

            // selects default object when selected is empty and
            // management allows to
            if(autoSelectionEnabled) {
                selected = defaultObject(aboutObject);
                assert selected == null || canSelect(selected);
            }

            // At this point selected is null only when selection is empty, since the cursor step
            // above takes any remaining element.
            assert selection.isEmpty();
            if(selected != null) {
                selection.add(selected);
                fireSomeSelectionAdded(Collections.singleton(selected));
            }
        }

        if(selected != oldSelected)
            fireSelectedObjectChanged(oldSelected, selected);
    }

    /**
     * Only members of the selectable model may enter the selection. Other requested items wait in
     * backSelection.
     */
    public boolean canSelect(O object) {
        return selectable.contains(object);
    }

    private void clearIfSingleSelection() {
        if(multipleSelectionEnabled == false && !selection.isEmpty()) {
            // In single mode the selection holds at most one element, so that element is the whole
            // old selection.
            Collection<O> old = Collections.singleton(selection.iterator().next());
            selection.clear();
            fireSomeSelectionRemoved(old);
        }
    }

    protected abstract void scrollToSelectedItem(O selectedItem);

    /**
     * The dispatcher reads selected when it runs, not when it is scheduled, so it scrolls to
     * whatever is selected at that moment.
     */
    private final SmartSwingDispatcher scrollerToSelectedItem = new SmartSwingDispatcher() {
        protected void dispatchEvent() {
            if(selected != null)
                scrollToSelectedItem(selected);
        }
    };

    protected void scheduleScrollingToSelectedItem() {
        scrollerToSelectedItem.invokeLater();
    }

    public O getSelectedItem() {
        return selected;
    }

    public void setSelectedItem(O item) {
        setSelectedItems(item != null ? Collections.singleton(item) : Collections.emptySet());
    }

    public void autoselect() {
        updateSelected(false, null);
    }

    protected void addSelectedItem(O item) {
        backSelection.clear();
        clearIfSingleSelection();
        selection.add(item);
        fireSomeSelectionAdded(Collections.singleton(item));
        updateSelected(true, item);
    }

    protected void removeSelectedItem(O item) {
        backSelection.clear();
        selection.remove(item);
        fireSomeSelectionRemoved(Collections.singleton(item));
        updateSelected(true, item);
    }

    protected void addSelectedItems(Collection<O> items) {
        backSelection.clear();
        clearIfSingleSelection();
        if(multipleSelectionEnabled) {
            selection.addAll(items);
            fireSomeSelectionAdded(items);
        }
        else {
            // In single mode items must be non-empty, or next() throws NoSuchElementException.
            O one = items.iterator().next();
            selection.add(one);
            fireSomeSelectionAdded(Collections.singleton(one));
        }
        updateSelected(true, null);
    }

    protected void removeSelectedItems(Collection<O> items) {
        backSelection.clear();
        selection.removeAll(items);
        fireSomeSelectionRemoved(items);
        updateSelected(true, null);
    }

    // Selector interface implementation ====================================================================================================

    public int getSelectedItemCount() {
        return selection.size();
    }

    public boolean isSelected(O object) {
        return selection.contains(object);
    }

    public Set<O> getSelectedItems() {
        return unmodifiableSelection;
    }

    public void setSelectedItems(Collection<O> items) {
        backSelection.clear();
        // The old items are copied before clearing so the removal event still carries them.
        List<O> old = selection.isEmpty() ? null : new ArrayList<O>(selection);
        List<O> back = new ArrayList<O>(2);
        selection.clear();
        if(old != null)
            fireSomeSelectionRemoved(old);
        for(O object : items) {
            if(!canSelect(object)) {
                back.add(object);
                continue;
            }
            selection.add(object);
            // In single mode the first selectable item wins and the rest are never looked at. For
            // [a, b, c] with a not selectable, the selection becomes {b} and backSelection becomes
            // [a].
            if(!multipleSelectionEnabled) {
                fireSomeSelectionAdded(Collections.singleton(object));
                break;
            }
        }
        // In multiple mode one event carries the live view of every added item instead of one
        // event per item.
        if(multipleSelectionEnabled)
            fireSomeSelectionAdded(unmodifiableSelection);
        updateSelected(true, null);
        // This must come after updateSelected, because a user-action update clears backSelection
        // and would drop these items.
        backSelection.addAll(back);
    }

    public JComponent getControl() {
        return control;
    }

    public JComponent getPane() {
        return pane;
    }

    // automatic selection ==================================================================================================================

    private boolean autoSelectionEnabled = false;

    public boolean isAutoSelectionEnabled() {
        return autoSelectionEnabled;
    }

    public void setAutoSelectionEnabled(boolean enabled) {
        this.autoSelectionEnabled = enabled;
    }

    // multiple selection ===================================================================================================================

    private boolean multipleSelectionEnabled = false;

    public void setMultipleSelectionEnabled(boolean enable) {
        multipleSelectionEnabled = enable;
        // Switching to single mode keeps only the cursor item. A null cursor clears the selection.
        if(multipleSelectionEnabled == false)
            setSelectedItem(selected);

    }

    public boolean isMultipleSelectionEnabled() {
        return multipleSelectionEnabled;
    }

    // handling =============================================================================================================================

    private class SelectableListener implements ObjectSetListener<O> {
        public void contentChanged() {
            boolean selectionChanged = false;

            // moves unselected from selected to backSelection.
            List<O> selectedToBack = null;
            // Removal goes through the iterator so the set can shrink while it is being walked.
            for(Iterator<O> i = selection.iterator(); i.hasNext();) {
                O object = i.next();
                if(canSelect(object))
                    continue;
                i.remove();
                if(selectedToBack == null) selectedToBack = new LinkedList<O>();
                selectedToBack.add(object);
                selectionChanged = true;
            }

            // moves selectable objects from backSelection to selection
            for(Iterator<O> i = backSelection.iterator(); i.hasNext();) {
                O object = i.next();
                if(!canSelect(object))
                    continue;
                i.remove();
                // In single mode a returning item is used only if nothing is selected. Otherwise
                // it is dropped from backSelection for good.
                if(selection.isEmpty() || multipleSelectionEnabled) {
                    selection.add(object);
                    selectionChanged = true;
                }
            }
            
            // add elements fired out from selection to backSelection.
            // they may return when selection changes again
            if(selectedToBack != null)
                backSelection.addAll(0, selectedToBack);

            // One coarse event covers every move above.
            if(selectionChanged)
                fireSelectionChanged();

            updateSelected(false, null);
        }

        public void objectInserted(O object) {
            if(backSelection.contains(object)) {
                backSelection.remove(object);
                if(selection.isEmpty() || multipleSelectionEnabled) {
                    selection.add(object);
                    fireSomeSelectionAdded(Collections.singleton(object));
                    // The returned object is passed as the preferred default.
                    updateSelected(false, object);
                }
            }
            else if(selected == null && autoSelectionEnabled)
                updateSelected(false, object);
        }

        public void objectRemoved(O object) {
            if(selection.contains(object)) {
                selection.remove(object);
                // Putting the removed item at the front lets it be reselected if the model inserts
                // it again.
                backSelection.add(0, object);
                fireSomeSelectionRemoved(Collections.singleton(object));
            }
            updateSelected(false, object);
        }
    }

    // popup menu ===========================================================================================================================

    /**
     * Later on the event thread, brings the control's window to front, focuses the
     * control and shows the menu at the mouse event position.
     */
    protected void showMenuLater(final JPopupMenu menu, final MouseEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SwingUtilities.windowForComponent(control).toFront();
                control.requestFocusInWindow();
                menu.show(control, e.getX(), e.getY());
            }});
    }
}
