/*
 * Checks SingleBranchSelectionModel on a tree with root, its children a and b, and a's children a1
 * and a2: all selected paths must share one parent. Adding a sibling grows the selection, adding a
 * path from another branch replaces it, empty or null additions change nothing, and clearing falls
 * back to the root path.
 */
package torn.gui.sel;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;

/** Tree selection limited to the children of one node. */
class SingleBranchSelectionModelTest {

    @Test
    void selectionStaysInOneBranch() throws Exception {
        Swing.run(() -> {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
            DefaultMutableTreeNode a = new DefaultMutableTreeNode("a"), b = new DefaultMutableTreeNode("b");
            DefaultMutableTreeNode a1 = new DefaultMutableTreeNode("a1"), a2 = new DefaultMutableTreeNode("a2");
            root.add(a);
            root.add(b);
            a.add(a1);
            a.add(a2);
            JTree tree = new JTree(root);
            // The model takes the tree it serves and is then installed on it.
            SingleBranchSelectionModel model = new SingleBranchSelectionModel(tree);
            tree.setSelectionModel(model);
            TreePath pa = new TreePath(root).pathByAddingChild(a);
            TreePath pa1 = pa.pathByAddingChild(a1), pa2 = pa.pathByAddingChild(a2);
            TreePath pb = new TreePath(root).pathByAddingChild(b);

            model.setSelectionPath(pa1);
            model.addSelectionPath(pa2);
            // a1 and a2 share parent a, so both stay selected.
            assertEquals(2, model.getSelectionCount());
            model.addSelectionPaths(new TreePath[0]);            // nothing to add: nothing changes
            model.addSelectionPaths(null);
            assertEquals(2, model.getSelectionCount());
            model.addSelectionPath(pb);                          // another branch: only it
            assertArrayEquals(new TreePath[] {pb}, model.getSelectionPaths());
            // pa1 sits under a while pb and pa are children of root; the trailing run pb, pa
            // shares one parent, so pa1 is dropped.
            model.setSelectionPaths(new TreePath[] {pa1, pb, pa});   // the last run of siblings wins
            assertArrayEquals(new TreePath[] {pb, pa}, model.getSelectionPaths());
            model.clearSelection();                              // an empty selection falls back to the root
            assertArrayEquals(new TreePath[] {new TreePath(root)}, model.getSelectionPaths());
        });
    }
}
