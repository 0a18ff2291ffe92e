/*
 * Adapts a JTextField as a combo box editor, exposing its text as the item and forwarding action
 * listeners to the field. Every document change made by typing posts an action event, while text
 * set through setItem is silenced by a flag. Listeners therefore hear about user edits as they
 * happen, not only on Enter.
 */
package torn.gui.form;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * <code>FormComboEditor</code> is a combo box editor backed by a text field
 * that posts an action event on every document change made by the user.
 *
 * @see             torn.gui.form.StandardForm
 */
final class FormComboEditor implements ComboBoxEditor, DocumentListener
{
    private final JTextField editor;

    public FormComboEditor(JTextField editor)
    {
        this.editor = editor;
        editor.getDocument().addDocumentListener(this);
    }

    public Component getEditorComponent()
    {
        return editor;
    }

    /**
     * Null shows as empty text, and matching text is not set again. Otherwise the flag is raised
     * around setText, whose document changes would each post an action.
     */
    public void setItem(Object anObject)
    {
        String text = (anObject != null) ? anObject.toString() : "";
        if (!text.equals(editor.getText())) {
            actionEventsDisabled = true;
            editor.setText(text);
            actionEventsDisabled = false;
        }
    }

    private boolean actionEventsDisabled = false;

    public Object getItem()
    {
        return editor.getText();
    }

    public String getText()
    {
        return editor.getText();
    }

    /**
     * Also requests focus for the field.
     */
    public void selectAll()
    {
        editor.selectAll();
        editor.requestFocus();
    }

    public void addActionListener(ActionListener l)
    {
        editor.addActionListener(l);
    }

    public void removeActionListener(ActionListener l)
    {
        editor.removeActionListener(l);
    }

    public Document getDocument()
    {
        return editor.getDocument();
    }

    /**
     * All three document callbacks apply the same flag check.
     */
    public void insertUpdate(DocumentEvent event)
    {
        if (!actionEventsDisabled) {
            editor.postActionEvent();
        }
    }

    public void removeUpdate(DocumentEvent event)
    {
        if (!actionEventsDisabled) {
            editor.postActionEvent();
        }
    }

    public void changedUpdate(DocumentEvent event)
    {
        if (!actionEventsDisabled) {
            editor.postActionEvent();
        }
    }
}
