/*
 * Lets the user fold line blocks of a JTextComponent and draws the fold markers in a narrow gutter
 * beside it. Collapsing a block stores a flag on the block, hides its inner lines through a
 * FilterableView root view and tells LineHeights which range changed. LineHeights then notifies
 * the gutter, which repaints from the first changed line down. Handlers for the text component,
 * the block model and line heights keep the gutter and the hidden lines in step with edits,
 * document swaps and moves. A block model must be set before install, and setCollapsed only works
 * between install and uninstall.
 */
package torn.editor.textblock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import torn.editor.common.PendingTasks;
import torn.editor.features.LineHeights;
import torn.editor.features.LineHeightsChangeEvent;
import torn.editor.features.LineHeightsChangeListener;

/**
 * One instance serves at most one text component at a time, and a second install without an
 * uninstall is rejected.
 */
public class TextBlockCollapser {
    
    /**
     * Both icons are loaded from classpath resources; the expanded icon marks an open block and
     * the collapsed icon a folded one, and the gutter width is taken from the collapsed icon.
     */
    private final Icon expandedIcon = new ImageIcon(TextBlockCollapser.class.getResource(
       "/torn/editor/images/editor/block-expanded.gif"));

    private final Icon collapsedIcon = new ImageIcon(TextBlockCollapser.class.getResource(
       "/torn/editor/images/editor/block-collapsed.gif"));

    /**
     * Keys for per-block properties: CollapsedProperty holds Boolean.TRUE while folded and is
     * removed when expanded; SizeProperty holds the line span last seen, so a later model event
     * can tell whether the block grew or shrank.
     */
    private final static String CollapsedProperty = "CollapsedProperty";
    private final static String SizeProperty = "SizeProperty";

    /**
     * Non-null only between install and uninstall, so most code uses it as the installed test.
     */
    private JTextComponent textComponent;
    private LineHeights lineHeights;
    private TextBlockModel textBlockModel;
    private int firstIndexOffset;
    
    public TextBlockCollapser() {
    }

    public TextBlockCollapser(TextBlockModel textBlockModel) {
        setTextBlockModel(textBlockModel);
    }
    
    /**
     * Before the switch, every collapsed block of the old model has its lines shown again (only
     * while installed), so no lines stay hidden under blocks the collapser no longer tracks; those
     * blocks keep their collapsed flag.
     */
    public void setTextBlockModel(TextBlockModel newTextBlockModel) {       
        if (textBlockModel != newTextBlockModel) {
            if (textBlockModel != null) {
                textBlockModel.removeTextBlockModelListener(textBlockModelHandler);
                if (textComponent != null) {
                    int n = textBlockModel.getBlockCount();
                    for (int i = 0; i < n; i++) {
                        TextBlock block = textBlockModel.getBlock(i);
                        if (isCollapsed(block)) {
                            updateViewAfterCollapsedStateChange(block, false);
                        }
                    }
                }
            }

            textBlockModel = newTextBlockModel;

            if (textBlockModel != null) {
                textBlockModel.addTextBlockModelListener(textBlockModelHandler);
                if (textComponent != null) {
                    // When not yet installed, install binds the model to the document instead.
                    textBlockModel.setDocument(textComponent.getDocument());
                }
            }

            if (gutterComponent != null) {
                gutterComponent.repaint();
            }
        }
    }

    public TextBlockModel getTextBlockModel() {
        return textBlockModel;
    }
    
    // --- Listening on Events from the JTextComponent --------------

