/*
 * Lays out a form's fields and separators top to bottom in a single column, each one stretched to
 * the pane's inner width. Fields and their components are kept in two parallel lists, filled by
 * addField and addSeparator, which also add the component to the pane, so rows appear in the order
 * they were added. performLayout asks LayoutHelper to share the inner height among the rows from
 * their minimum, preferred and maximum heights. The size methods sum the same heights, with two
 * extra pixels for each field row and none for separators.
 */
package torn.gui.form;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;

/**
 * Field layout in which each field is placed on a separate row.
 * Each field row gets 2 additional pixels of height, one above
 * and one below the control. Separators get no extra height.
 */

public final class DefaultFormLayout extends FormLayout {

    /**
     * Parallel to components: index i holds either the FormField or the separator marker belonging
     * to the component at index i.
     */
    private final ArrayList fields = new ArrayList (10);
    private final ArrayList components = new ArrayList (10);

    /**
     * Marker stored in fields for separator rows and compared by identity.
     */
    private static final Object separator = new Object();

    // Gives all labeled fields the largest preferred label width.

    void performLabelLayout() {
        // The first pass finds the widest preferred label among the BasicStandardFormField
        // entries, and the second pass gives that width to all of them so the labels line up;
        // preferred widths 40 and 65 both become 65.
        int width = 0;
        for (int n = fields.size(), i = 0; i < n; i++) {
            Object field = fields.get (i);
            if (field instanceof BasicStandardFormField) {
                BasicStandardFormField labeledField = (BasicStandardFormField)field;
                width = Math.max (width, labeledField.getPreferredLabelWidth());
            }
        }
        for (int n = fields.size(), i = 0; i < n; i++) {
            Object field = fields.get (i);
            if (field instanceof BasicStandardFormField) {
                BasicStandardFormField labeledField = (BasicStandardFormField)field;
                labeledField.setLabelWidth (width);
            }
        }
    }

    void performLayout() {
        int n = fields.size();
        if (n == 0) return; // nothing has been added to the form
        Insets insets = pane.getInsets();
        int width = pane.getWidth() - (insets.left + insets.right);
        int height = pane.getHeight() - (insets.top + insets.bottom);
        int [] heights = calculateRowHeights (height);
        int x = insets.left;
        int y = insets.top;
        for (int i = 0; i < n; i++) {
            Component c = (Component)components.get (i);
            int c_height = heights [i];
            if (fields.get (i) != separator) {
                // A field row is moved down 1 and shrunk by 2, leaving one pixel above and below;
                // calculateRowHeights added those 2 pixels to the row's height.
                c.setBounds (x, y + 1, width, c_height - 2);
            }
            else {
                c.setBounds (x, y, width, c_height);
            }
            y += c_height;
        }
    }

    private int [] calculateRowHeights (int height) {
        int n = fields.size();
        // setCount(n) is called before LayoutHelper's arrays are read; they are filled here for
        // the n rows and then passed to layoutSizes.
        LayoutHelper.setCount (n);
        int [] minHeights = LayoutHelper._minSizes;
        int [] prefHeights = LayoutHelper._prefSizes;
        int [] maxHeights = LayoutHelper._maxSizes;
        for (int i = 0; i < n; i++) {
            Component c = (Component)components.get (i);
            int min = c.getMinimumSize().height;
            int pref = c.getPreferredSize().height;
            int max = c.getMaximumSize().height;
            if (fields.get (i) != separator) {
                min += 2;
                pref += 2;
                // Maxima of Short.MAX_VALUE or more are treated as unbounded, here and in
                // calculateMaximumSize, so no padding is added to them.
                if (max < Short.MAX_VALUE) {
                    max += 2;
                }
            }
            minHeights [i] = min;
            prefHeights [i] = pref;
            maxHeights [i] = max;
        }
        return LayoutHelper.layoutSizes (height, n, minHeights, prefHeights, maxHeights);
    }

    void addField (FormField field, Component component) {
        fields.add (field);
        components.add (component);
        pane.add (component);
    }

    void addSeparator (Component component) {
        fields.add (separator);
        components.add (component);
        pane.add (component);
    }

    // Do nothing, each control has its own row

    void nextLine() {
    }

    /**
     * The minimum width is the widest component minimum, and the height is the sum of minima plus
     * 2 per field row; a 20-pixel field and a 4-pixel separator give 26 before insets.
     */
    Dimension calculateMinimumSize() {
        Dimension size = new Dimension (0, 0);
        for (int n = components.size(), i = 0; i < n; i++) {
            Dimension c_size = ((Component)components.get (i)).getMinimumSize();
            size.width = Math.max (size.width, c_size.width);
            size.height += c_size.height;
            if (fields.get (i) != separator) {
                size.height += 2; // take only vertical padding into account
            }
        }
        return addInsets (size);
    }

    Dimension calculatePreferredSize() {
        Dimension size = new Dimension (0, 0);
        for (int n = components.size(), i = 0; i < n; i++) {
            Dimension c_size = ((Component)components.get (i)).getPreferredSize();
            size.width = Math.max (size.width, c_size.width);
            size.height += c_size.height;
            if (fields.get (i) != separator) {
                size.height += 2;
            }
        }
        return addInsets (size);
    }

    Dimension calculateMaximumSize() {
        // Width starts unbounded. Height sums the maxima until any row exceeds Short.MAX_VALUE,
        // which makes the whole height Integer.MAX_VALUE and ends the loop.
        Dimension size = new Dimension (Integer.MAX_VALUE, 0);
        for (int n = components.size(), i = 0; i < n; i++) {
            Dimension c_size = ((Component)components.get (i)).getMaximumSize();
            if (c_size.height > Short.MAX_VALUE) {
                size.height = Integer.MAX_VALUE;
                break; // no reason for reporting other maximal sizes
            }
            else {
                size.height += c_size.height;
            }
            if (fields.get (i) != separator) {
                size.height += 2;
            }
        }
        return addInsets (size);
    }

}
