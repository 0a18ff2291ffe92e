/*
 * Tests ToolBarPool with two tool bars on the north edge of a frame. Releasing the handle of Edit
 * over the left part of File is expected to put Edit before File; a right-button press on the pool
 * opens a pop-up with one item per tool bar, whose click hides that bar, and removing a tool bar
 * removes its item.
 */
package torn.gui.toolbar;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;

/** Dockable tool bars: drag to reorder, show and hide from the pop-up menu. */
class ToolBarPoolTest {

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /**
     * An action with only a name, enough to give a tool bar a button.
     */
    static Action action(String name) {
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

    /**
     * Fakes a right-button press near the top-right corner of the pool, marked as a pop-up
     * trigger, then takes the open pop-up from the first element of the MenuSelectionManager's
     * selected path; callers clear that path after each use.
     */
    static JPopupMenu openMenu(ToolBarPool pool) {
        pool.dispatchEvent(new MouseEvent(pool, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
                                          pool.getWidth() - 2, 2, 1, true, MouseEvent.BUTTON3));
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return (JPopupMenu)path[0];
    }

    @Test
    void toolBarsMoveAndHide() throws Exception {
        ToolBar file = Swing.call(() -> new ToolBar("File", new Action[] {action("Open"), action("Save")}));
        ToolBar edit = Swing.call(() -> new ToolBar("Edit", new Action[] {action("Cut")},
                                                    HandleFactory.createDoubleBarHandle()));
        ToolBarPool pool = Swing.call(() -> {
            ToolBarPool p = new ToolBarPool();
            p.add(file);
            p.add(edit);
            JFrame frame = new JFrame();
            frame.getContentPane().add(p, java.awt.BorderLayout.NORTH);
            frame.setSize(400, 200);
            frame.setVisible(true);
            return p;
        });
        // The tool bars must be laid out, with Edit to the right of File, before positions can be
        // compared.
        Swing.waitFor(() -> pool.isShowing() && edit.getX() > file.getX());
        Swing.run(() -> {
            // drag the handle of "Edit" onto the left half of "File"
            Component handle = edit.getComponent(0);
            // A point 2 pixels inside File's left edge, turned into handle coordinates by
            // subtracting Edit's x in the pool and the handle's x in Edit; with File at 0, Edit at
            // 120 and the handle at 0 this gives -118.
            int x = file.getX() + 2 - edit.getX() - handle.getX();
            // Press inside the handle at 1,1 and release at x,3; no drag events are sent.
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                                                1, 1, 1, false, MouseEvent.BUTTON1));
            handle.dispatchEvent(new MouseEvent(handle, MouseEvent.MOUSE_RELEASED, 0, 0,
                                                x, 3, 1, false, MouseEvent.BUTTON1));
            // Validation lays the pool out again so the x positions reflect the new order.
            pool.validate();
            assertSame(edit, pool.getComponent(1));
            assertTrue(edit.getX() < file.getX());

            JPopupMenu menu = openMenu(pool);
            assertEquals(2, menu.getComponentCount());
            JMenuItem fileItem = (JMenuItem)menu.getComponent(0);
            assertEquals("File", fileItem.getText());
            // Clicking a tool bar's item toggles it; File was visible, so it is expected to be
            // hidden.
            fileItem.doClick(0);
            assertFalse(file.isVisible());
            // Closing the menu so the next openMenu finds a fresh pop-up at the start of the
            // selected path.
            MenuSelectionManager.defaultManager().clearSelectedPath();

            pool.removeToolBar(file);
            // One tool bar is left, so the menu is expected to list only Edit.
            assertEquals(1, openMenu(pool).getComponentCount());    // its item is gone too
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }
}
