/*
 * These tests check sorted views over table, list and tree models. TableSorter is driven by header
 * clicks on a live JTable, ListSorter wraps a DefaultListModel, and TreeSorter wraps a
 * DefaultTreeModel with a given comparator. Each test changes the underlying model after sorting,
 * then checks the view's order, its index mapping and the events it forwards. The helpers column,
 * clickHeader and elements read values through the view and simulate header clicks.
 */
package torn.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Sorted views of table, list and tree models. */
class SortersTest {

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /**
     * Values are read through the table's model, which here is the sorter, so they come out in
     * view order.
     */
    static List<Object> column(JTable table, int column) {
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++)
            values.add(table.getValueAt(row, column));
        return values;
    }

    /**
     * A press and a release with BUTTON1, 5 pixels inside the header cell, are dispatched
     * synchronously, so this must run on the event thread.
     */
    static void clickHeader(JTableHeader header, int column) {
        Rectangle r = header.getHeaderRect(column);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
            header.dispatchEvent(new MouseEvent(header, id, 0, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void tableSorterSortsOnHeaderClicks() throws Exception {
        // The data is chosen so text and value orders differ: as strings "10" sorts before "2",
        // and a plain String comparison puts "C" before "a".
        DefaultTableModel model = new DefaultTableModel(new Object[][] {
            {"b", new Integer(2)}, {"C", new Integer(10)}, {"a", new Integer(1)}}, new Object[] {"name", "n"});
        JTable table = Swing.call(() -> {
            TableSorter sorter = new TableSorter(model);
            JTable t = new JTable(sorter);
            sorter.associateWithTable(t);
            JFrame frame = new JFrame();
            frame.getContentPane().add(new JScrollPane(t));
            frame.pack();
            frame.setVisible(true);
            return t;
        });
        Swing.waitFor(table::isShowing);
        Swing.run(() -> {
            // The first click on a column sorts it ascending, and a second click on the same
            // column reverses it.
            clickHeader(table.getTableHeader(), 1);
            assertEquals(Arrays.asList(1, 2, 10), column(table, 1));      // numbers, not text
            clickHeader(table.getTableHeader(), 1);
            assertEquals(Arrays.asList(10, 2, 1), column(table, 1));
            // Column 0 is expected in case-insensitive collator order, so "C" comes last.
            clickHeader(table.getTableHeader(), 0);
            assertEquals(Arrays.asList("a", "b", "C"), column(table, 0));  // collator order
            // A row added after sorting is appended unsorted at the end, and the sorter then
            // reports isSorted as false.
            model.addRow(new Object[] {"0", new Integer(0)});
            assertEquals(Arrays.asList("a", "b", "C", "0"), column(table, 0));   // added at the end
            assertFalse(((TableSorter)table.getModel()).isSorted());
            // Removing model row 0 ("b") drops it from the view and leaves the rest in place. The
            // model is then C, a, 0, and "0" sits at index 2 both in the model and in the view.
            model.removeRow(0);                                            // "b"
            assertEquals(Arrays.asList("a", "C", "0"), column(table, 0));
            assertEquals(2, ((TableSorter)table.getModel()).getSortedIndex(2));
            // This click on column 0 is expected to re-sort ascending, putting "0" before the
            // letters.
            clickHeader(table.getTableHeader(), 0);
            assertEquals(Arrays.asList("0", "a", "C"), column(table, 0));
        });
    }

    /**
     * Reads through the plain ListModel interface, so it works for both the sorter and a raw
     * model.
     */
    static List<Object> elements(javax.swing.ListModel model) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++)
            values.add(model.getElementAt(i));
        return values;
    }

    @Test
    void listSorterFollowsTheList() throws Exception {
        DefaultListModel model = new DefaultListModel();
        for (String s : new String[] {"c", "a", "b"})
            model.addElement(s);
        ListSorter sorter = new ListSorter(model);
        List<String> events = new ArrayList<>();
        sorter.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) { events.add("added"); }
            public void intervalRemoved(ListDataEvent e) { events.add("removed " + e.getIndex0()); }
            public void contentsChanged(ListDataEvent e) { events.add("changed"); }
        });
        // Ascending by default. getRootIndex(0) is 1 because sorted "a" sits at model index 1 in
        // c, a, b.
        assertEquals(Arrays.asList("a", "b", "c"), elements(sorter));
        assertEquals(1, sorter.getRootIndex(0));
        // Adding "0" is reported as one contentsChanged. Removing "b", at sorted position 2, is
        // reported as intervalRemoved at index 2, a sorted index.
        model.addElement("0");
        assertEquals(Arrays.asList("0", "a", "b", "c"), elements(sorter));
        model.removeElement("b");
        assertEquals(Arrays.asList("0", "a", "c"), elements(sorter));
        assertEquals(Arrays.asList("changed", "removed 2"), events);
        // Passing false gives descending order: c, a, 0.
        assertEquals(Arrays.asList("c", "a", "0"), elements(new ListSorter(model, false)));
        // A reversed comparator set later re-sorts the existing sorter into the same descending
        // order.
        sorter.setComparator((x, y) -> ((String)y).compareTo((String)x));
        assertEquals(Arrays.asList("c", "a", "0"), elements(sorter));
    }

    @Test
    void treeSorterSortsEveryNode() throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode c = new DefaultMutableTreeNode("c");
        for (DefaultMutableTreeNode n : new DefaultMutableTreeNode[] {c, new DefaultMutableTreeNode("a")})
            root.add(n);
        c.add(new DefaultMutableTreeNode("z"));
        c.add(new DefaultMutableTreeNode("y"));
        DefaultTreeModel model = new DefaultTreeModel(root);
        // Children are compared by their toString text, independently under each node.
        TreeSorter sorter = new TreeSorter(model, (x, y) -> x.toString().compareTo(y.toString()));
        List<String> events = new ArrayList<>();
        sorter.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) { events.add("changed"); }
            public void treeNodesInserted(TreeModelEvent e) { events.add("inserted " + e.getChildIndices()[0]); }
            public void treeNodesRemoved(TreeModelEvent e) { events.add("removed " + e.getChildIndices()[0]); }
            public void treeStructureChanged(TreeModelEvent e) { events.add("structure"); }
        });
        // Under root, "a" precedes "c", and under c, "y" precedes "z". getIndexOfChild answers
        // with sorted positions.
        assertEquals("a", sorter.getChild(root, 0).toString());
        assertEquals("y", sorter.getChild(c, 0).toString());
        assertEquals(1, sorter.getIndexOfChild(root, c));
        DefaultMutableTreeNode b = new DefaultMutableTreeNode("b");
        // "b" is inserted at model index 0 but lands at sorted index 1, between "a" and "c". The
        // forwarded insertion event carries that sorted index.
        model.insertNodeInto(b, root, 0);
        assertEquals(1, sorter.getIndexOfChild(root, b));
        // c is at sorted index 2 among a, b, c, which is the index its removal event reports.
        model.removeNodeFromParent(c);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(sorter.getChild(root, 0).toString(),
                                                            sorter.getChild(root, 1).toString()));
        assertEquals(Arrays.asList("inserted 1", "removed 2"), events);
    }

    @Test
    void treeSorterFollowsChangesOfTheRootAndBelowAChangedNode() throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode c = new DefaultMutableTreeNode("c");
        DefaultMutableTreeNode y = new DefaultMutableTreeNode("y");
        root.add(c);
        c.add(y);
        y.add(new DefaultMutableTreeNode("2"));
        DefaultTreeModel model = new DefaultTreeModel(root);
        TreeSorter sorter = new TreeSorter(model, (a, b) -> a.toString().compareTo(b.toString()));
        assertEquals("c", sorter.getChild(root, 0).toString());
        // nodeChanged on the root fires an event with no child indices. The sorter must cope with
        // it and still serve the unchanged grandchildren.
        model.nodeChanged(root);                      // no child indices
        assertEquals("2", sorter.getChild(y, 0).toString());
        // Adding under y does not notify the model by itself. nodeStructureChanged on y's parent c
        // is expected to make the sorter rebuild that subtree, putting "1" before "2".
        y.add(new DefaultMutableTreeNode("1"));
        model.nodeStructureChanged(c);
        assertEquals("1", sorter.getChild(y, 0).toString());
    }
}