    final class TextComponentHandler 
        implements Runnable, ComponentListener, PropertyChangeListener, AncestorListener
        ,CaretListener {

        /**
         * Integer.MAX_VALUE marks that no screen position has been recorded yet; reset puts it
         * back so the next move counts as a change.
         */
        private int lastPosition = Integer.MAX_VALUE;

        public void ancestorAdded(AncestorEvent event) {
            if (gutterComponent != null) {
                gutterComponent.repaint();
            }
        }

        public void ancestorRemoved(AncestorEvent event) {
        }

        /**
         * Repaints only when the text component's screen y changes, so purely horizontal moves
         * cost nothing; getLocationOnScreen is only valid while showing, hence the guard.
         */
        public void ancestorMoved(AncestorEvent event) {
            if (textComponent.isShowing()) {
                Point location = textComponent.getLocationOnScreen();
                int newPosition = location.y;
                if (lastPosition != newPosition) {
                    lastPosition = newPosition;
                    if (gutterComponent != null) {
                        gutterComponent.repaint();
                    }
                }
            }
        }

        public void reset() {
            lastPosition = Integer.MAX_VALUE;
        }

        public void componentHidden(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentResized(ComponentEvent e) {
            if (gutterComponent != null) {
                gutterComponent.repaint();
            }
        }

        public void componentShown(ComponentEvent e) {
        }

        /**
         * Registered only for the "document" property, so this rebinds the block model whenever
         * the editor gets a new document.
         */
        public void propertyChange(PropertyChangeEvent e) {
            textBlockModel.setDocument(textComponent.getDocument());
            if (gutterComponent != null) {
                gutterComponent.repaint();
            }
        }
    
        /**
         * Caret position after the previous run, used to decide whether the caret moved forward or
         * backward.
         */
        int prevCaretPosition = 0;
        
        /**
         * The event is ignored and the check is deferred through PendingTasks; this is why
         * updateViewAfterCollapsedStateChange can call it with null.
         */
        public void caretUpdate(CaretEvent e) {
            PendingTasks.invokeLater(this);            
        }
        
        public void run() {
            int caretPosition = textComponent.getCaretPosition();
            
            FilterableView rootView = getRootView();
            Element rootElement = textComponent.getDocument().getDefaultRootElement();
            int caretLine = rootElement.getElementIndex(caretPosition);
                
            if (!rootView.isVisible(caretLine)) {
                if (caretPosition >= prevCaretPosition) {
                    int lines = rootElement.getElementCount();
                    // Both scans stop at the document's first or last line, so the element lookup
                    // stays in range even when no visible line remains in that direction.
                    while(caretLine < lines-1 && !rootView.isVisible(caretLine)) {
                        caretLine++;
                    }
                    caretPosition = rootElement.getElement(caretLine).getStartOffset();
                } else {
                    while(caretLine > 0 && !rootView.isVisible(caretLine)) {
                        caretLine--;
                    }
                    // Minus one puts the caret before the line's terminating newline rather than
                    // at the start of the next line.
                    caretPosition = rootElement.getElement(caretLine).getEndOffset() - 1;
                }

                // This fires another caret event; that run finds a visible line and only records
                // the position.
                textComponent.setCaretPosition(caretPosition);
            }

            prevCaretPosition = caretPosition;
        }
     }

    private final TextComponentHandler textComponentHandler = new TextComponentHandler();

    // --- Listening on Events from text block model ---------------

    final class TextBlockModelHandler implements TextBlockModelListener {
        public void nodelChanged(TextBlockModelEvent e) {
            if (gutterComponent != null) {
                if (!e.hasDocumentChanged()) {
                    TextBlock[] removedBlocks = e.getRemovedBlocks();
                    for (int i = 0; i < removedBlocks.length; i++) {
                        TextBlock block = removedBlocks[i];
                        // Same span threshold as painting: blocks shorter than two lines show no
                        // marker.
                        if (isCollapsed(block) && block.getEndLine() - block.getStartLine() >= 2) {
                            updateViewAfterCollapsedStateChange(block, false);
                        }
                    }
                }

                TextBlock[] changedBlocks = e.getChangedBlocks();
                for (int i = 0; i < changedBlocks.length; i++) {
                    TextBlock block = changedBlocks[i];

                    Integer oldSize = (Integer)block.getProperty(SizeProperty);
                    int newSize = block.getEndLine() - block.getStartLine();
                    // A block seen here before any insert event adopts its current size, so this
                    // first change is not taken as a resize.
                    if (oldSize == null) {
                        oldSize = Integer.valueOf(newSize);
                        block.putProperty(SizeProperty, oldSize);
                    }

                    if (oldSize.intValue() != newSize) {
                        block.putProperty(SizeProperty, newSize);
                        if (isCollapsed(block)) {
                            // Goes through setCollapsed so the flag is cleared as well as the
                            // lines shown.
                            setCollapsed(block, false);
                        }
                    } else if (isCollapsed(block)) {
                        updateViewAfterCollapsedStateChange(block, true);
                    }
                }

                TextBlock[] insertedBlocks = e.getInsertedBlocks();
                for (int i = 0; i < insertedBlocks.length; i++) {
                    TextBlock block = insertedBlocks[i];
                    // Records each new block's span as the baseline for later change events.
                    block.putProperty(SizeProperty, block.getEndLine() - block.getStartLine());
                }

                if (gutterComponent != null) {
                    gutterComponent.repaint();
                }
            }
        }
    }

    private final TextBlockModelHandler textBlockModelHandler = new TextBlockModelHandler();
    
    /**
     * Any change in line heights shifts every row below it, so each event repaints the gutter from
     * its first line down.
     */
    final class LineHeightsChangetHandler implements LineHeightsChangeListener {
        public void linesChanged(LineHeightsChangeEvent e) { 
            if (gutterComponent != null) {
                gutterComponent.repaintAtAndBelowLine(e.getFirstIndex());
            }
        }
        
        public void linesInserted(LineHeightsChangeEvent e) {
            if (gutterComponent != null) {
                gutterComponent.repaintAtAndBelowLine(e.getFirstIndex());
            }
        }
        
        public void linesRemoved(LineHeightsChangeEvent e) {
            if (gutterComponent != null) {
                gutterComponent.repaintAtAndBelowLine(e.getFirstIndex());
            }
        }
    }
    
    private final LineHeightsChangetHandler lineHeightsChangetHandler = new LineHeightsChangetHandler();
    
    
    // --- installation --------------------------------------
    
    public void install(JTextComponent textComponent) {
        // Rejects a null component or a second install; registers every listener, then binds the
        // block model to the component's document, which requires a model to be set already.
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to install to");
        }
        if (this.textComponent != null) {
            throw new IllegalArgumentException("Already installed to : " + this.textComponent);
        }
        
        textComponent.addPropertyChangeListener("document", textComponentHandler);
        textComponent.addComponentListener(textComponentHandler);
        textComponent.addAncestorListener(textComponentHandler);
        textComponent.addCaretListener(textComponentHandler);
        
        // The LineHeights instance is looked up per component, and uninstall uses the same
        // instance to detach the listener.
        lineHeights = LineHeights.getLineHeightsForComponent(textComponent);
        lineHeights.addLineHeightsChangeListener(lineHeightsChangetHandler);
        
        textBlockModel.setDocument(textComponent.getDocument());

        this.lineHeights = lineHeights;
        // Set only after all listeners and the model binding are in place.
        this.textComponent = textComponent;
        
        if (gutterComponent != null) {
            gutterComponent.repaint();
        }
    }

