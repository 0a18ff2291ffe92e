/*
 * Tests that IndentationManager, with SimpleIndentEngine chosen by class name, makes Enter start
 * the new line with the leading whitespace of the nearest earlier line that has text, and that
 * uninstalling brings back a plain newline.
 */
package torn.editor.indent;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;

class IndentationManagerTest {

    private static void enter(JTextArea area) {
        // Enter is run through the action bound to it in the area's input and action maps, with
        // "\n" as the command, as a key press would.
        Object key = area.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        area.getActionMap().get(key).actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, "\n"));
    }

    @Test
    void newLineTakesTheIndentOfThePreviousTextLine() throws Throwable {
        Swing.run(() -> {
            JTextArea area = new JTextArea("  \tcode\n\n");
            IndentationManager manager = new IndentationManager();
            manager.install(area);
            manager.setIndentEngineByName(SimpleIndentEngine.class.getName());
            area.setCaretPosition(area.getDocument().getLength());
            enter(area);
            // The line before the caret is empty, so the indent "  \t" comes from "  \tcode".
            assertEquals("  \tcode\n\n\n  \t", area.getText());
            assertEquals(area.getDocument().getLength(), area.getCaretPosition());
            manager.uninstall(area);
            enter(area);
            assertEquals("  \tcode\n\n\n  \t\n", area.getText());
        });
    }
}
