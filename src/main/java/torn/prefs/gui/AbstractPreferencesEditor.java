/*
 * Base Swing panel for a preferences dialog. It keeps a Scratchpad working copy of the given
 * preferences, caches one node editor per node from the supplied factory, and builds an
 * OK/Apply/Cancel bar. Button presses run ok, apply or cancel, which flush or discard the scratch
 * copy and then notify registered action listeners with the matching command string. Subclasses
 * decide which node is shown through setEditedNode and report the installed editor through
 * getActiveNodeEditor, which cancel uses to reload the visible controls.
 */
package torn.prefs.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.ButtonPane;
import torn.gui.customize.UI;
import torn.prefs.Preferences;
import torn.util.GenericActionListener;
import torn.util.VetoException;

public abstract class AbstractPreferencesEditor extends JPanel {

	// The names for the commands issued to the action listeners by buttons
	// in the button bar.
 
	public static final String OK       = "ok";
	public static final String APPLY    = "apply";
	public static final String CANCEL   = "cancel";
    
    private final Scratchpad scratchpad;
    private final PreferencesNodeEditorFactory nodeEditorFactory;
    /**
     * Sentinel compared by identity in getNodeEditor; a node mapped to it yields no editor.
     */
    private final Object NONE = "NONE";
    /**
     * Keyed by Preferences node; the values are editors created by the factory.
     */
    private final HashMap nodeEditPaneCache = new HashMap(31);
    private JButton defaultButton;
    
    public AbstractPreferencesEditor(Preferences preferences, PreferencesNodeEditorFactory nodeEditorFactory) {
    	super(null);
    	// Editors work on this scratch copy, so nothing reaches the caller's preferences until ok
    	// or apply flushes it.
    	scratchpad = new Scratchpad(preferences);
        this.nodeEditorFactory = nodeEditorFactory;
    }
    
    // returns the cached editor for the node, creating it on first use
    
    protected PreferencesNodeEditor getNodeEditor(Preferences node) {
        
        Object editor = nodeEditPaneCache.get(node);
        
        if (editor == NONE) return null;
        
        if (editor != null) return (PreferencesNodeEditor)editor;
        
        // On a cache miss the editor is built from the node's metadata and stored, so later calls
        // for the same node return the same instance with its pane and state.
        PreferencesNodeEditor newEditor = nodeEditorFactory.createEditor(node.getMetaData());
        
        nodeEditPaneCache.put(node, newEditor);
        
        return newEditor;
    }
    
    
    // action listener stuff
    
    public void addActionListener(ActionListener l) {
    	listenerList.add(ActionListener.class, l);
    }
    
    public void removeActionListener(ActionListener l) {
    	listenerList.remove(ActionListener.class, l);
    }
    
    protected void fireActionPerformed(String command) {
    	Object[] listeners = listenerList.getListenerList();

    	ActionEvent e = null;
    	// Walks the (class, listener) pair array from the end, so listeners are notified in
    	// reverse order of registration; one event is created lazily and shared by all of them.
    	for (int i = listeners.length-2; i >= 0; i -= 2) {
    		if (listeners[i] == ActionListener.class) {
    			if (e == null) e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
    			((ActionListener)listeners[i+1]).actionPerformed(e);
    		} 
        }        
    }
    
    public JButton getDefaultButton() {
    	return defaultButton;
    }
   
    
    protected Component createButtonPane() {
    	final JButton button_ok = UI.createButton("label.ok", "icon.ok", "style.button");
    	button_ok.addActionListener(new GenericActionListener(this, OK));
    	
		 final JButton button_apply = UI.createButton("label.apply","icon.apply", "style.button");
		 button_apply.addActionListener(new GenericActionListener(this, APPLY));

		 final JButton button_cancel = UI.createButton("label.cancel","icon.cancel", "style.button");
		 button_cancel.addActionListener(new GenericActionListener(this, CANCEL));

		 // Stays null until createButtonPane has run.
		 defaultButton = button_ok;
		
         // install a change listener to manage the controls
         
		 button_apply.setEnabled(false);
		 button_cancel.setEnabled(false);
		 scratchpad.addChangeListener(
             new ChangeListener() {
				 public void stateChanged(ChangeEvent e) {
					 // Reads the published state, which the scratchpad updates on the event
					 // dispatch thread just before calling this listener.
					 boolean modified = scratchpad.getModificationState();
					 button_apply.setEnabled(modified);
                     button_cancel.setEnabled(modified);
                 }
			 }
		 );
		
		 
		 ButtonPane buttonBar = new ButtonPane(0, 0);
		 buttonBar.add(button_ok);
		 buttonBar.add(button_apply);
		 buttonBar.add(button_cancel);
		 buttonBar.setAllButtonsHaveEqualSize(true);
		 buttonBar.setBorder(new EmptyBorder(8,8,8,8));
		
	 return buttonBar;
	}

	
	// -- abstract methods --
	
    // should lead to calls to getNodeEditor and/or startEditing/stopEditing

    public abstract void setEditedNode(String path) throws VetoException;

    public abstract String getEditedNode();
  
    // finds editor currently installed in the view or null
    
    protected abstract PreferencesNodeEditor getActiveNodeEditor(); 
     
    
    // mappings to the buttons
    
    public void ok() {
        // Scratch values are copied into the master preferences before listeners hear the command,
        // so they see the stored values.
        scratchpad.flushChanges();
        fireActionPerformed(OK);
    }
     
    public void apply() {
        scratchpad.flushChanges();
        fireActionPerformed(APPLY);
    }
    
    public void cancel() {
        // The scratch copy is restored from the master first; the active editor then reloads its
        // controls from the restored node, so these two steps must stay in this order.
        scratchpad.cancelChanges();
        // applies to current node
        PreferencesNodeEditor activeEditor;
        if ((activeEditor = getActiveNodeEditor()) != null) activeEditor.cancelEditing();
        fireActionPerformed(CANCEL);
    }
    
    public Scratchpad getScratchpad() {
    	return scratchpad;
    }
    
    public void updateUI() {
    	super.updateUI();
    	// JPanel's constructor calls updateUI before this field is initialized, so it can be null
    	// here.
    	if (nodeEditPaneCache != null) {
	    	Iterator i = nodeEditPaneCache.values().iterator();
    	
			while (i.hasNext()) {
				PreferencesNodeEditor editor = (PreferencesNodeEditor)i.next();
				if (editor != null) {
					Component pane = editor.getPane();
					// Only cached panes with no parent are refreshed, so editors not currently
					// shown match the new look and feel when installed later.
					if ((pane instanceof JComponent) && (pane.getParent() == null)) {
						SwingUtilities.updateComponentTreeUI((JComponent)pane);
					}
				}
			}
    	}
    }

}
