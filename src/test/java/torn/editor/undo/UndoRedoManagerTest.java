/*
 * Checks grouping in the undo manager: edits made while merging is on undo as one, turning merging
 * off starts a new group, a new edit clears the redo list, and a limit of one item keeps only the
 * latest edit.
 */
package torn.editor.undo;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;

import org.junit.jupiter.api.Test;

class UndoRedoManagerTest {

    @Test
    void quickEditsUndoTogetherAndANewEditDropsTheRedos() throws Exception {
        PlainDocument doc = new PlainDocument();
        UndoRedoManager manager = new UndoRedoManager();
        doc.addUndoableEditListener(manager);
        final int[] changes = new int[1];
        manager.addChangeListener(e -> changes[0]++);

        doc.insertString(0, "a", null);
        doc.insertString(1, "b", null);
        manager.setMerge(false); // ends the running group
        doc.insertString(2, "c", null);
        // After three inserts the listener has been told of one change only.
        assertEquals(1, changes[0]);

        manager.undo();
        assertEquals("ab", doc.getText(0, doc.getLength()));
        // The first undo removed "c"; this one removes "a" and "b" together.
        manager.undo();
        assertEquals("", doc.getText(0, doc.getLength()));
        assertFalse(manager.canUndo());
        manager.redo();
        assertEquals("ab", doc.getText(0, doc.getLength()));
        assertTrue(manager.canRedo());

        // A new edit after a redo drops the remaining redo of "c".
        doc.insertString(2, "x", null);
        assertFalse(manager.canRedo());
        assertThrows(CannotRedoException.class, manager::redo);
        manager.setMaxUndoItems(1);
        // With room for one item only the "x" insert is kept, so once it is undone nothing is left
        // to undo.
        manager.undo();
        assertEquals("ab", doc.getText(0, doc.getLength()));
        assertFalse(manager.canUndo());
        assertTrue(changes[0] >= 6);
    }
}
