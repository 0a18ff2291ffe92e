/*
 * Tests the parts shown beside and in an editor pane: LineNumberPane numbering and clicks, how
 * Gutter lays out its children, LineHeights after edits, and the current-line highlighter, caret
 * position label and insert-mode switch. showPane shows a frame holding the pane in a scroll pane
 * whose row header is a Gutter with a Numbers pane in it, and keeps them in static fields. Tests
 * that call it dispose the frame in finally. Numbers records line numbers instead of drawing them,
 * so rendering it gives the list of numbers shown.
 */
package torn.editor.features;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.junit.jupiter.api.Test;

import torn.editor.gutter.Gutter;
import torn.editor.syntax.TestTokenizer;
import torn.gui.Swing;

class GutterFeaturesTest {

    /** Records the numbers it paints. */
    static class Numbers extends LineNumberPane {
        /**
         * Cleared by paintAll before each render, so it holds a single painting pass.
         */
        final List<Integer> painted = new ArrayList<Integer>();

        Numbers(JEditorPane pane) {
            super(pane);
        }

        protected void paintLineNumber(Graphics g, Rectangle rect, int lineNumber, FontMetrics fm) {
            painted.add(lineNumber);
        }

        List<Integer> paintAll() {
            painted.clear();
            // Rendering into an off-screen image calls paintLineNumber for each numbered line.
            render(this);
            return painted;
        }

