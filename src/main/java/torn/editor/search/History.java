/*
 * Keeps a most-recent-first list of distinct items, capped at a maximum size, and serves it as a
 * Swing combo box model with its own selected item. Adding an item that is already present moves
 * it to the front. Adding to a full list drops the oldest entry. Each change fires the matching
 * list-data event so attached views refresh.
 */
package torn.editor.search;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class History extends AbstractListModel implements ComboBoxModel {

    // element#0 is the newest
    private final ArrayList elements = new ArrayList();
    private int maxElementCount;
    private Object selectedItem;

    public History() { this(10); }

    public History(int maxElementCount) {
        this.maxElementCount = maxElementCount;
    }

    public void clear() {
        elements.clear();
        fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }

    public void add(Object element) {
        final int count = elements.size();
        // indexOf compares with equals, so an equal item counts as already present.
        final int existsAt = elements.indexOf(element);

        if (existsAt != -1) {
            elements.remove(existsAt);
            elements.add(0, element);
            fireContentsChanged(this, 0, count-1);

        } else if (count >= maxElementCount) {
            // Example: at the maximum of 10, index 9 (the oldest) is dropped before the new item
            // goes to index 0.
            elements.remove(count-1);
            elements.add(0, element);
            fireContentsChanged(this, 0, count-1);

        } else {
            elements.add(0, element);
            fireIntervalAdded(this, 0, 0);
        }
    }

    public void setMaxElementCount(int value) {
        if (value < 1)
            throw new IllegalArgumentException();

        maxElementCount = value;

        final int count = elements.size();

        if (count > maxElementCount) {
            // Example: 10 items cut to a maximum of 6 removes indices 6 to 9, the oldest four.
            elements.subList(maxElementCount, count).clear();
            fireIntervalRemoved(this, maxElementCount, count-1);
        }
    }

    public int getMaxElementCount() { return maxElementCount; }

    public int getSize() { return elements.size(); }

    public Object getElementAt(int index) {
        return elements.get(index);
    }

    public Object getSelectedItem() { return selectedItem; }

    public void setSelectedItem(Object item) {
        selectedItem = item;
        fireContentsChanged(this, -1, -1);
    }
}
