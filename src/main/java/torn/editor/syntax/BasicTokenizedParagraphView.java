package torn.editor.syntax;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/*
 * Base view for a paragraph of a SyntaxDocument that paints its text
 * token by token and expands tabs to the next tab stop.
 */
public abstract class BasicTokenizedParagraphView extends View implements
        TabExpander {

    /**
     * Sentinel for a tab size that has not been read from the attributes yet. changedUpdate()
     * resets the cache to it.
     */
    private static final int UNKNOWN = -1;
    private int cached_tabSize = UNKNOWN;
    final ParagraphDisplayData displayData;
    int tabBase = 0;

    public BasicTokenizedParagraphView(Element element) {
        super(element);
        // Rejects any other document type before displayData is built, so the rest of the view can
        // rely on it.
        if (!(element.getDocument() instanceof SyntaxDocument)) {
            throw new IllegalArgumentException(
                    getClass().getName() + " needs SyntaxDocument");
        }
        displayData = new ParagraphDisplayData(this);
    }

    /**
     * Starts very large so the view is effectively unbounded until the first setSize().
     */
    private int width = Integer.MAX_VALUE; // Big value

    /**
     * @return view width.
     */
    public int getWidth() {
        return width;
    }
    /**
     * View height.
     */
    private int height = 0;

    /**
     * @return view height.
     */
    public int getHeight() {
        return height;
    }

    private void repaintHost(int x, int y, int width, int height) {
        Container host = getContainer();
        if (host != null) {
            host.repaint(x, y, width, height);
        }
    }

    @Override
    public void setSize(float width, float height) {

        float oldWidth = this.width;
        float oldHeight = this.height;


        this.width = (int) width; // Allow width smaller than lastAlloc
        this.height = (int) height;


        // Repaints only when the view grows, and only after an update has recorded lastAlloc.
        // Shrinking repaints nothing here.
        if (lastAlloc != null && (width > oldWidth || height > oldHeight)) {
            // If only the width grew, only the new strip on the right is repainted. For example, a
            // width going from 100 to 150 repaints 50 pixels starting at lastAlloc.x + 100.
            if (height == oldHeight) { // Repaint just needed area
                repaintHost(lastAlloc.x + (int) oldWidth, lastAlloc.y,
                        (int) (width - oldWidth + 0.5), (int) (height + 0.5));

            } else { // Height changed repaint whole area
                repaintHost(lastAlloc.x, lastAlloc.y, (int) (width + 0.5),
                        (int) (height + 0.5));
            }
        }
    }
    private Rectangle lastAlloc;

    private void damageAfterUpdate(Shape a) {
        if (a != null) {
            Rectangle alloc = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
            lastAlloc = alloc;
            // Records the allocation so that a later setSize() knows where to repaint.
            repaintHost(alloc.x, alloc.y, alloc.width + 1, alloc.height); // width+1 to update to right
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        update(e, a);
    }

    @Override
    public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
       update(e, a);
    }

    @Override
    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        // An attribute change may alter "TabSize", so the cached value is re-read on the next use.
        cached_tabSize = UNKNOWN;
        update(e, a);
    }

    private void update(DocumentEvent e, Shape a) {
        displayData.updateCachedDataAfterUpdate(e);

        boolean widthChanged = preferenceMightChange(X_AXIS);
        boolean heightChanged = preferenceMightChange(Y_AXIS);
        if (widthChanged || heightChanged) {
            // Item has changed its preferences => call preferenceChanged().
            preferenceChanged(this, widthChanged, heightChanged);
        }
        // The old area is repainted even when preferenceChanged() was called, because the content
        // changed in any case.
        damageAfterUpdate(a); // Always needed even if preference change.
    }

    /**
     * Callback from <code>update()</code> test whether the view should re-check
     * its preferences in given axis with parent.
     *
     * @param axis
     * @return whether view should re-check its preferences in given axis with
     * its parent.
     */
    protected boolean preferenceMightChange(int axis) {
        return true;
    }

    @Override
    public float getAlignment(int axis) {
        if (axis == X_AXIS) {
            return 0f;
        }
        return super.getAlignment(axis);
    }

    @Override
    public float nextTabStop(float x, int tabOffset) {
        int tabSize = getTabSize();
        // A tab size of 0 disables tab expansion and avoids a division by zero below.
        if (tabSize == 0) {
            return x; // Return unchanged
        }
        int tabBase = getTabBase();
        // Truncate down to full tabs and move to the next one
        int ntabs = ((int) x - tabBase) / tabSize;
        return tabBase + (ntabs + 1) * tabSize;
    }

    protected int getTabSize() {
        if (cached_tabSize == UNKNOWN) {
            Integer value = (Integer) getAttributes().getAttribute("TabSize");
            // Without a "TabSize" attribute, tabs are 8 units wide.
            cached_tabSize = (value != null) ? value.intValue() : 8;
        }
        return cached_tabSize;
    }

    protected int getTabBase() {
        return tabBase;
    }

    /**
     * Paint single token. Token's foreground is taken from <code>foreground</code>
     * (used for 'color region' to be able to use the color specified
     * by code) - but in this case the background is still taken from
     * the token.
     * <br/>
     * If foreground is null it is taken from token as well as background.
     *
     * @param g
     *            graphics to paint into.
     * @param alloc
     *            view's allocation (drawing area).
     * @param startOffset
     *            start offset of the token in document coordinates.
     * @param endOffset
     *            end offset of the token in document coordinates.
     * @param tokenData
     *            token category to take font and coloring from.
     * @param text
     *            text of the token.
     * @param foreground
     *            foreground to be used or null if the foreground should be
     *            taken from token as well as background.
     */
    final void paintToken(Graphics g, Rectangle alloc, int startOffset,
                        int endOffset, TokenDisplayData tokenData, Segment text, Color foreground) {

        // The background is filled only when the token supplies its own foreground. An explicit
        // foreground keeps whatever background is already painted.
        if (foreground == null) {
            // Fill token's background
            Color background = tokenData.getBackground(displayData);
            if (background != null) {
                g.setColor(background);
                g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
            }
            foreground = tokenData.getForeground(displayData);
        }

        // Whitespace-only tokens get their background but no text and no underline or strike line.
        if (PackageUtils.isWhitespace(text)) {
            return;
        }

        Font font = tokenData.getFont(displayData);
        FontMetrics fm = displayData.styleContext.getFontMetrics(font);
        boolean underline = tokenData.isUnderline(displayData);
        boolean strike = tokenData.isStrikeThrough(displayData);

        int descent = fm.getDescent();

        g.setColor(foreground);
        g.setFont(font);


        // The baseline sits descent pixels above the bottom of the allocation.
        Utilities.drawTabbedText(text, alloc.x, alloc.y + alloc.height - descent, g, this, startOffset);

        if (underline || strike) {
            int x0 = alloc.x; // x0, x1 are boundaries for underline/strike
            int x1 = alloc.x + alloc.width;

            // Check for ending text view => strip trailing whitespaces
            View parent = getParent();
            // For the token that ends the parent, trailing whitespace is excluded from the
            // underline or strike extent. This shortens text.count on the caller's Segment.
            if (parent != null && parent.getEndOffset() == endOffset) {
                boolean stripped = false;
                while (text.count > 0 && Character.isWhitespace(text.array[text.count - 1])) {
                    endOffset--;
                    text.count--;
                    stripped = true;
                }
                if (stripped) { // Redo computation for x1
                    x1 = x0 + Utilities.getTabbedTextWidth(text, fm, x0, this, startOffset);
                }
            }

            int y = alloc.y + alloc.height - descent;
            if (underline) {
                // The underline is drawn one pixel below the baseline. Both lines are inset one
                // pixel at each end.
                y++;
                g.drawLine(x0 + 1, y, x1 - 1, y);
            }

            if (strike) {
                // The strike line is drawn at 40% of the ascent above y. With ascent 10 it is 4
                // pixels up, measured from the underline position when both are drawn.
                y -= (int) (fm.getAscent() * 0.4f);
                g.drawLine(x0 + 1, y, x1 - 1, y);
            }
        }
    }


}
