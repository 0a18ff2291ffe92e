/*
 * Tests Marker, which with a mark-area selector marks the bracket or tag that matches the one at
 * the caret, tells change listeners when the mark moves, and gives a gutter component that draws
 * the link between lines. A second test checks that a painter which does not paint over text still
 * lets the text show through its mark. Frames are shown so that painting and timers work, and are
 * disposed in finally; the objects pass between Swing.run blocks in arrays.
 */
package torn.editor.marker;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.text.StyleContext;

import org.junit.jupiter.api.Test;

import torn.editor.common.Fragment;
import torn.editor.syntax.TestTokenizer;
import torn.gui.Swing;

class MarkerTest {

    /**
     * The first component goes in the centre and an optional second one on the west side.
     */
    private static JFrame show(JComponent... components) {
        JFrame frame = new JFrame();
        frame.add(components[0], BorderLayout.CENTER);
        if (components.length > 1) frame.add(components[1], BorderLayout.WEST);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    @Test
    void marksTheMatchingBracketOrTagAndJoinsLinesInTheGutter() throws Throwable {
        final Object[] o = new Object[4];
        final int[] events = new int[1];
        Swing.run(() -> {
            JEditorPane pane = TestTokenizer.createPane(new StyleContext(), "f(a[1]\n  )");
            pane.setCaretPosition(2);
            Marker marker = new Marker(new BracketMarkAreaSelector());
            marker.addChangeListener(e -> events[0]++);
            JComponent gutter = marker.createGutterComponent();
            o[0] = show(pane, gutter);
            marker.install(pane);
            // In "f(a[1]\n  )" offset 2 follows "(", whose match ")" is at offset 9, after the
            // newline and two spaces; install sets the mark at once and fires one change.
            assertEquals(new Fragment(9, 1), marker.getMark());
            assertEquals(1, events[0]);
            // Offset 10 follows ")", so after the wait the mark must move to "(" at offset 1, with
            // a second change.
            pane.setCaretPosition(10);
            o[1] = pane; o[2] = marker; o[3] = gutter;
        });
        settle(200);
        try {
            Swing.run(() -> {
                Marker marker = (Marker)o[2];
                JComponent gutter = (JComponent)o[3];
                assertEquals(new Fragment(1, 1), marker.getMark());
                assertEquals(2, events[0]);
                // the gutter joins the mark's line with the caret's line
                assertTrue(count(render(gutter), new Color(128, 0, 0)) > 0);
                JEditorPane pane = (JEditorPane)o[1];
                pane.setText("<a>x</a>");
                pane.setCaretPosition(1);
                marker.setMarkAreaSelector(new HTMLMarkAreaSelector());
                // Changing the selector marks again at once: the caret is inside "<a>", so the
                // mark is "</a>", four characters from offset 4.
                assertEquals(new Fragment(4, 4), marker.getMark());
                pane.setCaretPosition(5);
                marker.uninstall(pane);
                assertNull(marker.getMark());
                // Uninstalling clears the mark and leaves the pane with no child components.
                assertEquals(0, pane.getComponentCount());
            });
        } finally {
            Swing.run(() -> ((JFrame)o[0]).dispose());
        }
    }

    @Test
    void paintsTheTextAgainOverAMarkThatHidesIt() throws Throwable {
        final JFrame[] frame = new JFrame[1];
        try {
            Swing.run(() -> {
                JEditorPane pane = TestTokenizer.createPane(new StyleContext(), "        \n    (a)");
                pane.setOpaque(false);
                // Eight spaces, a newline and four spaces put "(" at offset 13, so offset 14
                // follows it and the mark is ")" at 15.
                pane.setCaretPosition(14);
                frame[0] = new JFrame();
                frame[0].add(pane);
                frame[0].pack();
                new Marker(new BracketMarkAreaSelector(), new MarkPainter() {
                    public boolean shouldBePaintingOverText() {
                        return false;
                    }

                    public void paintMark(Graphics g, Rectangle rect) {
                        g.setColor(Color.YELLOW);
                        g.fillRect(rect.x, rect.y, rect.width, rect.height);
                    }
                }).install(pane);
                Rectangle from = pane.modelToView(15), to = pane.modelToView(16);
                // The mark's box runs from the view of offset 15 to that of offset 16, the closing
                // bracket's width.
                Rectangle mark = new Rectangle(from.x, from.y, to.x - from.x, from.height);
                BufferedImage image = render(pane);
                int yellow = count(image, mark.x, mark.y, mark.width, mark.height, Color.YELLOW);
                assertTrue(yellow > 0);
                // the closing bracket is drawn over the mark
                assertTrue(yellow < mark.width * mark.height, "bracket hidden");
            });
        } finally {
            Swing.run(() -> frame[0].dispose());
        }
    }
}
