/*
 * Tests the selectors built over set, list and tree models: table, list made by SwingFactory,
 * tree, cascade and switchable. The words helper builds a static string set. The table helper puts
 * that set into a sorted list model, a one-column table and a TableSelector, limited by an
 * optional selectable set. The listen helper attaches one Recorder for both selection and
 * object-selection events, and the tests compare its take() text against the expected sequence.
 * Most tests run their whole body inside Swing.run. The tree test builds through Swing.call and
 * polls expansion with Swing.waitFor between steps.
 */
package torn.omea.gui.selectors;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.framework.models.DefaultColumnModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.Recorder;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.lists.StaticListModel;
import torn.omea.gui.models.presentation.MatrixPresentation;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.SetsTest;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.swing.ObjectTransferBorder;
import torn.omea.gui.swing.SwingFactory;
import torn.omea.gui.swing.SwingModels;

import static org.junit.jupiter.api.Assertions.*;

/** Selectors: table, list (through SwingFactory), tree, cascade and switchable. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SelectorsTest {

    /**
     * An empty call gives an empty set, which the cascade test uses as detail content that its
     * handler fills later.
     */
    static StaticSetModel<String> words(String... words) {
        return new StaticSetModel<String>(Spaces.string(), Arrays.asList(words));
    }

    /** A sorted one-column table of the words, the selectable ones of which may be chosen. */
    static TableSelector<String> table(StaticSetModel<String> words, ObjectSetModel<String> selectable) {
        // Rows are sorted ascending by the word itself, so for a, b, c, d the word b is row 1,
        // which is what the getSelectedRows checks rely on.
        SetBasedListModel<String> list = new SetBasedListModel<String>(words, Functions.same(String.class), Comparators.default_ascending);
        DefaultColumnModel<String> columns = new DefaultColumnModel<String>(Spaces.string());
        columns.add("Word", Functions.same(String.class), String.class);
        JTable table = new JTable(SwingModels.createTable(list, columns));
        // Tests pass a null selectable set where every row should stay choosable, for example row
        // 1 in the adjusting test.
        return new TableSelector<String>(table, new JScrollPane(table), list, selectable);
    }

    /**
     * The casts let one Object recorder listen to a selector of any element type. Both listeners
     * share the recorder, so a single take() shows set changes and item changes in the order they
     * fired.
     */
    static Recorder listen(Selector<?> selector) {
        Recorder recorder = new Recorder();
        ((Selector<Object>)selector).addSelectionListener(recorder);
        ((Selector<Object>)selector).addObjectSelectionListener(recorder);
        return recorder;
    }

    @Test
    void tableSelectorFollowsTheUserAndTheSelectableSet() throws Exception {
        Swing.run(() -> {
            StaticSetModel<String> selectable = words("a", "b", "c");
            TableSelector<String> selector = table(words("a", "b", "c", "d"), selectable);
            JTable table = selector.getControl();
            Recorder events = listen(selector);
            // With rows a, b, c, d sorted, choosing b must select row 1.
            selector.setSelectedItem("b");
            // The expected text reads as b entering the selection set, then the single item moving
            // from none to b.
            assertEquals("+[b] null>b", events.take());
            assertArrayEquals(new int[] {1}, table.getSelectedRows());
            // This acts as the user would: a plain click on row 2 (c) replaces b.
            table.changeSelection(2, 0, false, false);
            assertEquals("-[b] +[c] b>c", events.take());

            selector.setMultipleSelectionEnabled(true);
            // Drains whatever switching the mode recorded, so the next expectation starts empty.
            events.take();
            // The toggle flag adds row 0 to the selection, so only a is added and the single item
            // stays c.
            table.changeSelection(0, 0, true, false);
            assertEquals("+[a]", events.take());
            assertEquals(new HashSet<String>(Arrays.asList("a", "c")), selector.getSelectedItems());
            assertArrayEquals(new int[] {0, 2}, table.getSelectedRows());

            // Dropping c from the selectable set removes it from the selection, and the single
            // item falls back to a, which is still selected.
            selectable.removeObject("c");
            assertEquals("-[c] c>a", events.take());
            // Making c selectable again restores it to the selection without changing the single
            // item.
            selectable.addObject("c");
            assertEquals("+[c]", events.take());
            selector.setSelectedItems(Collections.<String>emptySet());
            selector.setAutoSelectionEnabled(true);
            selector.autoselect();
            // The clear shows as a removal with an empty addition. autoselect then picks a, the
            // first selectable row in sort order.
            assertEquals("-[a, c] +[] a>null +[a] null>a", events.take());
        });
    }

    @Test
    void itemSelectedBeforeItMaySelectIsSelectedWhenItMay() throws Exception {
        Swing.run(() -> {
            StaticSetModel<String> selectable = words("a");
            TableSelector<String> selector = table(words("a", "b"), selectable);
            // b is not yet selectable, so the request is held and nothing is selected.
            selector.setSelectedItem("b");
            assertNull(selector.getSelectedItem());
            selectable.addObject("b");
            // Once b becomes selectable, the held request is applied.
            assertEquals("b", selector.getSelectedItem());
        });
    }

    @Test
    void endOfAdjustingTellsTheFinalSelection() throws Exception {
        Swing.run(() -> {
            JTable table = table(words("a", "b"), null).getControl();
            final StringBuilder settled = new StringBuilder();
            // Records the selected row only on events that are not adjusting, so intermediate
            // changes are ignored.
            table.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) settled.append(table.getSelectedRow()); });
            table.getSelectionModel().setValueIsAdjusting(true); // a mouse press
            table.changeSelection(1, 0, false, false);
            // Still adjusting, so the change to row 1 is not reported yet.
            assertEquals("", settled.toString());
            table.getSelectionModel().setValueIsAdjusting(false); // the release
            // Ending the adjustment fires one final event carrying row 1.
            assertEquals("1", settled.toString());
        });
    }

    @Test
    void tableSelectorAppliesColumnHintsAndShowsLoadingCellsAsText() throws Exception {
        Swing.run(() -> {
            final HashSet<String> loaded = new HashSet<String>();
            StaticFunction<String, Boolean> longWord = new StaticFunction<String, Boolean>(Spaces.string()) {
                public Boolean getResult(String word) throws ResultUnavailableException {
                    // Until the word is marked loaded, the result is reported as unavailable,
                    // which stands for a value still loading.
                    if (!loaded.contains(word))
                        throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                    return word.length() > 3;
                }
            };
            StaticListModel<String> list = new StaticListModel<String>(Spaces.string(), Arrays.asList("pear"));
            DefaultColumnModel<String> columns = new DefaultColumnModel<String>(Spaces.string());
            DefaultTableCellRenderer wordRenderer = new DefaultTableCellRenderer();
            // The three numbers come back as minimum, preferred and maximum width in the assertion
            // below.
            columns.add("Long", 20, 30, 40, longWord, Boolean.class);
            columns.add("Word", Functions.same(String.class), wordRenderer, String.class);
            JTable table = new JTable(SwingModels.createTable(list, columns));
            // Only constructing the selector is needed here; the assertions check what it applied
            // to the table's columns.
            new TableSelector<String>(table, new JScrollPane(table), list, null);
            TableColumn column = table.getColumnModel().getColumn(0);
            assertEquals(Arrays.asList(20, 30, 40), Arrays.asList(column.getMinWidth(), column.getPreferredWidth(), column.getMaxWidth()));
            // A column given its own renderer keeps it.
            assertSame(wordRenderer, table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1));

            // An unavailable result renders as the text "Loading..." instead of a value.
            assertEquals("Loading...", ((JLabel)table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText());
            loaded.add("pear");
            // After loading, "pear" has length 4, which is more than 3, so the Boolean cell is a
            // checked box.
            assertTrue(((JCheckBox)table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).isSelected());
        });
    }

    @Test
    void listSelectorFromTheFactoryFollowsTheList() throws Exception {
        Swing.run(() -> {
            StaticSetModel<String> words = words("pear", "fig", "kiwi");
            // Sorted ascending, the list reads fig, kiwi, pear at indexes 0, 1, 2.
            SetBasedListModel<String> list = new SetBasedListModel<String>(words, Functions.same(String.class), Comparators.default_ascending);
            // The selectable set has pear, fig and apple, but not kiwi.
            ListSelector<String> selector = SwingFactory.createListSelector(list, new MatrixPresentation<String>(Spaces.string()), words("pear", "fig", "apple"), true);
            JList shown = selector.getControl();
            // The selector's pane is the transfer border wrapped around the list.
            assertSame(selector.getPane(), SwingUtilities.getAncestorOfClass(ObjectTransferBorder.class, shown));
            Recorder events = listen(selector);
            shown.setSelectedIndex(1); // kiwi may not be chosen
            assertEquals("", events.take());
            // Index 2 is pear, which is selectable.
            shown.setSelectedIndex(2);
            assertEquals("+[pear] null>pear", events.take());
            // Adding apple shifts the sorted list to apple, fig, kiwi, pear, and the selection
            // follows pear to index 3.
            words.addObject("apple");
            assertEquals(3, shown.getSelectedIndex());
            selector.setSelectedItem("apple");
            // apple sorts first, so choosing it selects index 0.
            assertEquals(0, shown.getSelectedIndex());
        });
    }

    @Test
    void treeSelectorSelectsAndKeepsNodesExpanded() throws Exception {
        final StaticSetModel<String> paths = words("a", "a.b", "a.b.c", "d");
        // The models and the selector are created on the Swing thread, and Swing.call hands the
        // built object back to the test thread.
        final SetBasedTreeModel tree = Swing.call(() ->
                new SetBasedTreeModel(paths, SetsTest.PARENT, Functions.same(String.class), Comparators.default_ascending));
        final TreeSelector selector = Swing.call(() -> {
            JTree view = new JTree(SwingModels.createTree(tree));
            return new TreeSelector(view, new JScrollPane(view), tree, null);
        });
        final JTree view = selector.getControl();
        final TreePath ab = Swing.call(() -> SwingModels.getTreePath(tree, "a.b"));
        final Recorder events = Swing.call(() -> listen(selector));
        Swing.run(() -> {
            selector.setSelectedItem("a.b.c");
            // Selecting an item selects its path in the tree view.
            assertEquals(SwingModels.getTreePath(tree, "a.b.c"), view.getSelectionPath());
            // A direct view selection, as a user makes it, must reach the selector's listeners
            // too.
            view.setSelectionPath(SwingModels.getTreePath(tree, "d"));
            assertEquals("+[a.b.c] null>a.b.c -[a.b.c] +[d] a.b.c>d", events.take());
        });
        Swing.waitFor(() -> view.isExpanded(ab)); // the selected node was shown
        Swing.run(() -> {
            // Re-sorting rebuilds the content, which at first leaves a.b collapsed.
            tree.sortUsingModels(Functions.same(String.class), Comparators.default_descending);
            assertFalse(view.isExpanded(ab));
            paths.removeObject("d");
            // Removing the selected item d clears the selection, reported only as a change of the
            // single item.
            assertEquals("selection d>null", events.take());
        });
        Swing.waitFor(() -> view.isExpanded(ab)); // expanded again after the new content
    }

    @Test
    void cascadeAndSwitchableSelectorsPassSelectionsOn() throws Exception {
        Swing.run(() -> {
            final StaticSetModel<String> details = words();
            final TableSelector<String> master = table(words("a", "b"), null);
            TableSelector<String> detail = table(details, null);
            // The handler maps a detail item to its first letter for the master. For a master
            // letter, it fills the detail set with that letter followed by 1 and 2, or with
            // nothing for null.
            CascadeSelector cascade = new CascadeSelector(master, detail, new CascadeSelector.CascadeHandler() {
                public void adjustMasterSelector(CascadeSelector selector, Object item) {
                    master.setSelectedItem(item == null ? null : item.toString().substring(0, 1));
                }

                public void adjustDetailSelector(CascadeSelector selector, Object letter) {
                    details.setContent(letter == null ? Collections.<String>emptySet() : Arrays.asList(letter + "1", letter + "2"));
                }
            });
            Recorder events = new Recorder();
            cascade.addObjectSelectionListener(events);
            // Setting b2 selects b on the master, which fills the details with b1 and b2, and then
            // b2 is selected in the detail.
            cascade.setSelectedItem("b2");
            assertEquals("null>b2", events.take());
            assertEquals("b", master.getSelectedItem());
            // The cascade exposes the detail selector's transfer model as its own.
            assertSame(detail.getTransferModel(), cascade.getTransferModel());
            detail.setSelectedItem("b1");
            // Choosing a replaces the details with a1 and a2, so b1 disappears and the cascade's
            // item becomes null.
            master.setSelectedItem("a");
            assertEquals("b2>b1 b1>null", events.take());
            assertEquals(Arrays.asList("a1", "a2"), Arrays.asList(details.getObjects().toArray()));

            SwitchableSelector switchable = new SwitchableSelector();
            Recorder switched = listen(switchable);
            // With nothing wrapped, there is no transfer model.
            assertNull(switchable.getTransferModel());
            // Wrapping a selector reports its current item a as a selection change.
            switchable.setWrappedSelector(master);
            assertEquals("selection null>a", switched.take());
            assertSame(master.getTransferModel(), switchable.getTransferModel());
            master.setSelectedItem("b");
            switchable.setWrappedSelector(null);
            // Changes in the wrapped master pass through; unwrapping reports the item leaving and
            // drops the transfer model.
            assertEquals("-[a] +[b] a>b selection b>null", switched.take());
            assertNull(switchable.getTransferModel());

            JLabel pane = new JLabel();
            // The returned selector shows the new pane but sends selection calls on to the master.
            Selector<String> replaced = ComponentFactory.replaceSelectorPane(master, pane);
            assertSame(pane, replaced.getPane());
            replaced.setSelectedItem("a");
            assertEquals("a", master.getSelectedItem());
        });
    }
}
