/*
 * Runs Swing tests of the rich text editor on the event dispatch thread. A block marker on a shown
 * editor must be placed over the marked lines and painted there. A gutter icon for a line action
 * must show its tooltip and run the action on a click. The insertion-mode action must switch
 * typing to overwriting.
 */
package torn.editor;

import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import torn.editor.common.Fragment;
import torn.editor.features.LineActionPane;
import torn.editor.marker.BlockMarker;
import torn.gui.Swing;

class DefaultRichTextEditorTest {

    @Test
    void blockMarkerAndLineActionsPaintOverTheEditor() throws Throwable {
        // The one-element array lets the lambda pass the frame out to the finally block, which
        // disposes of it even when an assertion fails.
        final JFrame[] frame = new JFrame[1];
        try {
            Swing.run(() -> {
                DefaultRichTextEditor editor = new DefaultRichTextEditor();
                editor.setText("one\ntwo\nthree\nfour");
                frame[0] = new JFrame();
                frame[0].add(editor.getPane());
                frame[0].setSize(300, 200);
                // Showing the frame gives the text a size and a layout for the view rectangles
                // measured below.
                frame[0].setVisible(true);

                BlockMarker marker = new BlockMarker();
                // With no delay, the mark is expected to be in place as soon as setMark returns,
                // within this same task.
                marker.setDelayMillis(0);
                marker.install(editor);
                // Offset 4 is the first character of "two", since "one" and its newline take
                // offsets 0 to 3.
                marker.setMark(new Fragment(4, 9));
                assertEquals(1, editor.getLayers().getComponentsInLayer(JLayeredPane.PALETTE_LAYER).length);
                JTextComponent text = editor.getTextComponent();
                Rectangle two = SwingUtilities.convertRectangle(text, text.modelToView(4), editor.getLayers());
                Rectangle bounds = marker.getMarkBounds();
                assertEquals(two.y, bounds.y);
                // The height is two line heights plus one pixel, so the mark spans the lines "two"
                // and "three".
                assertEquals(2 * two.height + 1, bounds.height);
                // The mark starts at the left edge of the gutter, measured in layered-pane
                // coordinates.
                assertEquals(SwingUtilities.convertPoint(editor.getGutter(), 0, 0, editor.getLayers()).x, bounds.x);
                BufferedImage image = render(editor.getLayers());
                // The pixel at the mark's centre must differ from -1, which is opaque white, so
                // the mark was painted there.
                assertNotEquals(-1, image.getRGB(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2));

                final int[] runs = new int[1];
                Action action = new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        runs[0]++;
                    }
                };
                action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/torn/editor/images/editor/block-expanded.gif")));
                action.putValue("TOOLTIP_CONTENT", "run it");
                LineActionPane actions = new LineActionPane();
                actions.install(editor);
                // Validating after the install gives the gutter a layout before its first child is
                // used for the click below.
                frame[0].validate();
                actions.putAction(action, new Fragment(8, 3));
                Component icons = editor.getGutter().getComponent(0);
                // This is the middle of the third line: one line height below the top of "two",
                // plus half a line, then converted into the icon component's coordinates.
                int y = two.y + two.height + two.height / 2;
                y = SwingUtilities.convertPoint(editor.getLayers(), 0, y, icons).y;
                // A single click at x = 10 at that height; the same event serves for the tooltip
                // lookup and is then dispatched.
                MouseEvent click = new MouseEvent(icons, MouseEvent.MOUSE_CLICKED, 0, 0, 10, y, 1, false);
                assertEquals("run it", ((javax.swing.JComponent)icons).getToolTipText(click));
                icons.dispatchEvent(click);
                assertEquals(1, runs[0]);
                actions.uninstall(editor);
                marker.uninstall(editor);
                // Uninstalling both features leaves the gutter with no components.
                assertEquals(0, editor.getGutter().getComponentCount());
                editor.dispose();
            });
        } finally {
            Swing.run(() -> frame[0].dispose());
        }
    }

    @Test
    void insertKeySwitchesToOverwriting() throws Throwable {
        Swing.run(() -> {
            DefaultRichTextEditor editor = new DefaultRichTextEditor();
            editor.setText("one");
            editor.moveCaretTo(0);
            JTextComponent text = editor.getTextComponent();
            text.replaceSelection("X");
            assertEquals("Xone", editor.getText());
            // The action is invoked with a null event and is expected to switch to overwriting.
            text.getActionMap().get("switch-text-insertion-mode").actionPerformed(null);
            text.replaceSelection("Y");
            text.replaceSelection("Z");
            // The caret stands after X, so in overwrite mode Y and Z replace "o" and "n", leaving
            // "e": "Xone" becomes "XYZe".
            assertEquals("XYZe", editor.getText());
            editor.dispose();
        });
    }
}
