/*
 * Node editor backed by a form whose fields are keyed by entry key, either built from the node
 * description or supplied by the caller. While a node is being edited, each field change made by
 * the user is written into that node under the field id. startEditing checks that the node matches
 * the description and fills the form. stopEditing validates the form and vetoes leaving on an
 * error, and cancelEditing refills the form from the node.
 */
package torn.prefs.gui;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Iterator;

import torn.gui.customize.UI;
import torn.gui.form.FieldValidationException;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.prefs.DataType;
import torn.prefs.DataTypes;
import torn.prefs.EntryDescription;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.util.VetoException;

public class FormPreferencesNodeEditor implements PreferencesNodeEditor {

    private final NodeDescription node;
    private final Form form;    
    private Preferences preferences;

    public FormPreferencesNodeEditor(NodeDescription node) {
        this.node = node;
        this.form = createDefaultForm(node);
        installFormListener();
    }

    public FormPreferencesNodeEditor(NodeDescription node, Form form) {
        this.node = node;
        this.form = form;
        installFormListener();
    }

    private void installFormListener() {
        form.addFormListener(    
            new FormListener() {
                public void fieldAdded(FormEvent e) {
                }
                public void dataChanged(FormEvent e) {
                    String id;
                    
                    // Only user actions are stored, so the setField calls made by reload do not
                    // write back; changes while no node is attached are ignored.
                    if ((preferences != null) && e.isUserAction() && ((id = (String)e.getFieldId()) != null)) {                    
                        preferences.put(id, form.getField(id));
                    }
                }
            }		    		    
        );
    }

    /**
     * Creates a form with fields corresponding to the entries in <CODE>node</CODE>.
     * The <CODE>ui-name</CODE> string of every entry is used as the field
     * description. If there's no such property, <CODE>short-description</CODE>
     * string is used.
     */
    
    protected Form createDefaultForm(NodeDescription node) {
        StandardForm form = new StandardForm();
        
        int n = node.getEntryCount();
        // Entries are visited in description order, which gives the form the same field order.
        for (int i = 0; i < n; i++) createField(form, node.getEntry(i));
        
        return form;
    }

    private void createField(StandardForm form, EntryDescription entry) {                
        DataType type = entry.getType();
        String description = entry.getProperty("ui-name");
        
        // Falls back to short-description; if both properties are absent the description is null.
        if (description == null) description = entry.getProperty("short-description");
        
        // Types are compared by identity with the DataTypes constants; an entry of any other type
        // gets no field, so it is neither shown nor reloaded.
        if (type == DataTypes.STRING) {
            form.addStringField(entry.getKey(), description, 8);                
        } else if (type == DataTypes.INT) {
            form.addNumericField(entry.getKey(), description, Integer.class, 8);
        } else if (type == DataTypes.INTEGER) {
            form.addNumericField(entry.getKey(), description, BigInteger.class, 8);
        } else if (type == DataTypes.DECIMAL) {
            form.addNumericField(entry.getKey(), description, BigDecimal.class, 8);
        } else if (type == DataTypes.FLOAT) {
            form.addNumericField(entry.getKey(), description, Float.class, 8);
        } else if (type == DataTypes.BOOLEAN) {
            form.addYesNoField(entry.getKey(), description);
        } else if (type == DataTypes.COLOR) {
            form.addColorField(entry.getKey(), description, 8);
        } else if (type == DataTypes.DATE_TIME) {
            // Timestamps use the default locale's date-time format.
            form.addTimestampField(entry.getKey(), description, DateFormat.getDateTimeInstance());
        }
    }
    
    public Form getForm() {
    	return form;
    }
    
    // PreferencesNodeEditor interface 

    public Component getPane() {
        return form.getPane();
    }

    public void startEditing(Preferences preferences) {
        // Identity check: the node must be described by the same NodeDescription object this
        // editor was built for.
        if (preferences.getMetaData() != node) {
            throw new IllegalArgumentException("Node type mismatch");
        }
        this.preferences = preferences;
        reload();
    }
    
    public void stopEditing() throws VetoException {
        try {
            form.validateContents();
            // Cleared only after validation passes; on failure the node stays attached and further
            // user edits keep being stored.
            preferences = null;
        } catch (FieldValidationException ex) {
            // The error is shown over the form's pane before the veto, so callers only have to
            // undo their own switch.
            UI.getMessageDialogStyle().showErrorMessage(form.getPane(), ex.getMessage());
            throw new VetoException();
        }
    }

    public void cancelEditing() {
        reload();
    }

    private void reload() {        
        // Every field id is looked up in the attached node, so this needs startEditing to have
        // supplied one.
        Iterator i = form.getFields().iterator();
        
        while (i.hasNext()) {
            String id = (String)i.next();
            form.setField(id, preferences.get(id));
        }
    }
}
