/*
 * Checks that collapsing a text block hides its inner lines in the view and in the line-height
 * table, moves the caret out of them, and that a click in the gutter expands the block again.
 * Model supplies one block and sends its own change events through a ListenerList; the collapser
 * reads it through the TextBlockModel methods. The first test spreads its steps over separate
 * Swing.run calls with settle between them, so work queued on the event thread finishes before
 * heights are checked. It passes the frame, pane, model and gutter between those steps in an
 * array.
 */
package torn.editor.textblock;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import org.junit.jupiter.api.Test;

import torn.editor.features.LineHeights;
import torn.editor.syntax.TestTokenizer;
import torn.gui.Swing;
import torn.util.ListenerList;

class TextBlockCollapserTest {

    /** A caller's model with one block over lines 0 to 3. */
    static class Model implements TextBlockModel {
        final TextBlock block = new TextBlock() {
            final Map<String, Object> properties = new HashMap<String, Object>();
            public int getStartLine() { return 0; }
            public int getEndLine() { return 4; }
            public Object getProperty(String key) { return properties.get(key); }
            public void putProperty(String key, Object value) { properties.put(key, value); }
        };
        final ListenerList listeners = new ListenerList();
        Document document;

        public void setDocument(Document document) {
            this.document = document;
            // Announces the document change with the block as inserted, so listeners learn of the
            // block together with the new document.
            listeners.dispatchEvent(TextBlockModelEvent.DISPATCHER, new TextBlockModelEvent(this) {
                public boolean hasDocumentChanged() { return true; }
                public TextBlock[] getRemovedBlocks() { return new TextBlock[0]; }
                public TextBlock[] getInsertedBlocks() { return new TextBlock[] { block }; }
                public TextBlock[] getChangedBlocks() { return new TextBlock[0]; }
            });
        }
        public Document getDocument() { return document; }
        /**
         * For any line after 3 the block is the last one before it, for lines below 4 it is the
         * block at that line, and no block follows any line.
         */
        public TextBlock getLastBlockBeforeLine(int line) { return line > 3 ? block : null; }
        public TextBlock getFirstBlockAfterLine(int line) { return null; }
        public TextBlock getBlockAtLine(int line) { return line < 4 ? block : null; }
        public int getBlockCount() { return 1; }
        public TextBlock getBlock(int index) { return block; }
        public void addTextBlockModelListener(TextBlockModelListener l) { listeners.add(l); }
        public void removeTextBlockModelListener(TextBlockModelListener l) { listeners.remove(l); }
    }

    @Test
    void collapsingHidesInnerLinesAndAClickShowsThem() throws Throwable {
        // Slots for frame, pane, model and gutter, read by the later steps and by the finally
        // block.
        final Object[] o = new Object[4];
        try {
            Swing.run(() -> {
                // Lines are 0 "if {", 1 "  a" at offset 5, 2 "  b" at 9, 3 "}" at 13 and 4 "end"
                // at 15.
                JEditorPane pane = TestTokenizer.createPane(new StyleContext(), "if {\n  a\n  b\n}\nend");
                Model model = new Model();
                TextBlockCollapser collapser = new TextBlockCollapser(model);
                JComponent gutter = collapser.getGutterComponent();
                JScrollPane scroller = new JScrollPane(pane);
                // The gutter sits beside the pane as the row header of the scroll pane.
                scroller.setRowHeaderView(gutter);
                JFrame frame = new JFrame();
                frame.add(scroller);
                frame.setSize(300, 300);
                frame.setVisible(true);
                collapser.install(pane);
                LineHeights heights = LineHeights.getLineHeightsForComponent(pane);
                assertTrue(heights.getLineHeight(1) > 0);
                pane.setCaretPosition(6);
                collapser.setCollapsed(model.block, true);
                assertTrue(TextBlockCollapser.isCollapsed(model.block));
                o[0] = frame; o[1] = pane; o[2] = model; o[3] = gutter;
            });
            settle(0);
            Swing.run(() -> {
                JEditorPane pane = (JEditorPane)o[1];
                // The first view under the root is expected to be the filterable view of lines.
                FilterableView lines = (FilterableView)pane.getUI().getRootView(pane).getView(0);
                assertTrue(lines.isVisible(0) && !lines.isVisible(1) && !lines.isVisible(2) && lines.isVisible(3));
                LineHeights heights = LineHeights.getLineHeightsForComponent(pane);
                int h = heights.getLineHeight(0);
                assertEquals(0, heights.getLineHeight(1));
                // Five lines minus the two hidden ones leave three line heights, and the pane's
                // preferred height without insets must match.
                assertEquals(3 * h, heights.getTotalHeight());
                assertEquals(3 * h, pane.getPreferredSize().height - pane.getInsets().top - pane.getInsets().bottom);
                // the caret left the hidden lines
                assertEquals(13, pane.getCaretPosition());

                JComponent gutter = (JComponent)o[3];
                int y = pane.getLocationOnScreen().y - gutter.getLocationOnScreen().y + pane.modelToView(0).y + h / 2;
                gutter.dispatchEvent(new MouseEvent(gutter, MouseEvent.MOUSE_RELEASED, 0, 0, gutter.getWidth() / 2, y, 1, false, MouseEvent.BUTTON1));
                assertFalse(TextBlockCollapser.isCollapsed(((Model)o[2]).block));
                assertTrue(lines.isVisible(1) && lines.isVisible(2));
            });
            settle(0);
            Swing.run(() -> {
                JEditorPane pane = (JEditorPane)o[1];
                LineHeights heights = LineHeights.getLineHeightsForComponent(pane);
                // After settling, all five lines are counted again.
                assertEquals(5 * heights.getLineHeight(0), heights.getTotalHeight());
            });
        } finally {
            // The frame is disposed even when an assertion fails.
            Swing.run(() -> ((JFrame)o[0]).dispose());
        }
    }

    @Test
    void aBlockChangedBeforeTheGutterSawItIsTakenAsItIs() throws Throwable {
        Swing.run(() -> {
            JEditorPane pane = TestTokenizer.createPane(new StyleContext(), "if {\n  a\n  b\n}\nend");
            Model model = new Model();
            TextBlockCollapser collapser = new TextBlockCollapser(model);
            // Installing before the gutter exists and creating it afterwards gives a gutter that
            // did not see the model's earlier state.
            collapser.install(pane); // no gutter yet
            collapser.getGutterComponent();
            model.listeners.dispatchEvent(TextBlockModelEvent.DISPATCHER, new TextBlockModelEvent(model) {
                public boolean hasDocumentChanged() { return false; }
                public TextBlock[] getRemovedBlocks() { return new TextBlock[0]; }
                public TextBlock[] getInsertedBlocks() { return new TextBlock[0]; }
                public TextBlock[] getChangedBlocks() { return new TextBlock[] { model.block }; }
            });
            // A changed block the gutter never saw is left as it is, not collapsed.
            assertFalse(TextBlockCollapser.isCollapsed(model.block));
        });
    }
}
