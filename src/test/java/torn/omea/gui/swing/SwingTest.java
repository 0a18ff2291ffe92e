/*
 * Tests the Swing adapters: renderers driven by presentations for lists, tables and trees, list,
 * table and tree models that follow their source models, and the states of ObjectTransferBorder.
 * The find and label helpers locate parts of a compound cell by their exact text, not by position.
 * label also fails the test, naming the missing text, when no such label exists. Each test works
 * on the Swing thread through Swing.run or Swing.call, and the border test also polls with
 * Swing.waitFor.
 */
package torn.omea.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.framework.models.DefaultColumnModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.lists.StaticListModel;
import torn.omea.gui.models.presentation.CompoundPresentation;
import torn.omea.gui.models.presentation.MatrixPresentation;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.models.trees.StaticTreeModel;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.gui.models.trees.ObjectTreeModel.ROOT;

/** Presentations and cell renderers, the Swing adapters, the loading-state border. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SwingTest {

    /**
     * Searches depth first and returns the first match in child order, or null. A JLabel whose
     * text does not match is still searched as a container.
     */
    static JLabel find(Component component, String text) {
        if (component instanceof JLabel && text.equals(((JLabel)component).getText()))
            return (JLabel)component;
        if (component instanceof Container)
            for (Component child : ((Container)component).getComponents()) {
                JLabel label = find(child, text);
                if (label != null)
                    return label;
            }
        return null;
    }

    static JLabel label(Component cell, String text) {
        JLabel label = find(cell, text);
        assertNotNull(label, text);
        return label;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void presentationsShowInListTableAndTreeCells() throws Exception {
        Swing.run(() -> {
            MatrixPresentation<String> words = new MatrixPresentation<String>(Spaces.string());
            // Uppercases the title. An empty word is treated as not yet loaded, so its cell shows
            // the loading text.
            words.setTitle(new StaticFunction<String, String>(Spaces.string()) {
                public String getResult(String word) throws ResultUnavailableException {
                    if (word.isEmpty())
                        throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                    return word.toUpperCase();
                }
            });
            words.setInfo(Functions.toString(new BeanFunction<String, Integer>(String.class, "length")));
            words.setColor(Functions.<String, Color>fixed(Color.RED));
            words.setStyle(Functions.<String, Integer>fixed(Font.BOLD));
            // Combines the string presentation with one for Integer values, so a single renderer
            // serves both element types.
            ObjectPresentation both = new CompoundPresentation(words, new MatrixPresentation<Integer>(Spaces.javaClass(Integer.class)));

            JList<Object> list = new JList<Object>();
            ListCellRenderer<Object> listRenderer = SwingModels.createListRenderer(both);
            // For "fig", the title is "FIG" and the info is the length 3, shown as "(3)", both in
            // the same cell.
            Component cell = listRenderer.getListCellRendererComponent(list, "fig", 0, false, false);
            assertEquals(Color.RED, label(cell, "FIG").getForeground());
            assertTrue(label(cell, "FIG").getFont().isBold());
            label(cell, "(3)");
            // 42 is an Integer, so the string presentation's bold style does not apply to it.
            assertFalse(label(listRenderer.getListCellRendererComponent(list, 42, 1, false, false), "42").getFont().isBold());
            label(listRenderer.getListCellRendererComponent(list, "", 2, false, false), "Loading ...");
            // 1.5 is neither a String nor an Integer, and it still appears as its plain text.
            label(listRenderer.getListCellRendererComponent(list, 1.5, 3, false, false), "1.5");

            // The table and tree renderers use the same presentation, so the same labelled parts
            // must appear in their cells.
            cell = SwingModels.createTableRenderer(both).getTableCellRendererComponent(new JTable(), "fig", true, false, 0, 0);
            assertEquals(Color.RED, label(cell, "FIG").getForeground());
            label(cell, "(3)");
            cell = SwingModels.createTreeRenderer(both).getTreeCellRendererComponent(new JTree(), "fig", false, false, true, 0, false);
            assertTrue(label(cell, "FIG").getFont().isBold());
            label(cell, "(3)");
        });
    }

    @Test
    void listAndTableFollowTheirModel() throws Exception {
        Swing.run(() -> {
            StaticSetModel<String> words = new StaticSetModel<String>(Spaces.string(), Arrays.asList("pear", "fig"));
            // Sorted ascending, fig is index 0 and pear is index 1 in both the list and the table.
            SetBasedListModel<String> sorted = new SetBasedListModel<String>(words, Functions.same(String.class), Comparators.default_ascending);
            JList<?> list = new JList<Object>(SwingModels.createList(sorted, new MatrixPresentation<String>()));
            DefaultColumnModel<String> columns = new DefaultColumnModel<String>(Spaces.string());
            columns.add("Word", Functions.same(String.class), String.class);
            columns.add("Length", new BeanFunction<String, Integer>(String.class, "length"), Integer.class);
            JTable table = new JTable(SwingModels.createSortableTable(sorted, columns));
            list.setSelectedIndex(1);
            table.setRowSelectionInterval(1, 1);
            // After adding apple and removing fig, the order is apple, pear. The selections stay
            // on pear, still at index 1, and row 0 holds apple with length 5.
            words.addObject("apple");
            words.removeObject("fig");
            assertEquals("pear", list.getSelectedValue());
            assertEquals(1, table.getSelectedRow());
            assertEquals(2, list.getModel().getSize());
            assertEquals("pear", table.getValueAt(1, 0));
            assertEquals(5, table.getValueAt(0, 1));

            words.addObject("banana");
            ((ExtendedTableModel)table.getModel()).sortTable(1, true);
            assertEquals(Arrays.asList("pear", "apple", "banana"), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(1, 0), list.getModel().getElementAt(2)));
            assertTrue(((ExtendedTableModel)table.getModel()).isSortingEnabled());
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void treeFollowsItsModelAndPresentation() throws Exception {
        Swing.run(() -> {
            // The array lets the lambda-free anonymous function read a title suffix that changes
            // after the tree is built.
            final String[] mark = {""};
            DynamicFunction<String, String> title = new DynamicFunction<String, String>() {
                public String getResult(String node) { return node + mark[0]; }
            };
            MatrixPresentation<String> shown = new MatrixPresentation<String>(Spaces.string());
            shown.setTitle(title);
            StaticTreeModel tree = new StaticTreeModel(Comparators.default_ascending);
            tree.addChild(ROOT, "a");
            tree.addChild("a", "a.x");
            // The tree is root, then a with child a.x, then b added later.
            JTree view = new JTree(SwingModels.createTree(tree, shown));
            view.setCellRenderer(SwingModels.createTreeRenderer(shown));
            TreePath a = SwingModels.getTreePath(tree, "a");
            view.expandPath(a);
            tree.addChild(ROOT, "b");
            // Root, a, a.x and b make 4 rows, since a was expanded before b was added.
            assertEquals(4, view.getRowCount());
            tree.remove("a");
            assertEquals(2, view.getRowCount());
            // Removing a leaves root and b, and the expansion state of the removed path is
            // forgotten.
            assertFalse(view.hasBeenExpanded(a));

            TreePath b = SwingModels.getTreePath(tree, "b");
            int width = view.getPathBounds(b).width;
            mark[0] = " and more";
            // allObjectsChanged tells the view every title changed, so the longer text widens the
            // row for b.
            title.allObjectsChanged();
            assertTrue(view.getPathBounds(b).width > width);
        });
    }

    @Test
    void borderShowsTheLoadingState() throws Exception {
        final ObjectTransferSupport transfers = new ObjectTransferSupport();
        final ObjectTransferBorder border = Swing.call(() -> {
            // A transfer already running when the border is created must show the waiting
            // indicator at once.
            transfers.transferStarted();
            JLabel content = new JLabel("content");
            ObjectTransferBorder loading = new ObjectTransferBorder(content, transfers);
            assertSame(ObjectTransferBorder.waitingIndicator.getBorder(loading.getBackground()), loading.getBorder());
            // The border adds 4 pixels to the content's preferred width.
            assertEquals(content.getPreferredSize().width + 4, loading.getPreferredSize().width);
            transfers.transferCompleted();
            assertSame(ObjectTransferBorder.readyIndicator.getBorder(loading.getBackground()), loading.getBorder());
            return loading;
        });
        // The ready indicator is shown first, then replaced by the empty border, so the test polls
        // for it.
        Swing.waitFor(() -> border.getBorder() == ObjectTransferBorder.emptyBorder);
        Swing.run(() -> {
            transfers.transferStarted();
            // A failed transfer switches to the failed indicator.
            transfers.transferFailed();
            assertSame(ObjectTransferBorder.failedIndicator.getBorder(border.getBackground()), border.getBorder());

            // with no presentation, the border of a list selector follows the list alone
            StaticListModel<String> list = new StaticListModel<String>(Spaces.string());
            // The list model's own transfer state drives the pane's border here.
            list.transferStarted();
            JComponent pane = SwingFactory.createListSelector(list, null, null, true).getPane();
            assertSame(ObjectTransferBorder.waitingIndicator.getBorder(pane.getBackground()), pane.getBorder());
        });
    }
}
