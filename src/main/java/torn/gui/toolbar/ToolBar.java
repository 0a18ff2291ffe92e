/*
 * Lays out a horizontal row of components, normally a drag handle followed by one JButton per
 * Action. Children are placed left to right at their preferred widths with one-pixel gaps and
 * stretched to a common row height. The preferred size is cached in prefSize until invalidate
 * clears it, and the same size is reported as both minimum and maximum. Drag mouse handling and
 * the tool tip are both attached only to the handle component.
 */
package torn.gui.toolbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

public class ToolBar extends JComponent {

    /**
     * These are read from the UIManager defaults once, when the class loads; HandleFactory paints
     * with them too.
     */
    final static Color COLOR_DARK  = UIManager.getColor("controlDkShadow"    );
    final static Color COLOR_LIGHT = UIManager.getColor("controlLtHighlight" );

    /**
     * A black one-pixel line on the left, outside a raised frame that is light on top and dark on
     * the bottom and right.
     */
    static final CompoundBorder leftBorder =
            BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 1, 0, 0, Color.black),
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(1,0,0,0, COLOR_LIGHT),
                            BorderFactory.createMatteBorder(0,0,1,1, COLOR_DARK)
                    )
            );

    /**
     * A black line on the right, outside a frame that is light on the top and left and dark on the
     * bottom.
     */
    static final CompoundBorder rightBorder =
            BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, Color.black),
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(1,1,0,0, COLOR_LIGHT),
                            BorderFactory.createMatteBorder(0,0,1,0, COLOR_DARK)
                    )
            );

    /**
     * The constructor installs this border, which gives 1-pixel insets on every side.
     */
    static final CompoundBorder defaultBorder =
            BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1,1,0,0, COLOR_LIGHT),
                    BorderFactory.createMatteBorder(0,0,1,1, COLOR_DARK)
            );

    /**
     * hgap is added before each visible child and once more after the last; vgap is added above
     * and below the row.
     */
    private final static int hgap = 1;
    private final static int vgap = 1;

    private final String name;
    private ToolBarHandle dragComponent = null;
    private ToolBarPool.MouseHandler mouseHandler = null;
    private Dimension prefSize = null;

    public ToolBar(String name) {
        this(name, null, HandleFactory.createGripHandle());
    }

    public ToolBar(String name, ToolBarHandle handle) {
        this(name, null, handle);
    }

    public ToolBar(String name, Action[] actions) {
        this(name, actions, HandleFactory.createGripHandle());
    }

    /**
     * The handle, when given, is added first, so layout places it at the left edge. A null handle
     * leaves dragComponent null, which turns tool tips and mouse handling into no-ops.
     */
    public ToolBar(String name, Action[] actions, ToolBarHandle handle) {
        this.name   = name;

        setBorder(defaultBorder);

        if(handle != null) {
            dragComponent   = handle;
            add(handle);
        }

        if(actions != null) {
            for(int i=0; i < actions.length; i++) add(actions[i]);
        }
    }

    public void add(Action action) { add(new JButton(action)); }
    public String getName() { return name; }

    public String getToolTipText() {
        return (dragComponent == null)? null: dragComponent.getToolTipText();
    }

    public void setToolTipText(String value) {
        if(dragComponent != null) dragComponent.setToolTipText(value);
    }

    /**
     * Any previous handler is detached first. A handler whose toolbar field names another ToolBar
     * raises IllegalArgumentException. Listeners are added only when a handle exists.
     */
    protected void setMouseHandler(ToolBarPool.MouseHandler handler) {
        removeMouseHandler();

        mouseHandler = handler;

        if(handler != null && handler.toolbar != this) throw new IllegalArgumentException();

        if(handler != null && dragComponent != null) {
            dragComponent.addMouseMotionListener(handler);
            dragComponent.addMouseListener(handler);
        }
    }

    protected void removeMouseHandler() {
        if(mouseHandler != null) {
            if(dragComponent != null) {
                dragComponent.removeMouseMotionListener(mouseHandler);
                dragComponent.removeMouseListener(mouseHandler);
            }
            mouseHandler = null;
        }
    }

    /**
     * Sums hgap plus the preferred width of each visible child and keeps the tallest visible
     * height, then adds the insets, 2 pixels of vertical gap and one trailing hgap. Example: a
     * 8x20 handle plus a 24x24 button with defaultBorder gives width 1+8+1+24+1+1+1 = 37 and
     * height 24+1+1+2 = 28.
     */
    protected Dimension recalculateSize() {
        prefSize = new Dimension(0,0);

        for(int i = getComponentCount() - 1; i >= 0; --i) {
            Component c = getComponent(i);

            if(c.isVisible()) {
                Dimension d = c.getPreferredSize();

                prefSize.height  = Math.max(prefSize.height, d.height);
                prefSize.width  += hgap + d.width;
            }
        }

        Insets insets = getInsets();

        prefSize.height += insets.top + insets.bottom + 2 * 1;
        prefSize.width  += insets.left + insets.right + hgap;

        return prefSize;
    }

    /**
     * rowHeight starts as the height inside the insets and vgaps, then grows to the tallest
     * preferred height of any child, visible or not. Example: at 37x28, rowHeight is 28-2-2 = 24,
     * the handle goes at x 2 and y 2, and the button goes at x 11.
     */
    public void doLayout() {
        Insets insets = getInsets();

        Dimension size = getSize();
        int rowHeight = size.height - (insets.top + insets.bottom) - 2 * vgap;
        int maxX = size.width - insets.right - hgap;

        int n = getComponentCount();

        int x = insets.left;

        for(int i = 0; i < n; ++i) {
            rowHeight = Math.max(rowHeight, getComponent(i).getPreferredSize().height);
        }

        for(int i = 0; i < n; ++i) {
            Component c = getComponent(i);

            if(c.isVisible()) {
                int width = c.getPreferredSize().width;

                c.setBounds(x + hgap, insets.top + vgap, width, rowHeight);

                x += hgap + width;
            }
        }
    }

    /**
     * The size is computed only when the cache is empty, either before the first call or after
     * invalidate.
     */
    public Dimension getPreferredSize() {
        if(prefSize == null) recalculateSize();
        return prefSize;
    }

    public Dimension getMaximumSize() { return getPreferredSize(); }
    public Dimension getMinimumSize() { return getPreferredSize(); }

    /**
     * Clearing the cache makes the next getPreferredSize call recompute from the current children.
     */
    public void invalidate() {
        prefSize = null;
        super.invalidate();
    }

}
