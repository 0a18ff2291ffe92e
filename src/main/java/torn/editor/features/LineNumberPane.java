package torn.editor.features;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Line/row numbers display pane. This is a {@code JComponent} subclass that draws
 * the numbers of the lines (rows) of the text component it is associated with.
 * A left click onto a line number makes numbering start at that line; a left click
 * onto the line where numbering already starts reverts numbering to the first line.
 *
 * @see LineHeights
 */
public class LineNumberPane extends JComponent implements SwingConstants 
{
    private boolean changeStartLineOnClickEnabled = true;
    private int startLine = 0;

    private int prefWidth = -1;
    private int calculatedPrefWidth = -1;
    private int align;
    private int leftMargin = 2;
    private int rightMargin = 2;

    private LineHeights lineHeights;
    private JTextComponent textComponent;

// ------------------------------------------------------------------------------
// Construction
// ------------------------------------------------------------------------------

    public LineNumberPane() {
        this(null, CENTER);
    }

    public LineNumberPane(JTextComponent textComponent) {
        this(textComponent, CENTER);
    }

    public LineNumberPane(JTextComponent textComponent, int align) {
        if (align != LEFT && align != CENTER && align != RIGHT)
            throw new IllegalArgumentException();

        this.align = align;
        setTextComponent(textComponent);
        installStartLineChangeOnMouseClick();
        setOpaque(true);
    }

// ------------------------------------------------------------------------------
// Public interface
// ------------------------------------------------------------------------------

    /**
     * Return alignment properties of the line numbers. Possible values
     * are <code>LEFT</code>, <code>CENTER</code>, <code>RIGHT</code>.
     */
    public int getAlign() {
        return align;
    }

    /**
     * Sets alignment properties of the line numbers. Possible values
     * are <code>LEFT</code>, <code>CENTER</code>, <code>RIGHT</code>.
     */
    public void setAlign(int newAlign) {
        if (newAlign != LEFT && newAlign != CENTER && newAlign != RIGHT)
            throw new IllegalArgumentException();

        if (align != newAlign) {
            align = newAlign;
            repaint();
        }
    }

    /**
     * Sets margin to be used for painting and computing optimal size
     * of the pane. Only <code>left</code> and <code>right</code> properties
     * account in computation.
     *
     * @param newMargin The new margin to set.
     */
    public void setMargin(Insets newMargin) {
        // Top and bottom are ignored; the margins only change the width and the horizontal
        // position of the numbers.
        leftMargin = newMargin.left;
        rightMargin = newMargin.right;
        revalidate();
        repaint();
    }

    /**
     * Returns current margin environment of the line numbers.
     */
    public Insets getMargin() {
        return new Insets(0, leftMargin, 0, rightMargin);
    }
    
    /**
     * Pane setting of whether to enable changing the first line (row)
     * index for which line numbers will start being printed, when the pane
     * is left clicked on the area where line numbers for text component
     * lines are painted.
     */
    public void setChangeStartLineOnClickEnabled(boolean value) {
        changeStartLineOnClickEnabled = value;
        // Disabling the feature also drops any start line that was chosen by clicking.
        if (!changeStartLineOnClickEnabled && startLine != 0) {
            startLine = 0;
            repaint();
        }
    }

    /**
     * Returns pane setting for whether to enable changing the first
     * line (row) index for which line numbers will start being printed,
     * when the pane is left clicked on the area where line numbers for
     * text component are printed.
     */
    public boolean getChangeStartLineOnClickEnabled() {
        return changeStartLineOnClickEnabled;
    }

    /**
     * Set preferred width of the pane to be returned from <code>getPreferredSize</code>.
     * If -1 is passed the width is calculated automatically
     * based on number of lines/rows in the text component.
     */
    public void setPreferredWidth(int width) {
        if (width != prefWidth) {
            prefWidth = width;
            revalidate();
        }
    }

