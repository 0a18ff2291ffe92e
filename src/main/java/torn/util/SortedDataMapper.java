package torn.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * Maps the indices of a sorted view to the indices of a data set ("root"
 * indices) and back. The data are not moved; only the mapping is sorted.
 * <p>
 * The data set is read through the {@link DataSet} interface, so it may change
 * between sorts: {@link #sort} and {@link #update} read its size again, while
 * {@link #addRootInterval} and {@link #removeRootInterval} follow single
 * insertions and removals without sorting (added rows go to the end).
 */
public class SortedDataMapper {

    /**
     * The sorted data.
     */
    public interface DataSet {
        int size();

        Object get(int index);
    }

    private final DataSet dataSet;
    /**
     * Columns of unknown or mixed value classes need this default; setSortRulesForClass swaps it
     * out.
     */
    private Comparator comparator = defaultRules;

    // sorted index -> root index, and root index -> sorted index
    private int[] rootIndices = new int[0];
    private int[] sortedIndices = new int[0];
    private int count = 0;

    public SortedDataMapper(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Sets the comparator used to sort the values of the data set.
     */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Sets the standard sort rules for values of the given class: strings
     * and classes that are not comparable are compared as text by the
     * collator of the default locale, comparable classes by their natural order.
     * <code>null</code> values always come first.
     */
    public void setSortRulesForClass(Class aClass) {
        // Object is not Comparable, so it would reach textRules; it keeps defaultRules because an
        // Object column may mix classes.
        if (aClass == String.class || !Comparable.class.isAssignableFrom(aClass))
            comparator = aClass == Object.class ? defaultRules : textRules;
        else
            comparator = naturalRules;
    }

    /**
     * Reads the size of the data set again and sorts it.
     */
    public void sort() {
        int n = dataSet.size();
        Integer[] order = new Integer[n];
        // Each value is read once, so the comparator never calls dataSet.get during the sort.
        final Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            // Boxed so the sort can take a Comparator; Arrays.sort on objects is stable, so equal
            // values keep their root order.
            order[i] = new Integer(i);
            values[i] = dataSet.get(i);
        }
        // Captured in a final local for the anonymous comparator below.
        final Comparator cmp = comparator;
        java.util.Arrays.sort(order, new Comparator() {
            public int compare(Object o1, Object o2) {
                return cmp.compare(values[((Integer)o1).intValue()], values[((Integer)o2).intValue()]);
            }
        });
        // Must run before the copy below, since n may exceed the current capacity.
        ensureCapacity(n);
        for (int i = 0; i < n; i++)
            rootIndices[i] = order[i].intValue();
        count = n;
        updateSortedIndices();
    }

    /**
     * Reverses the order of the mapping.
     */
    public void turnAround() {
        // With count 0 or 1 the loop does not run.
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            int tmp = rootIndices[i];
            rootIndices[i] = rootIndices[j];
            rootIndices[j] = tmp;
        }
        updateSortedIndices();
    }

    /**
     * Reads the size of the data set again without sorting: rows that are
     * gone are dropped from the mapping, new rows are mapped at its end.
     */
    public void update() {
        // Example: count 5 and n 3 keeps roots 0..2 in sorted order; count 3 and n 5 keeps all
        // three and appends roots 3 and 4.
        int n = dataSet.size();
        int k = 0;
        // Compacts in place; k never passes i, so no entry is overwritten before it is read.
        for (int i = 0; i < count; i++)
            if (rootIndices[i] < n)
                rootIndices[k++] = rootIndices[i];
        ensureCapacity(n);
        // Assumes the mapped roots were 0..count-1, so every root from count on is new.
        for (int root = count; root < n; root++)
            rootIndices[k++] = root;
        count = n;
        updateSortedIndices();
    }

    public int getRootIndex(int sortedIndex) {
        return rootIndices[sortedIndex];
    }

    public int getSortedIndex(int rootIndex) {
        return sortedIndices[rootIndex];
    }

    /**
     * @return the number of indices in the mapping
     */
    public int getMappedIndicesCount() {
        return count;
    }

    /**
     * Removes the root rows <code>index0..index1</code> from the mapping;
     * the rows after them move down.
     */
    public void removeRootInterval(int index0, int index1) {
        // Example: removing 2..3 drops roots 2 and 3, shifts root 4 to 2, and keeps the order of
        // the rest.
        int removed = index1 - index0 + 1;
        int k = 0;
        for (int i = 0; i < count; i++) {
            int root = rootIndices[i];
            if (root < index0)
                rootIndices[k++] = root;
            else if (root > index1)
                rootIndices[k++] = root - removed;
        }
        count = k;
        updateSortedIndices();
    }

    /**
     * Inserts the root rows <code>index0..index1</code> into the mapping;
     * the rows from <code>index0</code> on move up. The new rows are mapped at the end.
     */
    public void addRootInterval(int index0, int index1) {
        // Example: roots [2,0,1] plus interval 1..2 give [4,0,3,1,2]; old roots move up by 2 and
        // the new ones are appended.
        int added = index1 - index0 + 1;
        ensureCapacity(count + added);
        for (int i = 0; i < count; i++)
            if (rootIndices[i] >= index0)
                rootIndices[i] += added;
        for (int root = index0; root <= index1; root++)
            rootIndices[count++] = root;
        updateSortedIndices();
    }

    private void ensureCapacity(int n) {
        if (rootIndices.length < n) {
            // Grows to at least double, so repeated single-row additions copy rarely; only the
            // first count entries are kept.
            int[] newIndices = new int[Math.max(n, 2 * rootIndices.length)];
            System.arraycopy(rootIndices, 0, newIndices, 0, count);
            rootIndices = newIndices;
        }
    }

    /**
     * Must run after every change to rootIndices, or getSortedIndex goes stale.
     */
    private void updateSortedIndices() {
        int size = 0;
        for (int i = 0; i < count; i++)
            size = Math.max(size, rootIndices[i] + 1);
        // Sized to the largest mapped root plus one; the array never shrinks.
        if (sortedIndices.length < size)
            sortedIndices = new int[size];
        for (int i = 0; i < count; i++)
            sortedIndices[rootIndices[i]] = i;
    }

    // sort rules ...........................................................................

    private static final Collator collator = Collator.getInstance();

    private static final Comparator textRules = new Comparator() {
        public int compare(Object o1, Object o2) {
            // null sorts before every value and equals only null.
            if (o1 == null || o2 == null)
                return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            // Values are compared by their toString text, using the default locale's collator.
            return collator.compare(o1.toString(), o2.toString());
        }
    };

    private static final Comparator naturalRules = new Comparator() {
        public int compare(Object o1, Object o2) {
            if (o1 == null || o2 == null)
                return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
            // The values must be Comparable with each other, or the cast or compareTo throws.
            return ((Comparable)o1).compareTo(o2);
        }
    };

    // values of mixed or unknown classes: grouped by class name; natural order for comparable values of one class, else as text
    private static final Comparator defaultRules = new Comparator() {
        public int compare(Object o1, Object o2) {
            // Different classes are ordered by class name first; equal names fall through.
            if (o1 != null && o2 != null && o1.getClass() != o2.getClass()) {
                int c = o1.getClass().getName().compareTo(o2.getClass().getName());
                if (c != 0)
                    return c;
            }
            // Strings are left out here so they reach the collator rather than String.compareTo.
            if (o1 != null && o2 != null && !(o1 instanceof String)
                    && o1 instanceof Comparable && o1.getClass() == o2.getClass())
                return ((Comparable)o1).compareTo(o2);
            // Nulls and non-comparable values are ordered as text, nulls first.
            return textRules.compare(o1, o2);
        }
    };
}