        void click(int line) {
            // The top of the zero-based line from LineHeights, moved by the first index position
            // and 2 pixels down, gives a point inside that line.
            int y = getFirstIndexPosition() + lineHeights().getLineStartPosition(line) + 2;
            // A press with the button-1 mask and then a release without it make one click, sent
            // straight to the component without the event queue.
            dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, y, 1, false, MouseEvent.BUTTON1));
            dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_RELEASED, 0, 0, 5, y, 1, false, MouseEvent.BUTTON1));
        }

        LineHeights lineHeights() {
            return LineHeights.getLineHeightsForComponent(getTextComponent());
        }
    }

    /**
     * Set by showPane and read by the test that called it.
     */
    private static JEditorPane pane;
    private static Numbers numbers;
    private static JFrame frame;

    private static void showPane(String text) {
        pane = TestTokenizer.createPane(new StyleContext(), text);
        numbers = new Numbers(pane);
        Gutter gutter = new Gutter(pane, true);
        gutter.add(numbers);
        JScrollPane scroller = new JScrollPane(pane);
        scroller.setRowHeaderView(gutter);
        frame = new JFrame();
        frame.add(scroller);
        frame.setSize(300, 300);
        frame.setVisible(true);
    }

    @Test
    void gutterLinesCaretLabelsAndCurrentLine() throws Throwable {
        final Object[] o = new Object[2];
        try {
            Swing.run(() -> {
                showPane("a\nb\nc");
                JComponent strip = new JPanel();
                strip.setPreferredSize(new Dimension(6, 0));
                // A 6-pixel-wide panel added beside the numbers in their parent must start exactly
                // at the numbers' right edge.
                numbers.getParent().add(strip);
                numbers.getParent().validate();
                assertEquals(numbers.getX() + numbers.getWidth(), strip.getX());
                assertEquals(listOf(1, 2, 3), numbers.paintAll());

                LineAtCursorHighlighter highlighter = new LineAtCursorHighlighter(pane);
                CaretPositionPane position = new CaretPositionPane(pane);
                TextInsertionModeSwitch modeSwitch = new TextInsertionModeSwitch();
                modeSwitch.install(pane);
                JLabel mode = modeSwitch.createLabelComponent();
                assertEquals("INS", mode.getText());
                // Running the action directly, with no event, changes the label from INS to DEL.
                pane.getActionMap().get("switch-text-insertion-mode").actionPerformed(null);
                assertEquals("DEL", mode.getText());
                pane.setCaretPosition(3);
                o[0] = position;
            });
            // The label and the highlight change later, so the test waits 200 ms and lets the
            // queued tasks run.
            settle(200);
            Swing.run(() -> {
                assertEquals("2 : 2", ((CaretPositionPane)o[0]).getText());
                Rectangle line1 = pane.modelToView(0), line2 = pane.modelToView(2);
                BufferedImage image = render(pane);
                Color highlight = new Color(255, 255, 170);
                assertEquals(0, count(image, 0, line1.y, 100, line1.height, highlight));
                assertTrue(count(image, 0, line2.y, 100, line2.height, highlight) > 0);
            });
        } finally {
            Swing.run(() -> frame.dispose());
        }
    }

    @Test
    void gutterLaysChildrenRightToLeft() throws Throwable {
        Swing.run(() -> {
            Gutter gutter = new Gutter(new JEditorPane(), false);
            JPanel first = new JPanel(), second = new JPanel();
            first.setPreferredSize(new Dimension(10, 0));
            second.setPreferredSize(new Dimension(20, 0));
            gutter.add(first);
            gutter.add(second);
            // The gutter is given its preferred width so that doLayout places both children.
            gutter.setSize(gutter.getPreferredSize().width, 50);
            gutter.doLayout();
            assertTrue(second.getX() < first.getX());
            // Added later means further left: second, 20 pixels wide, ends where first begins.
            assertEquals(first.getX(), second.getX() + 20);
        });
    }

    @Test
    void numberingStartKeepsItsLineWhenLinesAboveChange() throws Throwable {
        try {
            Swing.run(() -> {
                showPane("a\nb\nc\nd\ne\nf");
                numbers.paintAll();
                numbers.click(2);
                assertEquals(listOf(1, 2, 3, 4), numbers.paintAll());
                pane.getDocument().insertString(0, "x\n", null);
            });
            settle(0);
            // still numbered from "c", now the fourth of seven lines
            Swing.run(() -> {
                assertEquals(listOf(1, 2, 3, 4), numbers.paintAll());
                // Removes "x\na\n", the first four characters.
                pane.getDocument().remove(0, 4);
            });
            settle(0);
            // from "c", the second of five lines
            Swing.run(() -> assertEquals(listOf(1, 2, 3, 4), numbers.paintAll()));
        } finally {
            Swing.run(() -> frame.dispose());
        }
    }

    /**
     * Arrays.asList gives a List that compares equal to the recorded numbers.
     */
    private static List<Integer> listOf(Integer... numbers) {
        return java.util.Arrays.asList(numbers);
    }

    @Test
    void linesAnUpdateLeftAfterARemovalAreMeasured() throws Throwable {
        final LineHeights[] h = new LineHeights[2];
        // Each pass makes a JTextPane whose first line, "A" at size 40, is taller than the rest,
        // measures it, inserts "x\ny\n" at offset 8 (seven lines), then removes a two-character
        // line (six lines).
        Swing.run(() -> {
            for (int i = 0; i < 2; i++) {
                JTextPane text = new JTextPane();
                text.setText("A\nb\nc\nd\ne");
                text.setSize(300, 200);
                SimpleAttributeSet big = new SimpleAttributeSet();
                StyleConstants.setFontSize(big, 40);
                text.getStyledDocument().setCharacterAttributes(0, 1, big, false);
                h[i] = LineHeights.getLineHeightsForComponent(text);
                // Asking for the total height measures the lines before the edits, so the edits
                // must update measurements already made.
                h[i].getTotalHeight();
                text.getDocument().insertString(8, "x\ny\n", null);
                text.getDocument().remove(i == 0 ? 6 : 4, 2); // "c" or "b" goes
            }
        });
        settle(0);
        Swing.run(() -> {
            for (LineHeights heights : h)
                for (int line = 2; line < 6; line++)
                    assertEquals(heights.getLineHeight(1), heights.getLineHeight(line), "line " + line);
        });
    }

    @Test
    void aPaneWithoutATextComponentSizesAndTakesClicks() throws Throwable {
        Swing.run(() -> {
            // A pane with no text component must still give a size (height 0) and take a click
            // without failing.
            LineNumberPane numbers = new LineNumberPane();
            new JPanel().add(numbers);
            assertEquals(0, numbers.getPreferredSize().height);
            numbers.setSize(numbers.getPreferredSize().width, 50);
            numbers.dispatchEvent(new MouseEvent(numbers, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
    }
}
