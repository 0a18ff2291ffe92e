/*
 * Lays out a document's child views top to bottom like a BoxView, but keeps a set of hidden child
 * views. Hidden views get zero height in layout, are left out of the size requirements and are not
 * painted. setVisible updates the set over a line range, then asks the container to lay out and
 * repaint again. Hidden state is held per view object, so it follows a line's view when views are
 * inserted or removed before it; replace drops the flags of the views it removes.
 */
package torn.editor.textblock;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashSet;

import javax.swing.SizeRequirements;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Vertical box of line views that can hide some of them.
 * A hidden line keeps its view but takes no height and is not painted.
 * Views that replace hidden ones are visible.
 */
public class FilterableBoxView extends BoxView implements FilterableView {

    /** The child views that are hidden. */
    private final HashSet hiddenViews = new HashSet();

    public FilterableBoxView(Element elem) {
        super(elem, View.Y_AXIS);
    }

    public boolean isVisible(int line) {
        return !hiddenViews.contains(getView(line));
    }

    public void setVisible(int line, boolean visible) {
        setVisible(line, line + 1, visible);
    }

    public void setVisible(int startLine, int endLine, boolean visible) {
        for (int line = startLine; line < endLine; line++) {
            if (visible) {
                hiddenViews.remove(getView(line));
            } else {
                hiddenViews.add(getView(line));
            }
        }
        // Reports a height change so the box recomputes its requirements and layout.
        preferenceChanged(null, false, true);
        if (getContainer() != null) {
            getContainer().repaint();
        }
    }

    /**
     * Views being replaced leave the hidden set, so the set keeps no stale views and the new views
     * start out visible.
     */
    public void replace(int index, int length, View[] elems) {
        for (int i = index; i < index + length; i++) {
            hiddenViews.remove(getView(i));
        }
        super.replace(index, length, elems);
    }

    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
        if (!hiddenViews.isEmpty()) {
            int offset = 0;
            for (int i = 0; i < spans.length; i++) {
                if (!isVisible(i)) {
                    spans[i] = 0;
                }
                offsets[i] = offset;
                offset += spans[i];
            }
        }
    }

    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        r = super.calculateMajorAxisRequirements(axis, r);
        if (!hiddenViews.isEmpty()) {
            // The sums are kept in long while adding, and the maximum is capped at
            // Integer.MAX_VALUE.
            long min = 0, pref = 0, max = 0;
            int n = getViewCount();
            for (int i = 0; i < n; i++) {
                if (isVisible(i)) {
                    View v = getView(i);
                    min += (long)v.getMinimumSpan(axis);
                    pref += (long)v.getPreferredSpan(axis);
                    max += (long)v.getMaximumSpan(axis);
                }
            }
            r.minimum = (int)min;
            r.preferred = (int)pref;
            r.maximum = (int)Math.min(max, Integer.MAX_VALUE);
        }
        return r;
    }

    protected void paintChild(Graphics g, Rectangle alloc, int index) {
        if (isVisible(index)) {
            super.paintChild(g, alloc, index);
        }
    }
}
