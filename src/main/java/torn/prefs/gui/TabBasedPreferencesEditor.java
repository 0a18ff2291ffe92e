/*
 * Concrete editor that shows one tab per visible child of the root node and installs a node's
 * editor pane in its tab when that node is selected. The tabs list maps tab indices to child
 * names. setEditedNode and the tab selection listener keep the selected tab, current node and
 * current editor in step. A veto from the outgoing editor keeps the old tab selected.
 */
package torn.prefs.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.customize.UI;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * A view with per-tab preferences editors.
 */

public class TabBasedPreferencesEditor extends AbstractPreferencesEditor {

    private Preferences currentNode = null;
    private PreferencesNodeEditor currentEditor = null;

    protected JTabbedPane tabbedPane;  
    
    /**
     * Child names in tab order; hidden children are absent, so an index here matches the tabbed
     * pane index.
     */
    private ArrayList tabs = new ArrayList();

    public TabBasedPreferencesEditor(Preferences preferences, PreferencesNodeEditorFactory nodeEditorFactory) {
    	super(preferences, nodeEditorFactory);
    	setupPane(preferences.getMetaData());
    } 
    
    protected void setupPane(NodeDescription root) {
    	
        setLayout(new BorderLayout());
        tabbedPane = createTabbedPane(root);
		
		Component buttonPane = createButtonPane();
		
        add(tabbedPane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);
        
        try {
            // The first visible child is edited at start; currentEditor is still null, so
            // stopEditing is not reached and no veto can arise.
            if (tabs.size() > 0) setEditedNode('/' + (String)tabs.get(0));
        } catch (VetoException ex) {
            throw new IllegalStateException();
        }
    }
    
    protected int getTabIndexForNode(String name) {
        return tabs.indexOf(name);
    }
    
    protected String getNodeAtTabIndex(int index) {
        return (String)tabs.get(index);
    }
    
    protected JTabbedPane createTabbedPane(NodeDescription root) {
        JTabbedPane tabbedPane = new JTabbedPane();
    	for (int i = 0, n = root.getNodeCount(); i < n; i++) {
			NodeDescription child = root.getNode(i);

			String hidden = child.getProperty("hidden");
	    
                                        // create a pane
			if (!"yes".equalsIgnoreCase(hidden)) {
				String title = child.getProperty("ui-name");
				if (title == null) title = child.getProperty("short-description");
	    	
	    		String icon = child.getProperty("icon");
                                        // placeholder, replaced by the editor pane once the node is edited
				if (icon != null) {
					tabbedPane.addTab(title, ResourceManager.getIcon(icon), new JPanel());
				} else {
					tabbedPane.addTab(title, new JPanel());
				}
                
                tabs.add(child.getName());
			}
		}
    	
		tabbedPane.addChangeListener(
    		new ChangeListener() {
    			// Starts at 0 to match the tab that is selected after the first addTab.
    			int lastSelectedIndex = 0;
    			
    			public void stateChanged(ChangeEvent e) {
    				int index = tabbedPane.getSelectedIndex();
    				if (index != lastSelectedIndex) {
    					try {
						    setEditedNode('/' + getNodeAtTabIndex(index));
	                        // Updated only after a successful switch; on a veto the selection is
	                        // set back, and the event that follows matches lastSelectedIndex and
	                        // does nothing.
	                        lastSelectedIndex = index;
					    } catch (VetoException ex) {
						    tabbedPane.setSelectedIndex(lastSelectedIndex); 
					    }
                    }
                }
			}
		);
		
    	UI.maybeApplyStyle(tabbedPane, "style.nodeTabs");
    	return tabbedPane;
    }
 
    // -- TBPE interface --

    public void setEditedNode(String path) throws VetoException {
		// Paths are resolved against the scratch copy, so edits stay pending until ok or apply.
		Preferences node = (path != null) ? getScratchpad().getScratchPreferences().node(path) : null;
        // prevent from choking on illegal nodes
		int index = getTabIndexForNode(node.getName());
		// Hidden or unknown children are rejected here.
		if (index == -1) throw new IllegalArgumentException("The node is not accessible");        
        
        // switch editors only when the edited node changes
		if (currentNode != node) {
			// Throws before any state changes, so a veto leaves the current node, editor and tab
			// untouched.
			if (currentEditor != null) currentEditor.stopEditing();
			currentEditor = getNodeEditor(node);			
			if (currentEditor != null) {
				currentEditor.startEditing(node);
				// Replaces the tab's placeholder or earlier pane with the editor's pane.
				tabbedPane.setComponentAt(index, currentEditor.getPane());
			}
			currentNode = node;
			// When called from outside the tab listener, this selection fires that listener. Its
			// nested setEditedNode sees the same node and returns, while the listener records the
			// new index.
			tabbedPane.setSelectedIndex(index);
		}
    }

    public String getEditedNode() {
		return (currentNode == null) ? null : currentNode.getPath();
    }

    protected PreferencesNodeEditor getActiveNodeEditor() {
        return currentEditor;    
    }

}
