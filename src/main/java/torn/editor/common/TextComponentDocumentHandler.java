package torn.editor.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Finds out when document of the component has changed and installs a custom action
 * during that.
 * The actual action is done in a custom use of this class by overriding method <code>documentChanged()</code>
 */
public class TextComponentDocumentHandler implements DocumentListener {

    private JTextComponent textComponent;

    private final PropertyChangeListener documentChangeListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
            // Remove previous listener from old document
            Document oldDocument = (Document)e.getOldValue();
            if (oldDocument != null) {
                oldDocument.removeDocumentListener(TextComponentDocumentHandler.this);
            }

            // Add this listener to new document
            Document newDocument = (Document)e.getNewValue();
            if (newDocument != null) {
                newDocument.addDocumentListener(TextComponentDocumentHandler.this);
            }

            documentChanged();
        }
    };

    public void install(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to install to");
        }
        if (this.textComponent != null) {
            throw new IllegalArgumentException("Already installed to : " + this.textComponent);
        }
        this.textComponent = textComponent;
        // Add listeners to track document changes
        textComponent.addPropertyChangeListener("document", documentChangeListener);
        Document document = textComponent.getDocument();
        if (document != null) {
            document.addDocumentListener(this);
        }
    }

    public void uninstall(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to uninstall from");
        }
        if (textComponent != this.textComponent) {
            throw new IllegalArgumentException("Bad component to uninstall from");
        }
        // Remove listeners that track document changes
        textComponent.removePropertyChangeListener("document", documentChangeListener);
        Document document = textComponent.getDocument();
        if (document != null) {
            document.removeDocumentListener(this);
        }

        this.textComponent = null;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    // --------------------------------------------------------------
    // Non-abstract method with no implementation
    // --------------------------------------------------------------

    public void insertUpdate(DocumentEvent e) {
    };

    public void removeUpdate(DocumentEvent e) {
    };

    public void changedUpdate(DocumentEvent e) {
    };

    public void documentChanged() {
    };
}
