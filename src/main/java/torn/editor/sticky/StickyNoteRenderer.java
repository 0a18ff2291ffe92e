package torn.editor.sticky;

import java.awt.Component;

import javax.swing.text.JTextComponent;

/**
 * A renderer for a single sticky note.
 *
 */
public interface StickyNoteRenderer {

    /**
     * Returns a component which renders the content for the given
     * sticky note.
     *
     * @param   editor              text component whose sticky note is
     *            to be rendered.
     * @param   stickyNote          a sticky note to be rendered.
     */
    Component getStickyNoteRendererComponent(JTextComponent editor, StickyNote stickyNote);
}
