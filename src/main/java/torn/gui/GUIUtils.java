package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListDataListener;

/**
 * Static helpers for building Swing user interfaces.
 */
public class GUIUtils {

    private GUIUtils() {
    }

    /**
     * An empty combo box model that cannot be changed.
     */
    public static final ComboBoxModel emptyComboBoxModel = new EmptyModel();

    /**
     * An empty list model that cannot be changed.
     */
    public static final ListModel emptyListModel = emptyComboBoxModel;

    // it never changes, so it keeps no listeners
    private static final class EmptyModel implements ComboBoxModel {
        public int getSize() {
            return 0;
        }

        public Object getElementAt(int index) {
            return null;
        }

        public Object getSelectedItem() {
            return null;
        }

        public void setSelectedItem(Object item) {
        }

        public void addListDataListener(ListDataListener l) {
        }

        public void removeListDataListener(ListDataListener l) {
        }
    }

    // Key bindings ................................................................

    /**
     * Binds the key stroke to the action in the input map of the given condition;
     * the action itself is the key in the action map.
     */
    public static void addKeyBinding(JComponent component, Action action, KeyStroke keyStroke, int condition) {
        component.getInputMap(condition).put(keyStroke, action);
        component.getActionMap().put(action, action);
    }

    /**
     * Removes the binding of the key stroke made by {@link #addKeyBinding}.
     */
    public static void removeKeyBinding(JComponent component, KeyStroke keyStroke, int condition) {
        Object key = component.getInputMap(condition).get(keyStroke);
        component.getInputMap(condition).remove(keyStroke);
        if (key != null)
            component.getActionMap().remove(key);
    }

    /**
     * Hides the binding the component (or its look and feel) has for the key
     * stroke, so that the key goes on to the bindings of its ancestors.
     */
    public static void blockKeyBinding(JComponent component, KeyStroke keyStroke, int condition) {
        component.getInputMap(condition).put(keyStroke, "none");
    }

    // Windows .....................................................................

    /**
     * Moves the window so that it lies on the screen, as far as it fits.
     */
    public static void adjustOnScreen(Window window) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = window.getBounds();
        int x = Math.max(0, Math.min(bounds.x, screen.width - bounds.width));
        int y = Math.max(0, Math.min(bounds.y, screen.height - bounds.height));
        if (x != bounds.x || y != bounds.y)
            window.setLocation(x, y);
    }

    /**
     * Centers the window over the component, or on the screen when the
     * component is <code>null</code> or not shown.
     */
    public static void centerOn(Window window, Component component) {
        if (component == null || !component.isShowing()) {
            centerOnScreen(window);
            return;
        }
        Point location = component.getLocationOnScreen();
        Dimension size = component.getSize();
        window.setLocation(location.x + (size.width - window.getWidth()) / 2,
                           location.y + (size.height - window.getHeight()) / 2);
        adjustOnScreen(window);
    }

    public static void centerOnScreen(Window window) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
        adjustOnScreen(window);
    }

    // Panels ......................................................................

    /**
     * Returns a box holding the component in its horizontal center.
     */
    public static JComponent centerHorizontally(JComponent component) {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(component);
        box.add(Box.createHorizontalGlue());
        return box;
    }

    /**
     * Returns a panel that lays out its components from top to bottom.
     */
    public static JPanel createVerticalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Returns a panel holding the component at the given side
     * (a <code>SwingConstants</code> value: TOP, LEFT, BOTTOM, RIGHT or CENTER).
     */
    public static JComponent align(JComponent component, int side) {
        JPanel panel = new JPanel(new BorderLayout());
        switch (side) {
            case SwingConstants.TOP:    panel.add(component, BorderLayout.NORTH); break;
            case SwingConstants.LEFT:   panel.add(component, BorderLayout.WEST); break;
            case SwingConstants.BOTTOM: panel.add(component, BorderLayout.SOUTH); break;
            case SwingConstants.RIGHT:  panel.add(component, BorderLayout.EAST); break;
            default:                    panel.add(component, BorderLayout.CENTER);
        }
        return panel;
    }

    /**
     * Returns a panel with the given border around the component.
     */
    public static JComponent borderComponent(JComponent component, Border border) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        panel.setBorder(border);
        return panel;
    }

    // Buttons, menus and tool bars ..................................................

    public static JButton createButton(String text) {
        return new JButton(text);
    }

    /**
     * Creates a button for the action, showing the action's icon if <code>showIcon</code> is set.
     */
    public static JButton createButton(Action action, boolean showIcon) {
        JButton button = new JButton(action);
        if (!showIcon)
            button.setIcon(null);
        return button;
    }

    /**
     * Creates an empty {@link ButtonPane} with the given orientation and alignment
     * (<code>SwingConstants</code> values) and space between the buttons.
     */
    public static JPanel createButtonPanel(int orientation, int align, int space) {
        ButtonPane pane = new ButtonPane(orientation, align);
        pane.setBetweenButtonsSpace(space);
        return pane;
    }

    /**
     * Creates a centered row of buttons for the actions; an action's
     * accelerator key works anywhere in the window of the panel.
     */
    public static JPanel createButtonPanel(Action[] actions) {
        JPanel pane = createButtonPanel(SwingConstants.HORIZONTAL, SwingConstants.CENTER, 4);
        for (int i = 0; i < actions.length; i++) {
            pane.add(createButton(actions[i], true));
            KeyStroke accelerator = (KeyStroke)actions[i].getValue(Action.ACCELERATOR_KEY);
            if (accelerator != null)
                addKeyBinding(pane, actions[i], accelerator, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        return pane;
    }

    /**
     * Creates a menu bar. Each element of <code>menus</code> is an
     * <code>Object[]</code> holding the menu title followed by the
     * actions of the menu, with <code>"-"</code> for a separator.
     */
    public static JMenuBar createMenuBar(Object[] menus) {
        JMenuBar menuBar = new JMenuBar();
        for (int i = 0; i < menus.length; i++) {
            Object[] items = (Object[])menus[i];
            JMenu menu = new JMenu((String)items[0]);
            for (int j = 1; j < items.length; j++) {
                if ("-".equals(items[j]))
                    menu.addSeparator();
                else
                    menu.add((Action)items[j]);
            }
            menuBar.add(menu);
        }
        return menuBar;
    }

    /**
     * Creates a tool bar of the actions, with <code>"-"</code> for a separator.
     */
    public static JToolBar createToolBar(Object[] items) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (int i = 0; i < items.length; i++) {
            if ("-".equals(items[i]))
                toolBar.addSeparator();
            else
                toolBar.add((Action)items[i]);
        }
        return toolBar;
    }

    public static ImageIcon createDisabledIcon(ImageIcon icon) {
        return GrayFilter.createDisabledIcon(icon);
    }

    // Miscellaneous ...............................................................

    /**
     * Adds all elements of the list model to the collection and returns the collection.
     */
    public static Collection collectAll(ListModel model, Collection collection) {
        for (int i = 0, n = model.getSize(); i < n; i++)
            collection.add(model.getElementAt(i));
        return collection;
    }

    public static void setupAntialiasing(Graphics g, boolean antialiasing) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            antialiasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Expands every node of the tree.
     */
    public static void expandAll(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
    }
}
