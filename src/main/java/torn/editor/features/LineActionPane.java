/*
 * Keeps a map from each Action to a rectangle and draws the action's small icon inside it,
 * centered in a 20-pixel-wide component that is added to the editor's gutter. A caller places an
 * action beside a text fragment; its bounds are measured in text-component coordinates and
 * converted to the gutter's. Clicks and tool-tip requests look for the stored rectangle that
 * contains the mouse point, then run that action or return its TOOLTIP_CONTENT value. Each change
 * repaints only the old and new rectangles rather than the whole gutter.
 */
package torn.editor.features;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import torn.editor.common.Fragment;
import torn.editor.marker.RichTextEditorFeature;

public class LineActionPane extends RichTextEditorFeature {

    /**
     * Holds one rectangle per action; putting the same action again replaces its entry.
     */
    private final Map<Action, Rectangle> bounds = new HashMap<Action, Rectangle>();
    private final GutterComponent gutterComponent = new GutterComponent();

    public LineActionPane() {
        gutterComponent.addMouseListener(gutterComponent);
        gutterComponent.setBackground(Color.WHITE);
        gutterComponent.setPreferredSize(new Dimension(20, 0));        
        setDelayMillis(1);
    }

    @Override
    protected void installPainter() {
        editor.getGutter().add(gutterComponent);
    }

    @Override
    protected void uninstallPainter() {
        editor.getGutter().remove(gutterComponent);
    }

    /**
     * The rectangle runs from the top of the fragment's first character to the bottom of its last
     * one; an empty fragment uses the start rectangle alone. If either modelToView result is null,
     * nothing is stored. After conversion it is forced to x 0 and the gutter's 20-pixel width.
     */
    public void putAction(Action action, Fragment fragment) throws BadLocationException {
        Rectangle startBounds = editor.getTextComponent().modelToView(fragment.getStartOffset());
        Rectangle endBounds = fragment.getLength() > 0
                ? editor.getTextComponent().modelToView(fragment.getEndOffset() - 1) : startBounds;
        if (startBounds != null && endBounds != null) {
            startBounds.height = endBounds.y + endBounds.height - startBounds.y;
            startBounds = SwingUtilities.convertRectangle(editor.getTextComponent(), startBounds, gutterComponent);
            startBounds.x = 0;
            startBounds.width = 20;
            putAction(action, startBounds);
        }
    }

    public void putAction(Action action, Rectangle newBounds) {
        Rectangle oldBounds = bounds.get(action);
        if (oldBounds != null) {
            // A new rectangle with the same vertical center as the stored one is ignored and
            // nothing is repainted. For example, old y 40 with height 16 and new y 38 with height
            // 20 both center at 48, so the old rectangle is kept even though the sizes differ.
            if (oldBounds.y + oldBounds.height / 2 == newBounds.y + newBounds.height / 2) {
                return;
            }
        }
        bounds.put(action, newBounds);
        // Both areas are repainted so the icon disappears from its old place and appears at the
        // new one.
        if (oldBounds != null) {
            gutterComponent.repaint(oldBounds);
        }
        gutterComponent.repaint(newBounds);
    }

    public void removeAction(Action action) {
        Rectangle oldBounds = bounds.remove(action);
        if (oldBounds != null) {
            gutterComponent.repaint(oldBounds);
        }
    }

    public void removeAllActions() {
        bounds.clear();
        gutterComponent.repaint();

    }

    private class GutterComponent extends JComponent implements MouseListener {

        public GutterComponent() {
            // Setting any non-null tool-tip text registers the component for tool tips; the text
            // actually shown comes from getToolTipText(MouseEvent) below.
            setToolTipText("TOOL_TIP_TEXT_KEY");
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            for (Map.Entry<Action, Rectangle> entry : bounds.entrySet()) {
                if (entry.getValue().contains(e.getPoint())) {
                    return (String) entry.getKey().getValue("TOOLTIP_CONTENT");
                }
            }
            return null;
        }

        // MouseListener
        public void mouseClicked(MouseEvent e) {
            Action action = null;
            // The loop does not stop at the first match, so where rectangles overlap, the last
            // matching entry met while iterating the HashMap is the one run.
            for (Map.Entry<Action, Rectangle> entry : bounds.entrySet()) {
                if (entry.getValue().contains(e.getPoint())) {
                    action = entry.getKey();
                }
            }
            if (action != null) {
                // The event carries the gutter component as its source, id 0 and a null command.
                action.actionPerformed(new ActionEvent(e.getSource(), 0, null));
            }
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        // paint

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Rectangle clip = g.getClipBounds();
            for (Map.Entry<Action, Rectangle> entry : bounds.entrySet()) {
                // Entries outside the repaint clip are skipped; a null clip means every entry is
                // painted.
                if (clip == null || clip.intersects(entry.getValue())) {
                    Icon icon = (Icon) entry.getKey().getValue(Action.SMALL_ICON);
                    if (icon != null) {
                        Rectangle bounds = entry.getValue();
                        // Icons are centered horizontally in the 20-pixel strip and vertically
                        // within their rectangle; a 16-pixel icon in a rectangle at y 40 with
                        // height 20 is drawn at x 2, y 42.
                        icon.paintIcon(this, g, (20 - icon.getIconWidth()) / 2, bounds.y + (bounds.height - icon.getIconHeight()) / 2);
                    }
                }
            }
        }
    }
}
