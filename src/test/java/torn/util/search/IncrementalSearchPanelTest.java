/*
 * These tests check that IncrementalSearchPanel selects the first matching item as the text
 * changes, in a JList and in a JTree, each wrapped by SearchUtils.searchable. Both tests run on
 * the event thread through invokeAndWait. The first test reuses one panel for both components by
 * swapping its searchable. The second checks that a tree search passed true, starting from a
 * selection, finds a match that lies before that selection.
 */
package torn.util.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class IncrementalSearchPanelTest {
    @Test
    void typingSelectsTheFirstMatchingItemOfAListAndATree() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JList list = new JList(new Object[] { "apple", "Banana", "blueberry", "cherry" });
            IncrementalSearchPanel panel = new IncrementalSearchPanel(SearchUtils.searchable(list, false));
            panel.setText("b");
            // "b" selects "Banana" (index 1) rather than "blueberry" (index 2), so the match
            // ignores case.
            assertEquals(1, list.getSelectedIndex());
            panel.setText("bl");
            // Typing more text moves the selection on: "bl" no longer matches "Banana", so
            // "blueberry" (index 2) is selected.
            assertEquals(2, list.getSelectedIndex());

            DefaultMutableTreeNode root = new DefaultMutableTreeNode("fruit");
            DefaultMutableTreeNode red = new DefaultMutableTreeNode("red");
            root.add(red);
            // "cherry" lies one level down, under "red", so a match here shows the search reaching
            // child nodes.
            red.add(new DefaultMutableTreeNode("cherry"));
            root.add(new DefaultMutableTreeNode("lemon"));
            JTree tree = new JTree(root);
            // The same panel is pointed at the tree, and later text is searched there.
            panel.setSearchable(SearchUtils.searchable(tree, false));
            panel.setText("che");
            assertEquals("cherry", tree.getSelectionPath().getLastPathComponent().toString());
            panel.setText("le");
            assertEquals("lemon", tree.getSelectionPath().getLastPathComponent().toString());
        });
    }

    @Test
    void aTreeSearchFromTheSelectionWrapsToTheTop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("fruit");
            root.add(new DefaultMutableTreeNode("cherry"));
            DefaultMutableTreeNode lemon = new DefaultMutableTreeNode("lemon");
            root.add(lemon);
            JTree tree = new JTree(root);
            // The selection starts on "lemon", the last node, and the only match for "che" lies
            // before it.
            tree.setSelectionPath(new TreePath(lemon.getPath()));
            new IncrementalSearchPanel(SearchUtils.searchable(tree, true)).setText("che");
            // The search begins at the selection, finds nothing after "lemon", and comes back
            // round to "cherry".
            assertEquals("cherry", tree.getSelectionPath().getLastPathComponent().toString());
        });
    }
}