    /**
     * Undoes install for the same component only, unbinding the model from the document first;
     * collapsed flags on blocks are left as they are.
     */
    public void uninstall(JTextComponent textComponent) {
        if (textComponent == null) {
            throw new IllegalArgumentException("Null component to uninstall from");
        }
        if (textComponent != this.textComponent) {
            throw new IllegalArgumentException("Bad component to uninstall from");
        }
        if (textBlockModel == null) {
            throw new IllegalStateException("Must have textBlockModel set to install");
        }

        textBlockModel.setDocument(null);

        textComponent.removePropertyChangeListener("document", textComponentHandler);
        textComponent.removeComponentListener(textComponentHandler);
        textComponent.removeAncestorListener(textComponentHandler);
        textComponent.removeCaretListener(textComponentHandler);
        
        lineHeights.removeLineHeightsChangeListener(lineHeightsChangetHandler);
        
        this.textComponent = null;
        this.lineHeights = null;
        
        if (gutterComponent != null) {
            gutterComponent.repaint();
        }
    }
    
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    // --- Gutter component -----------------------------------

    private static final Rectangle clip = new Rectangle();

    /**
     * Paints a bar and icon for each block of at least two lines and toggles a block on a left
     * click near its icon.
     */
    final class GutterComponent extends JComponent {
        GutterComponent() {
            setForeground(new Color(128, 0, 0));
            setLayoutPreferences();
            installMouseHandler();
        }

