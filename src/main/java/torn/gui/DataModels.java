package torn.gui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Factory methods for simple Swing data models.
 */
public class DataModels {

    private DataModels() {
    }

    /**
     * Returns a combo box model of the given items.
     */
    public static ComboBoxModel createComboBoxModel(Object[] items) {
        return new DefaultComboBoxModel(items);
    }

    /**
     * Returns an unmodifiable list model showing the given array.
     */
    public static ListModel createListModel(final Object[] items) {
        return new AbstractListModel() {
            public int getSize() {
                return items.length;
            }

            public Object getElementAt(int index) {
                return items[index];
            }
        };
    }

    /**
     * Returns a tree model holding only a root with the given name.
     */
    public static TreeModel emptyTreeModel(Object rootName) {
        return new DefaultTreeModel(new DefaultMutableTreeNode(rootName));
    }
}
