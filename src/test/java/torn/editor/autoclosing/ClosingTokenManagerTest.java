/*
 * Checks that an installed ClosingTokenManager adds a closer when an opener is typed, types over a
 * closer already at the caret, wraps a selection, and on backspace removes an empty pair only, and
 * that uninstalling brings back the plain keys. Area sends made-up key events through
 * processKeyEvent, so the key handling the manager sets up reacts as it would to typing. after()
 * resets the text and caret, optionally backspaces, types the keys, and returns the text with "|"
 * at the caret. Each test runs on the event thread through Swing.run.
 */
package torn.editor.autoclosing;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;

class ClosingTokenManagerTest {

    /** Takes keys as the keyboard hands them in. */
    static class Area extends JTextArea {
        void type(char c) {
            // A typed key carries only the character, with VK_UNDEFINED as its key code.
            processKeyEvent(new KeyEvent(this, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }

        void backSpace() {
            // A real backspace comes as a press of VK_BACK_SPACE followed by a typed '\b', so both
            // steps are sent, in that order.
            processKeyEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'));
            type('\b');
        }

        String after(String text, int caret, boolean backSpace, char... keys) {
            setText(text);
            setCaretPosition(caret);
            if (backSpace) backSpace();
            for (char c : keys) type(c);
            // For example, after("f", 1, false, '(') puts the caret after "f", types '(' and
            // returns "f(|)" when the closer is added.
            return getText().substring(0, getCaretPosition()) + "|" + getText().substring(getCaretPosition());
        }
    }

    @Test
    void typingOpenersAddsClosersThatTypingSkips() throws Throwable {
        Swing.run(() -> {
            Area area = new Area();
            ClosingTokenManager manager = new ClosingTokenManager();
            manager.install(area);
            manager.setClosingTokenEngineByName(SimpleClosingTokenEngine.class.getName());
            assertEquals("f(|)", area.after("f", 1, false, '('));
            // The typed ')' moves over the added closer instead of inserting a second one.
            assertEquals("f(a)|", area.after("f", 1, false, '(', 'a', ')'));
            // After a backslash the opener gets no closer.
            assertEquals("\\(|", area.after("\\", 1, false, '('));
            area.setText("abc");
            area.select(0, 1);
            area.type('[');
            // With "a" selected, '[' puts brackets around the selection instead of replacing it.
            assertEquals("[a]bc", area.getText());
        });
    }

    @Test
    void backSpaceRemovesAnEmptyPairOnly() throws Throwable {
        Swing.run(() -> {
            Area area = new Area();
            ClosingTokenManager manager = new ClosingTokenManager();
            manager.install(area);
            manager.setClosingTokenEngine(new SimpleClosingTokenEngine());
            // With the caret between the brackets of "f()x", backspace deletes both brackets.
            assertEquals("f|x", area.after("f()x", 2, true));
            assertEquals("|", area.after("\"\"", 1, true));
            // In "(())" at offset 2 only the inner empty pair goes.
            assertEquals("(|)", area.after("(())", 2, true));
            // 'b' and '"' are no pair, so only 'b' is deleted.
            assertEquals("a|\"", area.after("ab\"", 2, true));
            assertEquals("(|)", area.after("(x)", 2, true));
            // Without an engine, backspace deletes one character, as in a plain text area.
            manager.setClosingTokenEngineByName(ClosingTokenManager.NO_ENGINE);
            assertEquals("|)", area.after("()", 1, true));
        });
    }

    @Test
    void uninstallPutsBackTheKeysOwnActions() throws Throwable {
        Swing.run(() -> {
            Area area = new Area();
            ClosingTokenManager manager = new ClosingTokenManager();
            manager.install(area);
            manager.setClosingTokenEngine(new SimpleClosingTokenEngine());
            manager.uninstall(area);
            // After uninstall, '(' gets no closer, and backspace between brackets deletes only
            // '('.
            assertEquals("f(|", area.after("f", 1, false, '('));
            assertEquals("f|)", area.after("f()", 2, true));
        });
    }
}