        void setLayoutPreferences() {
            // Width is the icon's larger side plus two; the zero heights leave the vertical size
            // to the container.
            int width = Math.max(collapsedIcon.getIconWidth(), collapsedIcon.getIconHeight()) + 2;
            setMinimumSize(new Dimension(width, 0));
            setPreferredSize(new Dimension(width, 0));
            setMaximumSize(new Dimension(width, Integer.MAX_VALUE));
            revalidate();
        }

        void repaintAtAndBelowLine(int line) {
            if (isShowing()) {
                if (line == 0) {
                    repaint();
                } else {
                    int y = getFirstLineOffset() + lineHeights.getLineStartPosition(line);
                    repaint(0, y, getWidth(), getHeight() - y);
                }
            }
        }

        void installMouseHandler() {
            addMouseListener(new MouseAdapter() {
                // A click toggles a block only on the block's start line and only inside the
                // icon's box plus two pixels; for a 9-pixel icon that is up to 6 pixels from the
                // centre, given integer halving.
                public void mouseReleased(MouseEvent e) {
                    if (textComponent != null && SwingUtilities.isLeftMouseButton(e)) {
                        
                        int firstLineOffset = getFirstLineOffset();
                        int line = lineHeights.getLineIndexAtPosition(e.getY() - firstLineOffset);
                        TextBlock block = textBlockModel.getBlockAtLine(line);
                        
                        if (block != null && block.getStartLine() == line) {
                            Insets insets = getInsets();
                            int x = insets.left + (getWidth() - insets.left - insets.right) / 2;
                            int y = firstLineOffset + lineHeights.getLineStartPosition(line) +
                                lineHeights.getLineHeight(line) / 2;
                            
                            Icon icon = isCollapsed(block) ? collapsedIcon : expandedIcon;
                            
                            if (Math.abs(e.getX() - x) <= icon.getIconWidth() / 2 + 2 &&
                                Math.abs(e.getY() - y) <= icon.getIconHeight() / 2 + 2) {
                                    
                                setCollapsed(block, !isCollapsed(block));
                            }
                        }
                    }
                }
            });
        }

        /**
         * Fills only the clip area when opaque and then draws the blocks over it.
         */
        public void paint(Graphics g) {
            if (isOpaque()) {
                g.getClipBounds(clip);
                g.setColor(getBackground());
                g.fillRect(clip.x, clip.y, clip.width, clip.height);
            }
            paintBlocks(g);
        }
        
        void paintBlocks(Graphics g) {
            if (textComponent != null) {

                g.getClipBounds(clip);

                // All gutter y values and clip lookups in this pass are shifted one pixel above
                // the computed first-line offset.
                int firstLineOffset = getFirstLineOffset() - 1;

                // Only lines inside the clip are scanned; the last index is clamped because a clip
                // below the text can map past the final line.
                int firstIndex = lineHeights.getLineIndexAtPosition(clip.y - firstLineOffset);
                int lastIndex = lineHeights.getLineIndexAtPosition(clip.y + clip.height - firstLineOffset);

                int numberOfLines = lineHeights.getLineCount();
                if (lastIndex >= numberOfLines) {
                    lastIndex = numberOfLines - 1;
                }

                int line = firstIndex;
                // After a block is painted, scanning resumes at its end line, so lines inside it
                // are not looked up again.
                while (line <= lastIndex) {
                    TextBlock block = textBlockModel.getBlockAtLine(line);
                    if (block != null && block.getEndLine() - block.getStartLine() >= 2) {
                        paintBlock(g, block, firstLineOffset);
                        line = block.getEndLine();
                    } else {
                        line++;
                    }
                }
            }
        }

