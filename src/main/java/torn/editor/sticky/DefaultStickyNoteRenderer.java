/*
 * Paints a sticky note by loading its text and colour into one shared, read-only, word-wrapping
 * text area and returning that same instance, so the returned component always shows the most
 * recently requested note.
 */
package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

public class DefaultStickyNoteRenderer extends JTextArea implements StickyNoteRenderer {

    public DefaultStickyNoteRenderer() {
        super(10, 20);
        setEditable(false);
        setBorder(new CompoundBorder(new LineBorder(Color.black, 1), new EmptyBorder(4, 4, 4, 4)));
        setWrapStyleWord(true);
        setLineWrap(true);
    }

    public Component getStickyNoteRendererComponent(JTextComponent editor, StickyNote stickyNote) {
        String text = stickyNote.getText();
        // Null text shows as empty.
        setText(text != null ? text : "");
        setBackground(stickyNote.getColor());
        return this;
    }
}
