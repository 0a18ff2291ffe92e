/*
 * Paints a colored band behind the line that holds the caret in a text component. A lightweight
 * Painter child, sized to the whole component, is kept as the component's last child and draws
 * only inside highlightBounds, by running the text component's UI paint into that clip with the
 * highlight color as background. One ComponentHandler keeps this current: caret events recompute
 * the line and its band, resizes resize the painter, and child additions or removals schedule a
 * check that moves the painter back to the end of the child list. install must come before use,
 * and uninstall must be given the same component.
 */
package torn.editor.features;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.RepaintManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.editor.common.PendingTasks;

public class LineAtCursorHighlighter {

    private JTextComponent textComponent;
    private Color highlighterColor = new Color(255, 255, 170);

    public LineAtCursorHighlighter() {
    }

    public LineAtCursorHighlighter(JTextComponent textComponent) {
        install(textComponent);
    }

    /**
     * Only one component is served at a time, so a second install without an uninstall throws. The
     * handler runs first so the painter is already a child before it is sized and the first band
     * is computed.
     */
    public void install(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to install to");
        }
        if (this.textComponent != null) {
            throw new IllegalArgumentException("Already installed to : " + this.textComponent);
        }
        componentHandler.install(textComponent);
        this.textComponent = textComponent;
        handleTextComponentSizeUpdate();
        handleCursorUpdate();
    }

    /**
     * Resetting currentLine to -1 makes a later install recompute the band, and the old band's
     * area is repainted so it is erased from the component.
     */
    public void uninstall(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to uninstall from");
        }
        if (textComponent != this.textComponent) {
            throw new IllegalArgumentException("Bad component to uninstall from");
        }
        componentHandler.uninstall(textComponent);
        this.textComponent = null;
        currentLine = -1;
        if (highlightBounds != null) {
            textComponent.repaint(highlightBounds);
            highlightBounds = null;
        }
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    //
    // Highlighter
    //
    private int currentLine = -1;
    /**
     * Band rectangle in text-component coordinates, or null when nothing is highlighted;
     * currentLine beside it is the zero-based line index, with -1 meaning none.
     */
    private Rectangle highlightBounds = null;
    
    /**
     * One object handles caret, component and container events, so install and uninstall add and
     * remove the same listener instance for all three.
     */
    final class ComponentHandler implements ComponentListener, ContainerListener, CaretListener, Runnable {

        // CaretListener
        public void caretUpdate(CaretEvent e) {
            handleCursorUpdate();
        }

        // ComponentListener
        // for textcomponent
        public void componentResized(ComponentEvent e) {
            handleTextComponentSizeUpdate();
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentShown(ComponentEvent e) {
        }

        public void componentHidden(ComponentEvent e) {
        }

        // ContainerListener
        // for textcomponent
        public void componentRemoved(ContainerEvent e) {
            // Re-adding the painter fires these events again, but the next run finds it already
            // last and does nothing, so the cycle ends.
            PendingTasks.invokeLater(this);
        }

        public void componentAdded(ContainerEvent e) {
            PendingTasks.invokeLater(this);
        }

        // Runnable

        public void run() {
            // stay on top
            if (textComponent != null
                    && (textComponent.getComponentCount() == 0
                    || textComponent.getComponent(textComponent.getComponentCount() - 1) != painter)) {
                // Re-adds the painter when the component has no children or when another child now
                // sits after it.
                installPainter(textComponent);
            }
        }

        void install(JTextComponent textComponent) {
            installPainter(textComponent);
            textComponent.addCaretListener(this);
            textComponent.addComponentListener(this);
            textComponent.addContainerListener(this);
        }

        void uninstall(JTextComponent textComponent) {
            textComponent.removeCaretListener(this);
            textComponent.removeComponentListener(this);
            textComponent.removeContainerListener(this);
            uninstallPainter(textComponent);
        }

        /**
         * Removing before adding keeps a single copy of the painter and moves it to the end of the
         * child list; removing a component that is not a child has no effect.
         */
        void installPainter(JTextComponent textComponent) {
            textComponent.remove(painter);
            textComponent.add(painter);
            if (highlightBounds != null) {
                textComponent.repaint(highlightBounds);
            }
        }

        void uninstallPainter(JTextComponent textComponent) {
            textComponent.remove(painter);
            if (highlightBounds != null) {
                textComponent.repaint(highlightBounds);
            }
        }
    };
    private final ComponentHandler componentHandler = new ComponentHandler();

    private void handleCursorUpdate() {
        int caretPosition = textComponent.getCaretPosition();
        int newCurrentLine;
        if (caretPosition != -1) {
            Element root = textComponent.getDocument().getDefaultRootElement();
            newCurrentLine = root.getElementIndex(caretPosition);
        } else {
            newCurrentLine = 0;
        }
        if (currentLine != newCurrentLine) {
            currentLine = newCurrentLine;
            maybeUpdateHighlighterBounds();
        }
    }

    private void handleTextComponentSizeUpdate() {
        // The painter covers the whole text component so it is asked to paint any repainted area;
        // its paint method limits drawing to the band.
        painter.setBounds(0, 0, textComponent.getWidth(), textComponent.getHeight());
    }

    /**
     * The index is capped at the element count before lookup. The band starts at the left inset,
     * spans the width minus both insets, and takes y and height from the rectangle of the line's
     * first offset. It returns null for -1, for a null rectangle or on BadLocationException.
     */
    private Rectangle calculateHighlighterBounds(int line) {
        if (line == -1) {
            return null;
        }
        try {
            Document document = textComponent.getDocument();
            Element root = document.getDefaultRootElement();
            line = Math.min(line, root.getElementCount());
            Rectangle rect = textComponent.modelToView(root.getElement(line).getStartOffset());
            if (rect == null) {
                return null;
            }
            Insets insets = textComponent.getInsets();
            return new Rectangle(insets.left, rect.y,
                    textComponent.getWidth() - (insets.left + insets.right),
                    rect.height);
        } catch (BadLocationException ex) {
        }
        return null;
    }

    private void maybeUpdateHighlighterBounds() {
        Rectangle newBounds = calculateHighlighterBounds(currentLine);
        // Acts only when the band changes, with null allowed on either side: the old area is
        // repainted to erase it, the new one to draw it, and the painter is hidden while there is
        // no band.
        if (highlightBounds != null
                ? !highlightBounds.equals(newBounds)
                : newBounds != null) {

            if (highlightBounds != null) {
                textComponent.repaint(highlightBounds);
            }
            highlightBounds = newBounds;
            if (newBounds != null) {
                painter.setVisible(true);
                textComponent.repaint(newBounds);
            } else {
                painter.setVisible(false);
            }
        }
        
        // A line with no band is reset to -1, so the next caret event differs from it and tries
        // again even on the same line.
        if(newBounds == null) {
            currentLine = -1;
        }
    }

    public void setHighlighterColor(Color newColor) {
        // Compares by reference, so an equal but distinct Color still causes a repaint.
        if (highlighterColor != newColor) {
            highlighterColor = newColor;
            painter.repaint();
        }
    }

    public Color getHighlighterColor() {
        return highlighterColor;
    }

    final class Painter extends Component {

        @Override
        public void paint(Graphics g) {        
                
            // Paints only when the band meets the clip, then narrows the clip to the band so text
            // outside it is left as already painted.
            if(highlightBounds != null && g.hitClip(highlightBounds.x, highlightBounds.y, highlightBounds.width, highlightBounds.height)) {            
                g.clipRect(highlightBounds.x, highlightBounds.y, highlightBounds.width, highlightBounds.height);                
                // An opaque component paints its own background in its UI paint, so its background
                // is switched to the highlight color for one pass and then restored. Marking the
                // component completely clean afterwards drops the repaint requests that the two
                // background changes queued.
                if(textComponent.isOpaque()) {
                    RepaintManager repaintManager = RepaintManager.currentManager(textComponent);
                    Color oldBackground = textComponent.getBackground();
                    textComponent.setBackground(getHighlighterColor());
                    textComponent.getUI().paint(g, textComponent);
                    textComponent.setBackground(oldBackground);                    
                    repaintManager.markCompletelyClean(textComponent);
                } else {                
                    g.setColor(getHighlighterColor());
                    g.fillRect(highlightBounds.x, highlightBounds.y, highlightBounds.width, highlightBounds.height);
                    textComponent.getUI().paint(g, textComponent);                                    
                }                
            }                       
        }

        @Override
        public void update(Graphics g) {
            paint(g);
        }       

        @Override
        public boolean isOpaque() {
            return false;
        }

        @Override
        public boolean isFocusTraversable() {
            return false;             
        }

        /**
         * Empty invalidate and validate keep this child from starting layout work on the text
         * component.
         */
        @Override
        public void invalidate() {
        }

        @Override
        public void validate() {
        }        
    };
    
    private final Component painter = new Painter();
}