        /**
         * Draws a 2-pixel vertical bar from the middle of the start line to the middle of the last
         * line, a short tick to the right at the bottom, and the icon centred on the top. Example:
         * offset 3, start line at y 20 with height 16 gives top_y 31.
         */
        void paintBlock(Graphics g, TextBlock block, int firstLineOffset) {
            Insets insets = getInsets();            
            int x = insets.left + (getWidth() - insets.left - insets.right) / 2;

            int startLine = block.getStartLine();
            int endLine = block.getEndLine();

            Icon icon = isCollapsed(block) ? collapsedIcon : expandedIcon;

            int top_y = firstLineOffset + 
                lineHeights.getLineStartPosition(startLine) + 
                lineHeights.getLineHeight(startLine) / 2;

            int bottom_y = firstLineOffset + 
                lineHeights.getLineStartPosition(endLine - 1) +
                lineHeights.getLineHeight(endLine - 1) / 2;

            g.setColor(getForeground());
            g.fillRect(x - 1, top_y, 2, bottom_y - top_y);
            g.fillRect(x - 1, bottom_y, 1 + icon.getIconWidth() / 2, 2);

            icon.paintIcon(this, g, x - icon.getIconWidth() / 2, top_y - icon.getIconHeight() / 2);
        }

        /**
         * Gives the y of the document's first line in gutter coordinates: the text-space y of
         * offset 0 plus the screen distance between the two components. Example: modelToView y 2,
         * text at screen y 100, gutter at 95 gives 7. Both components must be showing, or it
         * throws.
         */
        int getFirstLineOffset() {
            if (isShowing() && textComponent.isShowing()) {
                try {
                    Rectangle visibleRegion = textComponent.modelToView(0);
                    // A null rectangle, for example before layout, falls back to the distance
                    // between the components without the text margin.
                    if (visibleRegion == null) {
                        return defaultTopMargin();
                    }
                    int topMargin = visibleRegion.y;
                    return topMargin + textComponent.getLocationOnScreen().y - getLocationOnScreen().y;
                } catch (BadLocationException ex) {
                    return defaultTopMargin();
                }
            } else {
                throw new IllegalComponentStateException(
                    "Cannot determine offset of the first index unless both components are showing");
            }
        }

        private int defaultTopMargin() {
            return textComponent.getLocationOnScreen().y - getLocationOnScreen().y;
        }
    }
        
    // --- Public Interface ------------------------------------

    public static boolean isCollapsed(TextBlock block) {
        // Only Boolean.TRUE counts; a block with no property is expanded.
        return Boolean.TRUE.equals(block.getProperty(CollapsedProperty));
    }

    /**
     * Line visibility is controlled through the first child of the UI root view, which must
     * implement FilterableView or an IllegalStateException is thrown.
     */
    private FilterableView getRootView() {
        View rootView = textComponent.getUI().getRootView(textComponent).getView(0);
        if (!(rootView instanceof FilterableView)) {
            throw new IllegalStateException("Root view must implement FilterableView");
        }
        return (FilterableView)rootView;
    }

    private void updateViewAfterCollapsedStateChange(TextBlock block, boolean collapsed) {
        FilterableView rootView = getRootView();
        Element rootElement = textComponent.getDocument().getDefaultRootElement();

        int startLine = block.getStartLine();
        int endLine = block.getEndLine();

        if (collapsed) {
            if (endLine - startLine > 1) {
                rootView.setVisible(startLine, true);
                rootView.setVisible(startLine + 1, endLine - 1, false);
                rootView.setVisible(endLine - 1, true);
                textComponentHandler.caretUpdate(null);
            }
        } else {
            rootView.setVisible(startLine, endLine, true);
        }

        int startOffset = rootElement.getElement(startLine + 1).getStartOffset();
        int endOffset = rootElement.getElement(endLine - 1).getEndOffset();
        lineHeights.notifyViewChanged(startOffset, endOffset);
    }

    /**
     * Requires an installed component; it does nothing when the state already matches. Expanding
     * removes the property instead of storing false.
     */
    public void setCollapsed(TextBlock block, boolean collapse) {
        if (textComponent == null) {
            throw new IllegalStateException("Must be installed");
        }
        if (isCollapsed(block) != collapse) {
            block.putProperty(CollapsedProperty, collapse ? Boolean.TRUE : null);
            updateViewAfterCollapsedStateChange(block, collapse);
            if (gutterComponent != null) {
                gutterComponent.repaint();
            }
        }
    }

    /**
     * Created lazily; until then model events are ignored and no repaints are requested.
     */
    private GutterComponent gutterComponent;

    /**
     * Returns the same instance on every call.
     */
    public JComponent getGutterComponent() {
        if (gutterComponent == null) {
            gutterComponent = new GutterComponent();
        }
        return gutterComponent;
    }
}
