package torn.gui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * A list cell editor editing the text of a list item in a text field.
 * Editing starts with a double click and stops with Enter.
 */
public class DefaultListCellEditor extends DefaultCellEditor implements ListCellEditor
{
    public DefaultListCellEditor() {
        super(new JTextField());
    }

    public Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index) {
        delegate.setValue(value);
        return editorComponent;
    }
}
