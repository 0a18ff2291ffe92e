/*
 * Base class for form layouts that owns the panel holding a form's components and lays that panel
 * out itself instead of through a LayoutManager. The inner pane caches its minimum, preferred and
 * maximum sizes. It runs the subclass's label layout once before the first size query or layout
 * after each invalidation. Subclasses supply the row bookkeeping, the size calculations and
 * performLayout, and add components to pane themselves.
 */
package torn.gui.form;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * <code>FormLayout</code> is an internal class that serves as a layout
 * container holder for <code>Form</code> components and a layout manager
 * for these components at the same time.
 *
 * @see torn.gui.form.FormField
 * @see torn.gui.form.Form
 */

public abstract class FormLayout
{
    /**
     * Panel with no layout manager whose sizes and layout come from the enclosing FormLayout.
     * Focus traversal cycles within it and revalidation stops at it.
     */
    private final class Pane extends JPanel implements Scrollable {
        public Pane() { super(null); }
        public boolean isFocusCycleRoot()
        { return true; }
        public boolean isValidateRoot()
        { return true; }
        /**
         * Any non-null manager is rejected; null is ignored, leaving the pane without a manager.
         */
        public void setLayout(LayoutManager layout)
        {
            if (layout != null) {
                throw new RuntimeException("Cannot set layout manager for pane belonging to a form");
            }
        }
        /**
         * Cached sizes, where null means recompute on the next request. The cached Dimension
         * objects themselves are returned to callers.
         */
        private Dimension minSize = null;
        private Dimension prefSize = null;
        private Dimension maxSize = null;
        public Dimension getMinimumSize() {
            if (this.minSize == null) {
                doLabelLayout();
                this.minSize = calculateMinimumSize();
            }
            return this.minSize;
        }
        public Dimension getPreferredSize() {
            if (this.prefSize == null) {
                doLabelLayout();
                this.prefSize = calculatePreferredSize();
            }
            return this.prefSize;
        }
        public Dimension getMaximumSize() {
            if (this.maxSize == null) {
                doLabelLayout();
                this.maxSize = calculateMaximumSize();
            }
            return this.maxSize;
        }
        /**
         * Set again on each invalidation so labels are resized before the next size query or
         * layout.
         */
        private boolean needsLabelLayout = true;
        public void doLayout() {
            doLabelLayout();
            performLayout();
        }
        private void doLabelLayout()
        {
            if (needsLabelLayout) {
                performLabelLayout();
                needsLabelLayout = false;
            }
        }
        /**
         * Caches are cleared only while the pane is valid. An invalid pane already had them
         * cleared when it was last invalidated.
         */
        public void invalidate() {
           if (isValid()) {
                minSize = null;
                prefSize = null;
                maxSize = null;
                needsLabelLayout = true;
                super.invalidate();
            }
        }
        public boolean getScrollableTracksViewportHeight() { return false; }
        /**
         * Tracking viewport width makes a scroll pane fit the form horizontally and scroll it only
         * vertically.
         */
        public boolean getScrollableTracksViewportWidth() { return true; }

        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation,
                                               int direction) {
            // A block scroll moves by one visible extent in the given orientation.
            return (orientation == SwingConstants.VERTICAL) ?
                                  visibleRect.height : visibleRect.width;
                                               }

        public Dimension getPreferredScrollableViewportSize()
        { return getPreferredSize(); }

        public int getScrollableUnitIncrement(Rectangle visibleRect,
                                              int orientation,
                                              int direction) {
            // Unit scroll steps are fixed at 22 pixels vertically and 4 horizontally.
            if (orientation == SwingConstants.VERTICAL)
                return 22;
            else
                return 4;
        }
    }

    final JPanel pane;

    FormLayout()
    {
        this.pane = new Pane();
    }
    final JComponent getPane()
    { return this.pane; }
    /**
     * Both overloads pass the field's own pane as the component to lay out.
     */
    final void addField(ExternalFormField field)
    { addField(field, field.getPane()); }
    final void addField(StandardFormField field)
    { addField(field, field.getPane()); }
    abstract void addField(FormField field, Component component);
    abstract void addSeparator(Component component);
    abstract void nextLine();
    abstract void performLayout();
    abstract void performLabelLayout();
    abstract Dimension calculateMinimumSize();
    abstract Dimension calculatePreferredSize();
    abstract Dimension calculateMaximumSize();
    /**
     * Dimensions at or above Short.MAX_VALUE count as unbounded and are left unchanged, so an
     * Integer.MAX_VALUE height does not overflow.
     */
    protected final Dimension addInsets(Dimension size)
    {
        // add the pane insets unless the size is unbounded
        Insets insets = this.pane.getInsets();
        if (size.width < Short.MAX_VALUE) {
            size.width += (insets.left + insets.right);
        }
        if (size.height < Short.MAX_VALUE) {
            size.height += (insets.top + insets.bottom);
        }
        return size;
    }
}
