/*
 * Arranges form fields and separators into rows. Fields are appended left to right, nextLine
 * closes the current row, and a separator always takes a row of its own. Three parallel lists
 * hold, for each entry, the field (or the shared separator marker), its component, and whether it
 * ends a row. Every size and layout method walks these lists, cutting a row at each TRUE flag and
 * at the last entry. Before sizing, performLabelLayout gives the labels that begin rows a common
 * width, and performLayout asks LayoutHelper to split the pane height among rows before placing
 * each row horizontally.
 */
package torn.gui.form;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

public final class FlowFormLayout extends FormLayout
{
    /**
     * Row-end flags are compared by identity with ==, so only these shared Boolean instances may
     * be stored in endsLine.
     */
    private static final Boolean FALSE = Boolean.FALSE;
    private static final Boolean TRUE  = Boolean.TRUE;

    /**
     * Gap in pixels between adjacent components of one row. It is counted once per gap in row
     * widths and subtracted before row widths are split.
     */
    private int horizontalSpan = 10;
    /**
     * Marker stored in fields for separator rows. Such rows are recognised by identity and get no
     * 2-pixel vertical padding.
     */
    private static final Object separator = new Object();

    /**
     * Parallel lists indexed alike: entry i of fields, components and endsLine describes the same
     * item.
     */
    private final ArrayList fields     = new ArrayList(10);
    private final ArrayList components = new ArrayList(10);
    private final ArrayList endsLine   = new ArrayList(10);
    /**
     * True while no row is open, so the next addField starts a new row. It starts true so the
     * first field opens row one.
     */
    private boolean isEndLine = true;
    /**
     * Row count. It must equal the number of row cuts the walking loops find, because
     * calculateRowHeights fills one array slot per cut using arrays sized by it.
     */
    private int     nRows   = 0;

    /**
     * Rounds up to the next multiple of 4 by clearing the low two bits and adding 4: 13 gives 16,
     * and 16 stays 16.
     */
    private static int align4(int x)
    {
        return (x & 3) != 0 ? (x & ~3) + 4 : x;
    }

    /**
     * Only BasicStandardFormField entries are sized; separators and other fields are skipped. The
     * outlier filter runs twice, each time capping the shared width at the narrowest considered
     * label plus 100.
     */
    void performLabelLayout()
    {
        // Pass 1
        // Labels that are not first in their line get their preferred width;
        // find the range of widths of the labels that start a line.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            Object field = fields.get(i);
            if (field instanceof BasicStandardFormField) {
                BasicStandardFormField labeledField = (BasicStandardFormField)field;
                int prefLineWidth = labeledField.getPreferredLabelWidth();
                prefLineWidth = align4(prefLineWidth);
                if (isFirstInLine(i)) {
                    if (prefLineWidth < min) {
                        min = prefLineWidth;
                    }
                    if (prefLineWidth > max) {
                        max = prefLineWidth;
                    }
                } else {
                    labeledField.setLabelWidth(prefLineWidth);
                }
            }
        }
        // Ignore labels more than 100 wider than the narrowest one
        int approxMin = Math.min(min + 100, max);
        // The second scan covers row-starting labels again but counts only those no wider than
        // approxMin, so one very long label cannot stretch the others.
        min = Integer.MAX_VALUE;
        max = Integer.MIN_VALUE;
        int n1 = fields.size();
        for (int i = 0; i < n1; i++) {
            if (isFirstInLine(i)) {
                Object field = fields.get(i);
                if (field instanceof BasicStandardFormField) {
                    BasicStandardFormField labeledField = (BasicStandardFormField)field;
                    int prefLineWidth = labeledField.getPreferredLabelWidth();
                    prefLineWidth = align4(prefLineWidth);
                    if (prefLineWidth <= approxMin) {
                        if (prefLineWidth < min) {
                            min = prefLineWidth;
                        }
                        if (prefLineWidth > max) {
                            max = prefLineWidth;
                        }
                    }
                }
            }
        }
        // Worked example: rounded widths 40, 60 and 300 give approxMin = min(140, 300) = 140. The
        // second scan sees only 40 and 60, so finalMin = min(140, 60) = 60.
        int finalMin = Math.min(min + 100, max);
        // Pass 2
        // Labels starting a line get at least the common width,
        // wider labels keep their preferred width.

