/*
 * These tests drive the list-style components on a real screen: a tree combo box, a
 * multiple-choice list and its popup, popup panes and popup lists, and an editable list. Each test
 * builds its components on the event thread through Swing.call or Swing.run. Where layout or
 * popups matter, it shows them with show and waits until they are showing. It then acts and
 * asserts inside a single event-thread block, so no repaint or event runs between a step and its
 * check.
 */
package torn.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Tree combo box, multiple-choice list, pop-ups, editable list. */
class ListsTest {

    /**
     * Disposing every window after each test keeps a leftover popup from being found by
     * Swing.window in the next test.
     */
    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /**
     * Must run on the event thread; the frame becomes visible asynchronously, which is why callers
     * follow it with Swing.waitFor on isShowing.
     */
    static JFrame show(JComponent c) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(c);
        frame.setBounds(100, 100, 300, 200);
        frame.setVisible(true);
        return frame;
    }

    @Test
    void treeComboBoxSelectsFromThePopupTree() throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode leaf = new DefaultMutableTreeNode("leaf");
        root.add(leaf);
        JTree tree = Swing.call(() -> new JTree(root));
        JTreeComboBox combo = Swing.call(() -> new JTreeComboBox(tree));
        List<String> commands = new ArrayList<>();
        Swing.run(() -> {
            combo.addActionListener(e -> commands.add(e.getActionCommand()));
            show(combo);
        });
        // showPopup needs the combo on screen to position its popup, so the test waits up to 10 s
        // before opening it.
        Swing.waitFor(combo::isShowing);
        Swing.run(() -> {
            combo.showPopup();
            assertTrue(combo.popup.isVisible());
            // The Enter action is looked up in the pane's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map
            // and invoked directly with a null event, because a real key press would need keyboard
            // focus.
            tree.setSelectionPath(new TreePath(new Object[] {root, leaf}));
            JComponent treePane = combo.popup.getPane();
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            Object key = treePane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(enter);
            treePane.getActionMap().get(key).actionPerformed(null);
            // Committing leaf is expected to set it as the selected item, hide the popup and fire
            // exactly one action, whose command is "selectedItemChanged".
            assertSame(leaf, combo.getSelectedItem());
            assertFalse(combo.popup.isVisible());
            assertEquals(Arrays.asList("selectedItemChanged"), commands);
            // A programmatic selection also fires an action, bringing the count to two.
            combo.setSelectedItem(root);
            assertEquals(2, commands.size());
        });
    }

    @Test
    void multipleChoiceListKeepsSelectedItemsInStep() throws Exception {
        Swing.run(() -> {
            DefaultListModel items = new DefaultListModel();
            for (String s : new String[] {"b", "a", "d", "c"})
                items.addElement(s);
            MultipleChoiceList list = new MultipleChoiceList(items);
            List<Integer> events = new ArrayList<>();
            list.addMultipleSelectionListener(new MultipleSelectionListener() {
                public void itemSelected(MultipleSelectionEvent e) { events.add(e.getType()); }
                public void itemDeselected(MultipleSelectionEvent e) { events.add(e.getType()); }
                public void selectionChanged(MultipleSelectionEvent e) { events.add(e.getType()); }
            });
            // The two selectItem calls should each report ITEM_SELECTED. The unknown "x" is
            // ignored and reports nothing.
            list.selectItem("c");
            list.selectItem("b");
            list.selectItem("x");                 // not an item: nothing happens
            // getSelectedItems follows model order (b, a, d, c), so "b" precedes "c" regardless of
            // selection order.
            assertEquals(Arrays.asList("b", "c"), list.getSelectedItems());
            JList shown = Swing.find(list, JList.class);
            // The inner JList is expected to show the selected items sorted, so "b" is at row 0.
            assertEquals("b", shown.getModel().getElementAt(0));   // the list shows them sorted
            // Removing an item from the model must also drop it from the selection. Between the
            // per-item events and the final ITEM_DESELECTED, these model and bulk changes report
            // exactly two SELECTION_CHANGED events.
            items.removeElement("b");
            assertEquals(Arrays.asList("c"), list.getSelectedItems());
            // Inserting "e" first makes the model e, a, d, c, so the selection reads "e", "a" in
            // model order, while the sorted display puts "a" first.
            items.add(0, "e");
            list.setSelectedItems(new Object[] {"e", "a"});
            assertEquals(Arrays.asList("e", "a"), list.getSelectedItems());
            assertEquals("a", shown.getModel().getElementAt(0));
            assertTrue(list.isItemSelected("a"));
            list.deselectItem("a");
            assertEquals(Arrays.asList(
                MultipleSelectionEvent.ITEM_SELECTED, MultipleSelectionEvent.ITEM_SELECTED,
                MultipleSelectionEvent.SELECTION_CHANGED, MultipleSelectionEvent.SELECTION_CHANGED,
                MultipleSelectionEvent.ITEM_DESELECTED), events);
        });
    }

    @Test
    void multipleChoiceListAddsFromItsPopup() throws Exception {
        DefaultListModel items = new DefaultListModel();
        items.addElement("one");
        items.addElement("two");
        // Before any selection, the popup offers both items.
        MultipleChoiceList list = Swing.call(() -> new MultipleChoiceList(items));
        Swing.run(() -> show(list));
        Swing.waitFor(list::isShowing);
        Swing.run(() -> {
            list.showPopup();
            // The popup is located as the first showing JWindow, which relies on closeWindows
            // having removed earlier ones.
            JList popupList = Swing.find(Swing.window(javax.swing.JWindow.class), JList.class);
            assertEquals(2, popupList.getModel().getSize());
            popupList.setSelectedIndex(1);
            // The key event is dispatched synchronously with row 1 selected. Afterwards "two" is
            // chosen and the popup offers one item, so chosen items leave the popup.
            popupList.dispatchEvent(new KeyEvent(popupList, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            assertEquals(Arrays.asList("two"), list.getSelectedItems());
            assertEquals(1, popupList.getModel().getSize());
        });
    }

    @Test
    void popupsShowOnScreenAndHide() throws Exception {
        JLabel owner = Swing.call(() -> new JLabel("owner"));
        Swing.run(() -> show(owner));
        Swing.waitFor(owner::isShowing);
        Swing.run(() -> {
            PopupPane popup = new PopupPane(owner, new JLabel("popup"));
            // The requested position lies off screen, and the window is expected to be moved to
            // non-negative coordinates.
            popup.show(new Point(-500, -500));
            Window window = javax.swing.SwingUtilities.getWindowAncestor(popup.getPane());
            assertTrue(popup.isVisible() && window.isShowing());
            assertTrue(window.getX() >= 0 && window.getY() >= 0);   // moved onto the screen
            popup.hide();
            assertFalse(popup.isVisible() || window.isShowing());

            JList list = new JList(new Object[] {"x", "y", "z"});
            PopupList popupList = new PopupList(owner, list);
            // The visible row count is expected to equal the item count, 3, and showing this popup
            // must not reshow the earlier one.
            popupList.show(new Point(10, 10));
            assertEquals(3, list.getVisibleRowCount());
            assertTrue(popupList.isVisible() && !popup.isVisible());
            // A plain mouse move over row 2 (x 1, y one pixel below the row's top) is expected to
            // select "z" without a click.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_MOVED, 0, 0,
                1, list.indexToLocation(2).y + 1, 0, false));
            assertEquals("z", list.getSelectedValue());
            popupList.hide();
        });
    }

    @Test
    void editableListReportsTheEditedValue() throws Exception {
        DefaultListModel model = new DefaultListModel();
        model.addElement("first");
        model.addElement("second");
        JEditableList list = Swing.call(() -> new JEditableList(model));
        List<Object> edits = new ArrayList<>();
        Swing.run(() -> {
            list.setEditListener((index, value) -> edits.add(index + "=" + value));
            show(list);
        });
        Swing.waitFor(list::isShowing);
        Swing.run(() -> {
            // A BUTTON1 event with click count 2, 2 pixels inside row 1, starts editing. The
            // editor is expected to be a JTextField pre-filled with "second".
            Point p = list.indexToLocation(1);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 2, p.y + 2, 2, false,
                MouseEvent.BUTTON1));
            JTextField editor = (JTextField)list.editorComponent;
            assertEquals("second", editor.getText());
            editor.setText("changed");
            editor.postActionEvent();             // Enter
            // The edit listener receives the row index and the new text, and editedAtIndex is back
            // to -1 once the edit is committed.
            assertEquals(Arrays.asList("1=changed"), edits);
            assertEquals(-1, list.editedAtIndex);
        });
    }

    @Test
    void editableListStartsWithAnEmptyModel() throws Exception {
        // The no-argument constructor is expected to provide an empty model of size 0.
        JEditableList list = Swing.call(() -> new JEditableList());
        assertEquals(0, list.getModel().getSize());
    }
}
