package torn.gui;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import torn.util.ResourceManager;
import torn.util.SortedDataMapper;

/**
 *  Provides efficient sorting of table.
 *  <br>
 *  This class is a kind of TableModel adapter. The data of tables are not moved, only some
 *  mapping is done between requested data row and real row in wrapped table model.  <br>
 *  Sorting is a bit tricky. In order to keep rows in place between sortings, you must first
 *  delete some rows from wrapped model. Here is a 'recipe' how to replace some elements in <code>JTable</code>
 *  <ol>
 *  <li>Sort table
 *  <li>find views of rows that must be removed. Use {@link TableSorter#getRootIndex} to find row
 *  indices inside wrapped table model.
 *  <li>(if delayed updates are used) disable delayed updates by
 *  calling {@link TableSorter#setUseDelayedUpdate}
 *  <li>remove them from the wrapped table model
 *  <li>alternatively add nodes to the wrapped model
 *  <li>set using delayed updates again (see point 3.)
 *  </ol>
 *  Since altering table model is not generally a fast operation (moreover, there could be some listeners
 *  attached to the model) you can delay the sorting of data. If you decide to do so,
 *  make sure that you don't keep any
 *  view-to-model row index mappings during model manipulation. After changes of model you will be sent
 *  information with row indices still valid only within your changes. Changes are valid only until next changes.
 *  If using delayed updates (corresponding method is {@link TableSorter#setUseDelayedUpdate})
 *  outside information is sent until {@link TableSorter#getValueAt} or a similar method
 *  of table model is called. (At this moment the sort is actually performed.)
 *
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    /**
     * @param wrappedModel the table to be sorted
     */
    public TableSorter(TableModel wrappedModel) {
        this.wrappedModel = wrappedModel;
        // Starts with a delayed update pending, so the first getRowCount or getValueAt reads the
        // row count from the wrapped model. Until then size stays 0.
        isDelayedUpdate = true;
        // The proxy holds this sorter only through a weak reference, so the wrapped model's
        // listener list does not keep the sorter reachable. Once the sorter is collected, the
        // proxy unregisters itself on the next event.
        listenerProxy = new ListenerProxy(wrappedModel, this);
        wrappedModel.addTableModelListener(listenerProxy);
    }

    /**
     * Sort table for specified column. Note, that this
     * method is preferred way to fire sort, because it decides how to reorder data most efficiently
     * and arrange the sort.
     * @param column column to use for sorting
     * @param ascending should the sort be ascending?
     * @param immediately if value is true, the sort will be performed right now. Otherwise the sort is delayed (e.g. when
     * the user really requests data
     * @see TableSorter description
     */
    public void sort(int column, boolean ascending, boolean immediately) {
        assert
        column >= 0 || column < wrappedModel.getColumnCount();
        setSortedColumn(column, ascending, immediately);
    }

    /**
     * @return if the table is sorted
     */
    public boolean isSorted() {
        return sortedColumn != NONE;
    }

    /**
     * @return the column sorted or undefined if the table is not sorted
     */
    public int getSortedColumn() {
        return sortedColumn;
    }

    /**
     * @return if the table is sorted ascending.
     */
    public boolean isSortedAscending() {
        return sortedAscending;
    }

    /**
     * This method must be called every time when sorted column are (or could be) invalid
     */
    private void clearSortedColumn() {
        // Forgetting the sorted column makes the next setSortedColumn count as a column change,
        // which forces a full sort instead of a reversal of a mapping that may no longer match the
        // data.
        sortedColumn = NONE;
        sortedAscending = true;
        // Repaints the header so the sort icons show that no column is sorted.
        if (table != null) table.getTableHeader().
                repaint();
    }

    /**
     * Sets the sorted column and order, then sorts the data now or marks it for a delayed sort.
     */
    private void setSortedColumn(int column, boolean ascending, boolean immediately) {
        assert
        column >= 0 || column < wrappedModel.getColumnCount();
        // Only a new column needs a new sort. A change of order alone can reuse the existing
        // mapping.
        boolean columnChanged = column != sortedColumn;
        boolean orderChanged = ascending != sortedAscending;
        // if the data is already sorted in this order, do nothing
        if (columnChanged || orderChanged) {
            sortedColumn = column;
            sortedAscending = ascending;
            if (table != null) table.getTableHeader().
                    repaint();
            // With only the order changed, an up-to-date sorter is reversed in place. If a delayed
            // update is pending, performUpdate applies the order after sorting. Otherwise
            // listeners are only told that every row may differ.
            if (columnChanged) {
                // the data must be sorted again by the new column
                if (immediately) {
                    // performUpdate refreshes size from the wrapped model before the event below
                    // uses size - 1.
                    performUpdate();
                    // update the table
                    fireTableRowsUpdated(0, size - 1);
                } else {
                    // delay synchronization
                    isDelayedUpdate = true;
                    // A last row of Integer.MAX_VALUE covers every row to the end, because the row
                    // count is not settled until the delayed sort runs.
                    fireTableRowsUpdated(0, Integer.MAX_VALUE);
                }
            } else if (!isDelayedUpdate && sorter != null) {
                // just turn around the table
                sorter.turnAround();
                // update the table
                fireTableRowsUpdated(0, size - 1);
            } else {
                // indices may be invalid
                fireTableRowsUpdated(0, Integer.MAX_VALUE);
            }
        }
    }

    /**
     * @param firstRow see TableModelEvent
     * @param lastRow see TableModelEvent
     */
    private void rowsDeleted(int firstRow, int lastRow) {
        // The range is inclusive. For example, rows 2 to 4 remove 3 rows.
        int count = lastRow - firstRow + 1;
        size -= count;
        if (sorter == null) // no sorter yet, rows map one to one
            fireTableRowsDeleted(firstRow, lastRow);
        else {
            // Deleting shifts sorted positions unpredictably, so the whole table is reported as
            // changed rather than a row range.
            sorter.removeRootInterval(firstRow, lastRow);
            // An empty table is shown as unsorted.
            if (size == 0) clearSortedColumn();
            fireTableChanged(new TableModelEvent(this));
        }
    }

    /**
     * @param firstRow see TableModelEvent
     * @param lastRow see TableModelEvent
     */
    private void rowsAdded(int firstRow, int lastRow) {
        // New rows are reported as appended at the end of the view. For example, 10 rows plus 3
        // gives view rows 10 to 12.
        int count = lastRow - firstRow + 1;
        int oldSize = size;
        size += count;
        int newSize = size;
        if (sorter == null)
            // no sorter yet, rows map one to one
            fireTableRowsInserted(firstRow, lastRow);
        else {
            sorter.addRootInterval(firstRow, lastRow);
            // Added rows are not placed by sort order, so the table no longer counts as sorted.
            clearSortedColumn();
            fireTableRowsInserted(oldSize, newSize - 1);
        }
    }

    private void rowsUpdated(int firstRow, int lastRow) {
        if (sorter == null)
            // no sorter yet, rows map one to one
            fireTableRowsUpdated(firstRow, lastRow);
        else {
            // Changed values may break the current order, so the sort mark is dropped.
            clearSortedColumn();
            if (firstRow == lastRow) {
                // A single changed row is reported at its view position instead of its model
                // position.
                int row = sorter.getSortedIndex(firstRow);
                clearSortedColumn();
                fireTableRowsUpdated(row, row);
            } else fireTableRowsUpdated(0, size - 1);
        }
    }

    /**
     * Handles a change of the whole wrapped model.
     */
    private void tableUpdated(boolean headerRow) {
        // With delayed updates, reading the row count and rebuilding the mapping wait until the
        // next getValueAt, setValueAt or getRowCount. Either way the event below marks every cell
        // as changed, and a first row of HEADER_ROW also signals that the columns changed.
        if (useDelayedUpdate) {
            isDelayedUpdate = true;
            if (sorter != null) clearSortedColumn();
        } else {
            size = wrappedModel.getRowCount();
            if (sorter != null) {
                sorter.update();
                clearSortedColumn();
            }
        }
        // this will mean that every cell in the table is invalid
        fireTableChanged(new TableModelEvent(this,
            headerRow ? TableModelEvent.HEADER_ROW : 0, Integer.MAX_VALUE));
    }

    /**
     * Events from the wrapped model carry model row indices. The helpers translate them into view
     * events before forwarding.
     */
    public void tableChanged(TableModelEvent e) {
        int firstRow = e.getFirstRow();
        int lastRow = e.getLastRow();
        switch (e.getType()) {
            case TableModelEvent.DELETE:
                rowsDeleted(firstRow, lastRow);
                break;

            case TableModelEvent.UPDATE:
                // A last row of Integer.MAX_VALUE means the whole table changed rather than a row
                // range.
                if (lastRow == Integer.MAX_VALUE)
                    tableUpdated(firstRow == TableModelEvent.HEADER_ROW);
                else
                    rowsUpdated(firstRow, lastRow);
                break;
            case TableModelEvent.INSERT:
                rowsAdded(firstRow, lastRow);
                break;
            // Other event types are ignored.
            default:
        }
    }

    /**
     * @param row row in the sorted table
     * @return row index of data inside the wrapped table model
     */
    public int getRootIndex(int row) {
        // Returns -1 outside 0..size-1. No pending delayed update is run here, so the check uses
        // the last known size.
        if (row < 0 || row >= size)
            return -1;
        // Without a sorter, view and model rows are the same.
        return sorter == null ? row : sorter.getRootIndex(row);
    }

    /**
     * @param row row index inside the wrapped table model
     * @return row in the sorted table
     */
    public int getSortedIndex(int row) {
        if (row < 0 || row >= size)
            return -1;
        return sorter == null ? row : sorter.getSortedIndex(row);
    }

    public Object getValueAt(int row, int column) {
        // The pending sort must run before mapping, or the row would be translated through an
        // outdated order.
        if (isDelayedUpdate) doDelayedUpdate();
        if (sorter != null) row = sorter.getRootIndex(row);
        return wrappedModel.getValueAt(row, column);
    }

    public void setValueAt(Object aValue, int row, int column) {
        // Like getValueAt, the row is mapped to the model row before writing.
        if (isDelayedUpdate) doDelayedUpdate();
        if (sorter != null) row = sorter.getRootIndex(row);
        wrappedModel.setValueAt(aValue, row, column);
    }

    public int getRowCount() {
        // Runs a pending update so the count matches what getValueAt will map.
        if (isDelayedUpdate) doDelayedUpdate();
        return size;
    }

    public int getColumnCount() {
        return wrappedModel.getColumnCount();
    }

    public Class getColumnClass(int column) {
        return wrappedModel.getColumnClass(column);
    }

    public String getColumnName(int column) {
        return wrappedModel.getColumnName(column);
    }
    /**
     * Icons are loaded once per class and shared by every sorter.
     */
    private static final ImageIcon ascendingSortedIcon = ResourceManager.getIcon("sort/sorted-ascending.gif");
    private static final ImageIcon descendingSortedIcon = ResourceManager.getIcon("sort/sorted-descending.gif");
    private static final ImageIcon unsortedIcon = ResourceManager.getIcon("sort/sorted-gray.gif");

    /**
     * One instance renders every column header and returns itself, so all of its state is set
     * again on each call.
     */
    private final class HeaderCellRenderer extends JComponent implements TableCellRenderer {
        JLabel jlText, jlIcon;

        public HeaderCellRenderer() {
            super();
            jlText = new JLabel();
            jlIcon = new JLabel();
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(Box.createHorizontalGlue());
            add(jlText);
            add(Box.createHorizontalStrut(6));
            add(jlIcon);
            add(Box.createHorizontalGlue());
            setOpaque(true);
        }

        /**
         * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
         */
        public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // copy the appearance
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    jlText.setForeground(header.getForeground());
                    jlText.setBackground(header.getBackground());
                    jlText.setFont(header.getFont());
                }
            }
            jlText.setText((value == null) ? "" : value.toString());
            // sortedColumn holds a model index, so the view column is converted. This keeps the
            // icon on the right column after columns are reordered.
            int modelColumn = (table != null) ? table.convertColumnIndexToModel(column) : column;
            if (modelColumn == sortedColumn)
                jlIcon.setIcon(sortedAscending ? ascendingSortedIcon : descendingSortedIcon);
            else
                jlIcon.setIcon(unsortedIcon);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * A sorter serves at most one table. The renderer is set only on the columns the table has at
     * this moment.
     */
    public void associateWithTable(JTable table) {
        if (this.table != null)
            throw new IllegalStateException("TableSorter cannot be associated with more than one table");
        this.table = table;
        modifyTableHeaderRenderer(table);
        table.setColumnSelectionAllowed(false);
        // add listeners
        table.getTableHeader().addMouseListener(clickDelegate);
        table.getTableHeader().addMouseMotionListener(clickDelegate);
    }

    /**
     * remove the TableSorter from the table
     */
    public void removeFromTable() {
        // Only the mouse listeners are removed. The header renderers stay installed, and the
        // sorter can then be associated with another table.
        if (table != null) {
            // remove listeners
            table.getTableHeader().removeMouseListener(clickDelegate);
            table.getTableHeader().removeMouseMotionListener(clickDelegate);
            table = null;
        }
    }

    /**
     * Sets the sorting header renderer on every column of the table.
     */
    private void modifyTableHeaderRenderer(javax.swing.JTable table) {
        // bevi ve header kazdeho stlpca a nastavi mu header renderer
        javax.swing.table.TableColumnModel columns = table.getColumnModel();
        // jediny v celej tabulke
        javax.swing.table.TableCellRenderer renderer = new HeaderCellRenderer();
        // Every column gets the same renderer instance.
        for (int i = columns.getColumnCount() - 1; i >= 0; i--) {
            javax.swing.table.TableColumn column = columns.getColumn(i);
            column.setHeaderRenderer(renderer);
        }
    }

    /**
     * This class delegates mouse & mouse motion events of the table header
     */
    private final class ClickDelegate implements java.awt.event.MouseListener,
            java.awt.event.MouseMotionListener {
        /**
         * A sort is triggered only when press and release land on the same header column without a
         * drag or resize in between. NONE means no press is pending.
         */
        int pressedColumn = NONE;

        /**
         * Returns NONE outside the header. JTable passes a negative column through the conversion
         * unchanged, so a point between columns also yields -1, which equals NONE.
         */
        private int getHeaderColumnAt(java.awt.Point p) {
            // get the header of the table
            JTableHeader header = table.getTableHeader();
            if (!header.contains(p)) return NONE;
            // find the column mouse is over and convert its index to model index
            return table.convertColumnIndexToModel(header.columnAtPoint(p));
        }

        public void mouseClicked(java.awt.event.MouseEvent e) {
        }

        public void mouseEntered(java.awt.event.MouseEvent e) {
        }

        public void mouseExited(java.awt.event.MouseEvent e) {
        }

        public void mousePressed(java.awt.event.MouseEvent e) {
            pressedColumn = getHeaderColumnAt(e.getPoint());
        }

        public void mouseReleased(java.awt.event.MouseEvent e) {
            // Clicks on the header of an empty table are ignored.
            if (table.getRowCount() == 0) return;
            if (pressedColumn == NONE) return;
            // get the header of the table
            int col = getHeaderColumnAt(e.getPoint());
            if (col == NONE || col != pressedColumn) return;
            // if yes, change its sort mode
            int oldColumn = getSortedColumn();
            boolean oldOrder = isSortedAscending();
            int newColumn = col;
            // A new column starts ascending, and the same column toggles. For example, ascending
            // on column 2 with a click on 2 becomes descending, while a click on 3 gives
            // ascending. The sort runs at once unless delayed updates are on.
            boolean newOrder = newColumn != oldColumn || !oldOrder;
            // sort by new column
            TableSorter.this.setSortedColumn(newColumn, newOrder, !useDelayedUpdate);
        }

        /**
         * Leaving the pressed column, moving a column or resizing one cancels the pending click.
         */
        public void mouseDragged(java.awt.event.MouseEvent e) {
            if (pressedColumn != NONE) {
                // check for column move
                JTableHeader header = table.getTableHeader();
                if (getHeaderColumnAt(e.getPoint()) != pressedColumn ||
                        header.getDraggedColumn() != null ||
                        header.getResizingColumn() != null)
                    pressedColumn = NONE;
            }
        }

        public void mouseMoved(java.awt.event.MouseEvent e) {
        }
    }

    /**
     * -1 means no column, the same value JTable uses for no column.
     */
    private static final int NONE = -1;
    // size of the table
    private int size = 0;
    // table that TableSorter is working for
    private JTable table = null;
    private final ClickDelegate clickDelegate = new ClickDelegate();
    // model which is wrapped inside TableSorter
    private final TableModel wrappedModel;
    // sorter to order few root objectes
    private SortedDataMapper
            sorter = null;
    // sort order (rising, falling)
    private boolean
            sortedAscending = true;
    // sorted column. <code>NONE</code> if the table is not sorted
    private int
            sortedColumn = NONE;
    // comparators that are used to compare items in particular column. If not present
    // default comparator for data stored in column is used
    private HashMap
            comparatorsForColumns = null;

    /**
     * add comparator for particular column. The comparator is used when sorting the column instead of
     * the default sort rules for the class of the column.
     * @param column column index
     * @param c comparator to use
     */
    public void setComparatorForColumn(int column, Comparator c) {
        // The map is created on the first call only.
        if (comparatorsForColumns == null)
            comparatorsForColumns = new HashMap();

        // A later call for the same column replaces the comparator. A null comparator makes the
        // column fall back to the rules for its class.
        comparatorsForColumns.put(new Integer(column), c);
    }

    /**
     * return comparator in order to use it for comparing items in specified column
     * @param column column index
     * @return comparator for given column or <code>null</code> if default comparator should be used
     */
    public Comparator getComparatorForColumn(int column) {
        if (comparatorsForColumns == null) return null;
        return (Comparator) comparatorsForColumns.get(new Integer(column));
    }

    /*
     * This method will sort model according to column <code>sortedColumn</code>.
     * This method is sometimes called implicitly.
     */
    private void performUpdate() {
        // size must be read first, because the mapper's data set reports it as its size.
        size = wrappedModel.getRowCount();
        // With no sorted column, an existing mapper is only refreshed to the current rows and no
        // sorting happens.
        if (sortedColumn != NONE) {
            // lazy initialization of sorter
            if (sorter == null)
                sorter = createSorter();
            Comparator cmp = null;
            if (comparatorsForColumns != null)
                cmp = getComparatorForColumn(sortedColumn);
            // A column comparator takes precedence over the rules for the column class.
            if (cmp != null)
                sorter.setComparator(cmp);
            else
                sorter.setSortRulesForClass(wrappedModel.getColumnClass(sortedColumn));
            sorter.sort();
            // Descending order is produced by reversing the ascending sort.
            if (!sortedAscending) sorter.turnAround();
        } else
            // lazy forced updating of the model wrapped by TableSorter
            if (sorter != null) sorter.update();
    }
    /**
     * isDelayedUpdate marks a pending update. useDelayedUpdate chooses whether model events defer
     * the update or apply it at once.
     */
    private boolean
            isDelayedUpdate = false;
    private boolean
            useDelayedUpdate = false;

    /**
     * set value whether or not to use delayed updates. If set, then updates are not processed when the
     * update event appears on input, but during processing of client request e.g. during the request
     * of view to model mapping.
     * @param value if the delayed updates should be used
     */
    public void setUseDelayedUpdate(boolean value) {
        // Only later model events are affected. An update already pending stays pending until the
        // next read.
        useDelayedUpdate = value;
    }

    /*
     * Creates the mapper that orders the rows by the values of the sorted column.
     */
    private SortedDataMapper createSorter() {
        // The data set reads the current size, sorted column and cell values through the wrapped
        // model each time it is asked.
        return new SortedDataMapper(new SortedDataMapper.DataSet() {
            public int size() {
                return TableSorter.this.size;
            }

            public Object get(int index) {
                return TableSorter.this.wrappedModel.getValueAt(index, TableSorter.this.sortedColumn);
            }
        });
    }

    /*
     * This method performes delayed update if is registered
     */
    private void doDelayedUpdate() {
        performUpdate();
        // The flag is cleared only after the update has completed.
        isDelayedUpdate = false;
    }

    public TableModel getWrappedModel() {
        return wrappedModel;
    }
    private ListenerProxy listenerProxy;

    /**
     * Perform deinitialization. After dispose nobody should listen on this object.
     */
    public void dispose() {
        // A second call does nothing. Header listeners stay until removeFromTable.
        if (listenerProxy != null) {
            wrappedModel.removeTableModelListener(listenerProxy);
            listenerProxy = null;
        }
    }

    private static final class ListenerProxy implements TableModelListener {
        final TableModel observedModel;
        final WeakReference targetRef;

        ListenerProxy(TableModel observedModel, TableModelListener target) {
            this.observedModel = observedModel;
            this.targetRef = new WeakReference(target);
        }

        /**
         * The first event after the sorter is collected unregisters the proxy, so later events no
         * longer reach it.
         */
        TableModelListener getTarget() {
            TableModelListener target = (TableModelListener) targetRef.get();
            if (target != null)
                return target;
            else {
                // weak reference to target was erased, remove the listener from the model too
                observedModel.removeTableModelListener(this);
                return null;
            }
        }

        public void tableChanged(TableModelEvent e) {
            TableModelListener target = getTarget();
            if (target != null)
                target.tableChanged(e);
        }
    }
}