        int n2 = fields.size();
        for (int i = 0; i < n2; i++) {
            if (isFirstInLine(i)) {
                Object field = fields.get(i);
                if (field instanceof BasicStandardFormField) {
                    BasicStandardFormField labeledField = (BasicStandardFormField)field;
                    int prefLineWidth = labeledField.getPreferredLabelWidth();
                    prefLineWidth = align4(prefLineWidth);
                    // In that example the three row-starting labels end up 60, 60 and 300 wide.
                    labeledField.setLabelWidth(Math.max(finalMin, prefLineWidth));
                }
            }
        }
    }

    /**
     * Appends to the open row, first opening a new row if the previous one was closed. The entry
     * stays unterminated until nextLine or a separator closes it.
     */
    void addField(FormField field, Component component)
    {
        if (isEndLine) nRows++;
        fields.add(field);
        components.add(component);
        endsLine.add(FALSE);
        isEndLine = false;
        pane.add(component);
    }

    void addSeparator(Component component)
    {
        // Closes any open row first so the separator never shares a row with fields.
        nextLine();
        fields.add(separator);
        components.add(component);
        endsLine.add(TRUE);
        // Counted unconditionally because the separator is a whole row. isEndLine stays true, so
        // the next field opens another row.
        nRows++;
        pane.add(component);
    }

    /**
     * Marks the last entry as ending its row. It does nothing when no row is open, so repeated
     * calls, or a call before any field, add no empty rows.
     */
    void nextLine()
    {
        if (!isEndLine) {
            endsLine.set(endsLine.size() - 1, TRUE);
            isEndLine = true;
        }
    }

    /**
     * Row widths are combined with max and row heights are summed. With no entries the result is
     * just the pane insets.
     */
    Dimension calculateMinimumSize()
    {
        Dimension minSize = new Dimension(0, 0);
        int first = 0;
        int last = 0;
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            // The i == n - 1 test closes the final row even when nextLine was never called for it.
            if (i == n - 1 || endsLine.get(i) == TRUE) {
                last = i + 1;
                Dimension next = minRowSize(first, last);
                minSize.width = Math.max(minSize.width, next.width);
                minSize.height += next.height;
                first = last;
            }
        }
        return addInsets(minSize);
    }

    Dimension calculatePreferredSize()
    {
        Dimension prefSize = new Dimension(0, 0);
        int first = 0;
        int last = 0;
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            if (i == n - 1 || endsLine.get(i) == TRUE) {
                last = i + 1;
                Dimension next = prefRowSize(first, last);
                prefSize.width = Math.max(prefSize.width, next.width);
                prefSize.height += next.height;
                first = last;
            }
        }
        return addInsets(prefSize);
    }

    /**
     * Same row walk as the minimum size, using maximum row sizes and saturating the height.
     */
    Dimension calculateMaximumSize()
    {
        Dimension maxSize = new Dimension(0, 0);
        int first = 0;
        int last = 0;
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            if (i == n - 1 || endsLine.get(i) == TRUE) {
                last = i + 1;
                Dimension next = maxRowSize(first, last);
                maxSize.width = Math.max(maxSize.width, next.width);
                // Once either height exceeds Short.MAX_VALUE the total becomes Integer.MAX_VALUE
                // and stays there, since later tests fail on it. addInsets then leaves it
                // unbounded.
                if (maxSize.height <= Short.MAX_VALUE &&
                    next.height <= Short.MAX_VALUE
                ) {
                    maxSize.height += next.height;
                } else {
                    maxSize.height = Integer.MAX_VALUE;
                }
                first = last;
            }
        }
        return addInsets(maxSize);
    }

    void performLayout()
    {
        // With no rows there is nothing to place, and no row heights are computed.
        if (nRows == 0) return;
        Insets insets = pane.getInsets();
        int width  = pane.getWidth() - (insets.left + insets.right);
        int height = pane.getHeight() - (insets.top + insets.bottom);
        // Rows are stacked top down from the top inset, each using the full inner width and the
        // height LayoutHelper assigned to it.
        int[] rowHeights = calculateRowHeights(height);
        int x = insets.left;
        int y = insets.top;
        int first = 0;
        int row = 0;
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            if (i == n - 1 || endsLine.get(i) == TRUE) {
                int last = i + 1;
                int row_height = rowHeights[row];
                layoutRow(first, last, x, y, width, row_height);
                y += row_height;
                row++;
                first = last;
            }
        }
    }

    /**
     * Fills the min, preferred and max arrays LayoutHelper exposes after setCount, one height per
     * row, in the same row order performLayout uses. layoutSizes then divides height among the
     * rows.
     */
    private int[] calculateRowHeights(
        int height
    ) {
        LayoutHelper.setCount(nRows);
        int[] minRowHeights  = LayoutHelper._minSizes;
        int[] prefRowHeights = LayoutHelper._prefSizes;
        int[] maxRowHeights  = LayoutHelper._maxSizes;
        int first = 0;
        int row = 0;
        int n = fields.size();
        for (int i = 0; i < n; i++) {
            if (i == n - 1 || endsLine.get(i) == TRUE) {
                int last = i + 1;
                minRowHeights[row]  = minRowSize(first, last).height;
                prefRowHeights[row] = prefRowSize(first, last).height;
                maxRowHeights[row]  = maxRowSize(first, last).height;
                row++;
                first = last;
            }
        }
        return LayoutHelper.layoutSizes(height, nRows,
            minRowHeights, prefRowHeights, maxRowHeights);
    }

    /**
     * True for index 0 and for any entry whose predecessor ends a row.
     */
    private boolean isFirstInLine(int i)
    {
        return i == 0 || endsLine.get(i-1) == Boolean.TRUE;
    }
    /**
     * Places entries first to last - 1 as one row inside the given rectangle, in list order from
     * the left.
     */
    private void layoutRow(
        int first,   int last,
        int x,       int y,
        int width,   int height
    ) {
        // Field rows are moved down 1 pixel and made 2 pixels shorter, matching the 2 pixels the
        // row size methods add. Separator rows use the full height.
        if (fields.get(first) != separator) {
            y++;
            height -= 2;
        }
        int n = last - first;
        // A lone component gets its width from LayoutHelper.layoutWidth over the whole row width,
        // with no gaps.
        if (n == 1) {
            Component c  = (Component)components.get(first);
            int c_width = LayoutHelper.layoutWidth(width, c);
            c.setBounds(x, y, c_width, height);

        } else {
            Component[] components = new Component[n];
            for (int i = 0; i < n; i++) {
                components[i] = (Component)this.components.get(i + first);
            }
            // Gaps are removed before splitting. With width 300, three components and span 10, 280
            // is divided, and each component starts after the previous one's width plus 10.
            int[] widths = LayoutHelper.layoutWidths(
                width - (n - 1) * horizontalSpan, components);
            for (int i = 0; i < n; i++) {
                int c_width = widths[i];
                components[i].setBounds(x, y, c_width, height);
                x += c_width + horizontalSpan;
            }
        }
    }

    /**
     * Sums minimum widths plus one span per gap and takes the tallest minimum height. Three
     * components 50 wide give 150 + 2 * 10 = 170.
     */
    private Dimension minRowSize(int first, int last)
    {
        Dimension size = new Dimension();
        for (int i = first; i < last; i++) {
            Dimension next = ((Component)components.get(i)).getMinimumSize();
            size.width += next.width;
            size.height = Math.max(size.height, next.height);
        }
        if (last > first) {
            size.width += horizontalSpan * (last - first - 1);
        }
        // Field rows get 2 extra pixels for the padding layoutRow applies.
        if (fields.get(first) != separator) {
            size.height += 2;
        }
        return size;
    }
    /**
     * Same computation as minRowSize, using preferred sizes.
     */
    private Dimension prefRowSize(int first, int last)
    {
        Dimension size = new Dimension();
        for (int i = first; i < last; i++) {
            Dimension next = ((Component)components.get(i)).getPreferredSize();
            size.width += next.width;
            size.height = Math.max(size.height, next.height);
        }
        if (last > first) {
            size.width += horizontalSpan * (last - first - 1);
        }
        if (fields.get(first) != separator) {
            size.height += 2;
        }
        return size;
    }

    /**
     * Like prefRowSize but with maximum sizes, treating any width or height above Short.MAX_VALUE
     * as unbounded.
     */
    private Dimension maxRowSize(int first, int last)
    {
       Dimension size = new Dimension();
        for (int i = first; i < last; i++) {
            Dimension next = ((Component)components.get(i)).getMaximumSize();
            // Width saturates to Integer.MAX_VALUE once the running total or the component exceeds
            // Short.MAX_VALUE, so huge maxima cannot overflow the sum.
            if (size.width <= Short.MAX_VALUE &&
                next.width <= Short.MAX_VALUE
            ) {
                size.width += next.width;
            } else {
                size.width = Integer.MAX_VALUE;
            }
            size.height = Math.max(size.height, next.height);
        }
        // Gaps are added only to bounded widths.
        if (last > first && size.width <= Short.MAX_VALUE) {
            size.width += horizontalSpan * (last - first - 1);
        }
        // An unbounded height is left without padding.
        if (size.height < Short.MAX_VALUE) {
            if (fields.get(first) != separator) {
                size.height += 2;
            }
        }
        return size;
    }
}
