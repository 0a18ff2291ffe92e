package torn.prefs.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import torn.gui.GUIUtils;
import torn.gui.customize.UI;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * Implements a preferences editor that uses a tree component
 * to navigate among preference nodes.
 */
public class TreeBasedPreferencesEditor extends AbstractPreferencesEditor {
    private final JPanel nodeEditorPaneAccomodation = new JPanel(new BorderLayout());
    private Preferences currentNode = null;
    
    // currently active node editor
    private PreferencesNodeEditor currentEditor = null;
    
    // swing component
    protected JTree tree = new JTree();


    /**
     * Constructs a preferences editor for the given preference node.
     */
    public TreeBasedPreferencesEditor(Preferences preferences, PreferencesNodeEditorFactory nodeEditorFactory) {
        super(preferences, nodeEditorFactory);
        setupPane(preferences.getMetaData());
    }

    /**
     * Returns node editor for currently selected node, or <code>null</code>.
     */    
    protected PreferencesNodeEditor getActiveNodeEditor()
    {
        return currentEditor;
    }

    
    /**
     * Creates a panel with given tree and a button pane
     * underneath.
     *
     * @param metadata node descriptor defining how the tree 
     * is to be shown.
     */
    protected void setupPane(NodeDescription metadata)
    {
        setLayout(new BorderLayout());
        final Component treePane = createTreePane(metadata);
        final Component buttonPane = createButtonPane();
        final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, nodeEditorPaneAccomodation);
        splitPane.setOneTouchExpandable(true);
        add(splitPane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);
        
        // select the first node by default
        try
        {
            final TreeModel model = tree.getModel();
            if (model.getChildCount(metadata) > 0)
                setEditedNode("/"+((NodeDescription)model.getChild(metadata, 0)).getName());
        }
        catch (VetoException ex)
        {
            throw new IllegalStateException();
        }
    }
    
 
    /**
     * Creates a panel that presents the tree that is used
     * to grant access to editing the preference nodes.
     */
    protected Component createTreePane(NodeDescription root) {
        tree.setModel(GUIParts.createTreeModel(root));
        tree.setBorder(new EmptyBorder(2, 2, 2, 2));
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                final NodeDescription node = (NodeDescription)value;
                
                // determine the text displayed for the node
                // in the tree
                
                String text = node.getProperty("ui-name");
                if (text == null)
                    text = node.getProperty("short-description");
                if (text == null)
                    text = node.getName();
                
                // we use icon from "icon" property if possible
                final String icon = node.getProperty("icon");
                
                setText(text);
                setIcon(icon != null ? ResourceManager.getIcon(icon) : null);
                return this;
            }
        });
        
        // selection listener that restores the previous selection when the change is vetoed
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            TreePath lastPath = null;
        
            public void valueChanged(TreeSelectionEvent e) {
                final TreePath path = tree.getSelectionPath();
                if (lastPath == null ? path != null : !lastPath.equals(path)) {
                    try {
                        setEditedNode(path != null ? GUIParts.treePathToPreferencesPath(path) : null);
                        lastPath = path;
                    }
                    catch (VetoException ex) {
                        // changing edited node vetoed
                        tree.setSelectionPath(lastPath);
                    }
                }
            }
        });
        
        UI.maybeApplyStyle(tree, "style.nodeTree");
        
        GUIUtils.expandAll(tree);
        

        return new JScrollPane(tree);
    }
    
    
    public void setEditedNode(String nodePath) throws VetoException {
        
        // get root node from preferences scratchpad
        final Preferences rootPreferences = getScratchpad().getScratchPreferences();
        final Preferences editedNode = nodePath != null ? rootPreferences.node(nodePath) : null;
        
        if (currentNode != editedNode) {
            if (currentEditor != null) {
                currentEditor.stopEditing();
            }
            
            // remove the previous editor pane,
            // and show the editor for the new node
            if (currentNode != null)
                nodeEditorPaneAccomodation.removeAll();
            
            currentEditor = editedNode == null ? null : getNodeEditor(editedNode);
            if (currentEditor != null) {
                currentEditor.startEditing(editedNode);
                nodeEditorPaneAccomodation.add(currentEditor.getPane(), BorderLayout.WEST);
            }
            
            nodeEditorPaneAccomodation.revalidate();
            nodeEditorPaneAccomodation.repaint();
            
            currentNode = editedNode;
  
            if (currentNode != null)
                tree.setSelectionPath(GUIParts.preferencesPathToTreePath(tree.getModel(), editedNode));
            else
                tree.clearSelection();
            
        }  
    }
    
    public String getEditedNode() {
        return currentNode == null ? null : currentNode.getPath();
    }
    
    
  

}