    /**
     * Text component with which pane is associated to display its line/row numbers.
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Changes text component to which this pane is attached to.
     */
    public void setTextComponent(JTextComponent newTextComponent) {
        // Resetting even when the component is unchanged makes the next ancestorMoved repaint
        // unconditionally.
        componentsHandler.reset();

        if (newTextComponent != textComponent) {
            if (textComponent != null) {
                textComponent.removeAncestorListener(componentsHandler);
                textComponent.removeComponentListener(componentsHandler);
                // This must run before lineHeights is cleared, while it still refers to the old
                // component's line heights.
                lineHeights.removeLineHeightsChangeListener(lineHeightsChangetHandler);
                lineHeights = null;
            }

            textComponent = newTextComponent;
            
            if (textComponent != null) {
                textComponent.addAncestorListener(componentsHandler);
                textComponent.addComponentListener(componentsHandler);
                lineHeights = LineHeights.getLineHeightsForComponent(textComponent);
                lineHeights.addLineHeightsChangeListener(lineHeightsChangetHandler);
            }
        }

        repaint();
    }
    
// ------------------------------------------------------------------------------
// Painting
// ------------------------------------------------------------------------------
	
    private static final Rectangle clip = new Rectangle();
    private static final Rectangle rect = new Rectangle();

    /**
     * The vertical position of the first line of the text component
     * in the coordinates of this pane.
     */
    protected int getFirstIndexPosition() {
        // getLocationOnScreen needs both components on screen, so this fails early with a clearer
        // message than that call would give.
        if (!isShowing() || !textComponent.isShowing()) {
            throw new IllegalComponentStateException("Cannot determine offset of " +
                "the first index unless both components are showing");
        }

        try {
            int topMargin = textComponent.modelToView(0).y;
            // This is the text's first-line top plus the vertical distance between the two
            // components on screen. For example, modelToView y 3, text at screen y 120 and pane at
            // 100 give 23.
            return topMargin + textComponent.getLocationOnScreen().y - getLocationOnScreen().y;
        }
        catch (BadLocationException ex) { throw new InternalError(); }
    }

    /**
     * Main painting method that paints the entire line number bar.
     */
    protected void paintLineNumbers(Graphics g) {
        if (textComponent == null)
            return;

        g.getClipBounds(clip);
        
        // This throws unless both components are showing, so painting assumes an attached, visible
        // text component.
        int firstIndexOffset = getFirstIndexPosition();
        int firstIndex = lineHeights.getLineIndexAtPosition(clip.y - firstIndexOffset);
        int lastIndex = lineHeights.getLineIndexAtPosition(clip.y + clip.height - firstIndexOffset);
        int numberOfLines = getNumberOfLines();
        
        // The clip can reach below the last line. With zero lines, lastIndex becomes -1 and the
        // check below returns before anything is drawn.
        if (lastIndex >= numberOfLines)
            lastIndex = numberOfLines - 1;

        if (lastIndex < startLine)
            return;

        // Lines above startLine get no number at all.
        if (firstIndex < startLine)
            firstIndex = startLine;

        Font font = getFont();
        FontMetrics fm = g.getFontMetrics(font);

        g.setFont(font);
        g.setColor(getForeground());

        rect.x = 0;
        rect.width = getWidth();
        rect.y = firstIndexOffset + lineHeights.getLineStartPosition(firstIndex);

        for (int line = firstIndex; line <= lastIndex; line++) {
            int height = lineHeights.getLineHeight(line);
            // Zero-height lines are neither numbered nor advance the paint position.
            if (height > 0) {
                rect.height = height;
                // Numbers are one-based and relative to startLine. For example, with startLine 4,
                // line index 4 shows 1 and index 9 shows 6.
                paintLineNumber(g, rect, line + 1 - startLine, fm);
                rect.y += height;
            }
        }
    }

    /**
     * Paint a single line number.
     */
    protected void paintLineNumber(Graphics g, Rectangle rect, int lineNumber, FontMetrics fm) {
    	String text = String.valueOf(lineNumber);
        int strWidth = fm.stringWidth(text);
        int strHeight = fm.getHeight();
        int x;

        switch (align) {
            case LEFT:
                x = leftMargin + rect.x;
                break;
            case RIGHT:
                // RIGHT measures from the pane's full width. This is only valid because rect.x is
                // always 0 here.
                x = rect.width - strWidth - rightMargin;
                break;
            default:
                x = rect.x + (rect.width - strWidth) / 2;
        }

        // Centers the font height within the row and converts to a baseline. For example, y 20,
        // row 16, font height 14 and descent 3 give 20 + 15 - 3 = 32.
        int y = rect.y + ((strHeight + rect.height) / 2) - fm.getDescent();
        g.drawString(text, x, y);
    }

    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.getClipBounds(clip);
            g.setColor(getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        paintLineNumbers(g);
    }

// ------------------------------------------------------------------------------
// Calculating pane size boundaries
// ------------------------------------------------------------------------------

