/*
 * Exercises the sticky notes manager on a shown JTextArea: a note is painted at its document
 * offset, found by point, edited in place, dragged to another line and dropped once emptied. The
 * area's first child is treated as the component that paints notes and takes mouse input for them;
 * while a note is edited, that slot holds a container with the editor instead. Helpers synthesize
 * mouse events and call the editor's Enter action directly, so no focus or real input is needed.
 * Frames are shown before geometry is read, since modelToView needs a laid-out area.
 */
package torn.editor.sticky;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;

class StickyNotesManagerTest {

    @AfterEach
    void close() throws Exception {
        Swing.disposeAll();
    }

    /**
     * Builds a left-button event with the button-down modifier and one click, then dispatches it
     * straight to the component, so its listeners have run when this returns.
     */
    private static void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, BUTTON1));
    }

    /** Clicks the note at the point and types the text into its editor, ending with Enter. */
    private static void edit(JTextArea area, int x, int y, String text) {
        // A press and release at the same point count as a click that opens the note's editor.
        Component painter = area.getComponent(0);
        mouse(painter, MOUSE_PRESSED, x, y);
        mouse(painter, MOUSE_RELEASED, x, y);
        // The first child is read again instead of reusing the saved painter, because during
        // editing that slot holds the editor's container.
        JTextArea editor = Swing.find(((Container)area.getComponent(0)).getComponent(0), JTextArea.class);
        editor.setText(text);
        // Invoking the action bound to Enter commits the text without needing keyboard focus.
        editor.getActionMap().get(editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)))
                .actionPerformed(null);
        // Committing must close the editor and put the painter back in the first slot.
        assertSame(painter, area.getComponent(0));
    }

    /** Shows the area in a frame, with a manager installed that holds the note. */
    static StickyNotesManager showWithNote(JTextArea area, StickyNote note) {
        // Packing and showing first gives the area a size, so modelToView returns usable
        // rectangles.
        JFrame frame = new JFrame();
        frame.add(area);
        frame.pack();
        frame.setVisible(true);
        StickyNotesManager manager = new StickyNotesManager();
        manager.install(area);
        // The note is added after install, so the manager has to pick up notes added to its store
        // later.
        manager.getStickyNotes().add(area.getDocument(), note);
        return manager;
    }

    @Test
    void paintsEditsMovesAndRemovesNotes() throws Exception {
        Swing.run(() -> {
            JTextArea area = new JTextArea("first line\nsecond line\nthird line", 8, 30);
            // "first line\n" is 11 characters, so offset 11 is the start of the second line.
            StickyNote note = new StickyNote("hello", Color.YELLOW, 11);
            StickyNotesManager manager = showWithNote(area, note);
            assertArrayEquals(new StickyNote[] { note }, manager.getContent());

            Rectangle at = area.modelToView(11);
            int x = at.x + 5, y = at.y + 5;
            // Yellow pixels must appear in the 20 by 20 pixel square at the point 5 pixels inside
            // the note's offset.
            assertTrue(count(render(area), x, y, 20, 20, Color.YELLOW) > 0);
            assertSame(note, manager.getStickyNoteAt(x, y));

            edit(area, x, y, "changed");
            assertEquals("changed", note.getText());

            Component painter = area.getComponent(0);
            mouse(painter, MOUSE_PRESSED, x, y);
            mouse(painter, MOUSE_DRAGGED, x, y + at.height);
            mouse(painter, MOUSE_RELEASED, x, y + at.height);
            assertEquals(2, area.getLineOfOffset(note.getPosition()));
            assertEquals("changed", note.getText());

            // a note left empty is removed
            edit(area, x, y + at.height, "");
            // With no notes left, both the manager and its store report null rather than an empty
            // array.
            assertNull(manager.getContent());
            assertNull(manager.getStickyNotes().getAll(area.getDocument()));
        });
    }

    @Test
    void installShowsTheNotesAlreadyStored() throws Exception {
        Swing.run(() -> {
            JTextArea area = new JTextArea("first line\nsecond line", 8, 30);
            JFrame frame = new JFrame();
            frame.add(area);
            frame.pack();
            frame.setVisible(true);
            StickyNotesManager manager = new StickyNotesManager();
            StickyNote note = new StickyNote("hello", Color.YELLOW, 11);
            manager.getStickyNotes().add(area.getDocument(), note);
            // Here the note is stored before install, so install has to show notes already in the
            // store.
            manager.install(area);
            assertArrayEquals(new StickyNote[] { note }, manager.getContent());
            Rectangle at = area.modelToView(11);
            assertTrue(count(render(area), at.x + 5, at.y + 5, 20, 20, Color.YELLOW) > 0);
        });
    }

    @Test
    void aNoteGivenANewPositionIsShownThere() throws Exception {
        Swing.run(() -> {
            JTextArea area = new JTextArea("first line\n\n\n\n\n\n\n\n\nlast line", 12, 30);
            StickyNote note = new StickyNote("hello", Color.YELLOW, 0);
            StickyNotesManager manager = showWithNote(area, note);
            Rectangle from = area.modelToView(0);
            assertSame(note, manager.getStickyNoteAt(from.x + 2, from.y + 2));

            // Only the note itself is changed; the manager must follow the new position without
            // being told.
            note.setPosition(19);
            Rectangle to = area.modelToView(19);
            assertSame(note, manager.getStickyNoteAt(to.x + 2, to.y + 2));
            assertNull(manager.getStickyNoteAt(from.x + 2, from.y + 2));
        });
    }
}
