/*
 * Checks that AutoText with an HTMLTagCloser completes "</" at the end of a pane into the end tag
 * of the nearest open element and puts the caret at the end, but only while the pane's "typeID"
 * client property is 1. The test types by inserting strings into the document, then lets queued
 * event-thread tasks run with settle(0) before it reads the result.
 */
package torn.editor.autotext;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import org.junit.jupiter.api.Test;

import torn.editor.syntax.TestTokenizer;
import torn.gui.Swing;

class AutoTextTest {

    @Test
    void closesTheNearestOpenTagAfterEndTagPrefix() throws Throwable {
        // An array, since the lambdas can only capture effectively final locals, and the pane must
        // pass from one Swing.run block to the next.
        final JEditorPane[] pane = new JEditorPane[1];
        Swing.run(() -> {
            pane[0] = TestTokenizer.createPane(new StyleContext(), "<p><i>x</i>");
            pane[0].putClientProperty("typeID", Long.valueOf(1));
            new AutoText(new HTMLTagCloser()).install(pane[0]);
            Document doc = pane[0].getDocument();
            // "<" and "/" are inserted one at a time, like two keystrokes.
            doc.insertString(doc.getLength(), "<", null);
            doc.insertString(doc.getLength(), "/", null);
        });
        settle(0);
        Swing.run(() -> {
            // "<i>" is already closed by "</i>", so the nearest open element is "<p>" and "p>" is
            // added.
            assertEquals("<p><i>x</i></p>", pane[0].getText());
            assertEquals(pane[0].getDocument().getLength(), pane[0].getCaretPosition());
            // only jPalio classic objects get the feature
            pane[0].putClientProperty("typeID", Long.valueOf(101));
            pane[0].getDocument().insertString(0, "<b>", null);
            Document doc = pane[0].getDocument();
            doc.insertString(doc.getLength(), "<", null);
            doc.insertString(doc.getLength(), "/", null);
        });
        settle(0);
        // With the other typeID the typed "</" stays as it is, although "<b>" is still open.
        Swing.run(() -> assertEquals("<b><p><i>x</i></p></", pane[0].getText()));
    }
}