    /**
     * Number of lines for which line numbers are displayed: all lines
     * for an editable text component, the real lines otherwise.
     */
    private int getNumberOfLines() {
        if (textComponent == null)
            return 0;
        return textComponent.isEditable() ? lineHeights.getLineCount(): lineHeights.getRealLineCount();
    }

    /**
     * Calculate width of the component based on the font, margins and
     * number of the lines displayed.
     */
    protected int autoCalculatePreferredWidth() {
        FontMetrics fm = getFontMetrics(getFont());
        int lineCount = getNumberOfLines();
        
        // Width fits as many 9s as lineCount has digits. For example, 12345 lines measures
        // "99999". Below 1000 lines the width stays at three digits so it does not jump for small
        // documents.
        if (lineCount >= 1000) {
            // Determine number of digits in lineCount.
            int digitCount = 0;
            for (; lineCount > 0; lineCount /= 10)
                digitCount++;

            // Create string of 9's consisting of the same number of characters
            // as number of digits in lineCount.
            char[] chars = new char[digitCount];
            for (int i = 0; i < chars.length; i++)
                chars[i] = '9';

            return fm.charsWidth(chars, 0, chars.length) + leftMargin + rightMargin;
        }
        else {
            // At least three digits wide.
            return fm.stringWidth("999") + leftMargin + rightMargin;
        }
    }

    private void maybeCalculateSize() {
        // -1 means "not yet computed". invalidate() resets it, so any revalidate forces a fresh
        // calculation on the next size query.
        if (calculatedPrefWidth == -1) {
            calculatedPrefWidth = (prefWidth == -1)
                ? autoCalculatePreferredWidth() : prefWidth;
        }
    }
    
    private void maybeUpdateSize() {
        // We are not in preferred width mode 
        // and actual size is different from the optimal?
        if (prefWidth == -1 && (calculatedPrefWidth == -1 || calculatedPrefWidth != autoCalculatePreferredWidth())) {
            revalidate();
            repaint();
        }
    }
    
    public Dimension getMinimumSize() {
        maybeCalculateSize();
        // The height follows the text component so the pane spans the same length as the text;
        // only the width is the pane's own.
        return new Dimension(calculatedPrefWidth, textComponent == null
            ? 0 : textComponent.getMinimumSize().height);
    }

    public Dimension getPreferredSize() {
        maybeCalculateSize();
        return new Dimension(calculatedPrefWidth, textComponent == null
            ? 0 : textComponent.getPreferredSize().height);
    }

    public Dimension getMaximumSize() {
        maybeCalculateSize();
        return new Dimension(calculatedPrefWidth, textComponent == null
            ? 0 : textComponent.getMaximumSize().height);
    }

    public void invalidate() {
        // Drops the cached width so margin, font or line-count changes are picked up on the next
        // size query.
        calculatedPrefWidth = -1;
        super.invalidate();
    }

// ------------------------------------------------------------------------------
// Calculating view height of the text
// ------------------------------------------------------------------------------

    /**
     * The difference between bounds of the last line and the first line top of
     * the text component.
     */
    private int getViewHeight() {
        try {
            Rectangle rect1 = textComponent.modelToView(0);
            Rectangle rect2 = textComponent.modelToView(textComponent.getDocument().getLength());
            return rect2.y + rect2.height - rect1.y;
        }
        catch (BadLocationException ex) { throw new InternalError(); }
    }

// ------------------------------------------------------------------------------
// Line number changing on mouse click
// ------------------------------------------------------------------------------

