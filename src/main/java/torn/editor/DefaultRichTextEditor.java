/*
 * Builds a syntax-highlighting editor pane and places it, with a gutter as row header, inside a
 * scroll pane that fills a layered pane, which is returned as the editor's component. Typed or
 * pasted text passes through the insertion mode switch before it replaces the selection, and
 * document inserts and removals are reported as content changes. setContent and clearContent
 * record the edited item, replace the text and fire a change themselves. dispose detaches the two
 * handlers that the constructor installed.
 */
package torn.editor;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.editor.common.TextComponentDocumentHandler;
import torn.editor.context.AbstractEditor;
import torn.editor.features.TextInsertionModeSwitch;
import torn.editor.gutter.Gutter;
import torn.editor.syntax.SyntaxEditorKit;

/**
 * Rich text editor: a syntax text pane in a scroll pane with a gutter
 * beside it (the row header), all under layers that features such as
 * BlockMarker paint on. The Insert key switches between insert and
 * overwrite mode. Its content is the text; every edit is a content change.
 */
public class DefaultRichTextEditor extends AbstractEditor implements RichTextEditor {

    private final TextInsertionModeSwitch insertionModeSwitch = new TextInsertionModeSwitch();

    private final JEditorPane textComponent = new JEditorPane() {
        // Every selection replacement, plain typing included, first lets the insertion mode switch
        // act on the pane and the incoming text; JEditorPane then does the replacement itself.
        public void replaceSelection(String content) {
            insertionModeSwitch.prepareReplaceSelection(this, content);
            super.replaceSelection(content);
        }
    };

    private final JScrollPane scrollPane = new JScrollPane(textComponent);

    private final Gutter gutter = new Gutter(textComponent, true);

    // The scroll pane fills the layers; components on upper layers keep their bounds.
    //
    private final JLayeredPane layers = new JLayeredPane() {
        // No layout manager is set, so this stretches the scroll pane over the whole layered pane
        // and leaves the children of other layers where they are.
        public void doLayout() {
            scrollPane.setBounds(0, 0, getWidth(), getHeight());
        }

        // The preferred size is the scroll pane's, so the layers add nothing to it.
        public Dimension getPreferredSize() {
            return scrollPane.getPreferredSize();
        }
    };

    private final TextComponentDocumentHandler documentHandler = new TextComponentDocumentHandler() {
        public void insertUpdate(DocumentEvent e) {
            fireContentChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            fireContentChanged();
        }
    };

    private Object editedItem;

    public DefaultRichTextEditor() {
        // setEditorKit gives the pane a new document from the kit, so the handlers below are
        // installed after it and not before.
        textComponent.setEditorKit(new SyntaxEditorKit());
        insertionModeSwitch.install(textComponent);
        scrollPane.setRowHeaderView(gutter);
        layers.add(scrollPane, JLayeredPane.DEFAULT_LAYER);
        documentHandler.install(textComponent);
    }

    public Component getPane() {
        return layers;
    }

    public Gutter getGutter() {
        return gutter;
    }

    public JLayeredPane getLayers() {
        return layers;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    public Document getDocument() {
        return textComponent.getDocument();
    }

    public void setText(String text) {
        textComponent.setText(text);
    }

    public String getText() {
        return textComponent.getText();
    }

    public void moveCaretTo(int position) {
        textComponent.setCaretPosition(position);
    }

    public Object getEditedItem() {
        return editedItem;
    }

    public Object getContent() {
        return getText();
    }

    /**
     * The cast needs a String. The change is fired after the text is set, in addition to whatever
     * the document handler reports for the edit itself.
     */
    public void setContent(Object itemID, Object newContent) {
        editedItem = itemID;
        setText((String)newContent);
        fireContentChanged();
    }

    public void clearContent() {
        editedItem = null;
        setText("");
        fireContentChanged();
    }

    /**
     * Undoes the two installs made in the constructor.
     */
    public void dispose() {
        documentHandler.uninstall(textComponent);
        insertionModeSwitch.uninstall(textComponent);
    }
}