    private void installStartLineChangeOnMouseClick() {
        addMouseListener(new MouseAdapter() {
            /* The index of the line pressed (or -1) */
            int linePressed = -1;
            // Leaving the pane cancels a pending click, so a press and a release must both land on
            // the same line inside it.
            public void mouseExited(MouseEvent event) {
                linePressed = -1;
            }
            public void mousePressed(MouseEvent event) {
                if (changeStartLineOnClickEnabled
                        && SwingUtilities.isLeftMouseButton(event))
                    linePressed = getLineNumberAt(event.getX(), event.getY());
            }
            public void mouseReleased(MouseEvent event) {
                if (linePressed != -1) {
                    int line = getLineNumberAt(event.getX(), event.getY());
                    if(line == linePressed) {
                        if (line != startLine) {
                            startLine = line;
                            repaint();
                        } else if (startLine != 0) {
                            startLine = 0;
                            repaint();
                        }
                    }
                    linePressed = -1;
                }
            }
        });
    }
    
    /**
     * Return index of the line displayed at the point
     * specified by x and y coordinates or -1, if there is none.
     */
    protected int getLineNumberAt(int x, int y) {
        if (textComponent == null || x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
            return -1;

        int firstIndexOffset = getFirstIndexPosition();
        // Points above the first line, such as in the text's top inset, belong to no line.
        if (y < firstIndexOffset)
            return -1;

        int line = lineHeights.getLineIndexAtPosition(y - firstIndexOffset);
        if (line >= getNumberOfLines())
            return -1;

        return line;
    }

// ------------------------------------------------------------------------------
// Inner classes
// ------------------------------------------------------------------------------

    final class TextComponentHandler implements ComponentListener, AncestorListener {
        /**
         * Integer.MAX_VALUE means "unknown", so the first move after a reset always repaints.
         */
        private int lastPosition = Integer.MAX_VALUE;
        public void ancestorAdded(AncestorEvent event) {
            repaint();
        }
        public void ancestorRemoved(AncestorEvent event) {
        }
        public void ancestorMoved(AncestorEvent event) {
            if (textComponent.isShowing()) {
                int newPosition = textComponent.getLocationOnScreen().y;
                // Only vertical movement matters, because numbers are positioned by y alone.
                if (lastPosition != newPosition) {
                    lastPosition = newPosition;
                    repaint();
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
            // Repaint when the tracked line heights no longer match the text height.
            if (lineHeights.getTotalHeight() != getViewHeight())
                repaint();
        }
        public void componentShown(ComponentEvent e) {
        }
    }

    final class LineHeightsChangetHandler implements LineHeightsChangeListener {
        public void linesChanged(LineHeightsChangeEvent e) {
            int firstIndex = e.getFirstIndex();
            if (firstIndex == Integer.MAX_VALUE) {
                startLine = 0;
            }
            maybeUpdateSize();
            repaintAtAndBelowLine(firstIndex);
        }

        public void linesInserted(LineHeightsChangeEvent e) {
            int firstIndex = e.getFirstIndex();
            if (firstIndex < startLine)
                startLine += e.getLastIndex() - firstIndex + 1;
            maybeUpdateSize();
            repaintAtAndBelowLine(firstIndex);
        }

        public void linesRemoved(LineHeightsChangeEvent e) {
            int firstIndex = e.getFirstIndex();
            if (firstIndex < startLine)
                startLine -= Math.min(e.getLastIndex() - firstIndex, startLine - firstIndex - 1) + 1;
            maybeUpdateSize();
            repaintAtAndBelowLine(firstIndex);
        }

        void repaintAtAndBelowLine(int start) {
            // Lines above the change keep their numbers, so only the region from that line down is
            // repainted. When not showing nothing is repainted, since the position cannot be
            // determined.
            if (isShowing()) {
                if (start == 0)
                    repaint();
                else {
                    int y = getFirstIndexPosition() + lineHeights.getLineStartPosition(start);
                    repaint(0, y, getWidth(), getHeight() - y);
                }
            }
        }
    }
    
    /**
     * Field initializers run before any constructor body, so these handlers already exist when the
     * constructor calls setTextComponent, even though they are declared last.
     */
    private final TextComponentHandler componentsHandler = new TextComponentHandler();
    private final LineHeightsChangetHandler lineHeightsChangetHandler = new LineHeightsChangetHandler();

}
