/*
 * Exercises the pop-up proxies of WindowPopupManager on the Swing thread, each fed by a factory
 * that makes 50-by-50 JWindows and records them. It drives a reusing proxy, a single-window proxy,
 * a proxy making a window per pop-up and a named pool, then waits for a one-time pop-up window to
 * be disposed once hidden.
 */
package torn.gui.frame;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.dynamic.Factory;
import torn.gui.Swing;

/** Window pop-up proxies. */
class WindowPopupManagerTest {

    /**
     * Every window the factory has made, in order; index 2 is the first window of the
     * multiple-window proxy, since the reusing and single-window proxies make one each before it.
     */
    final List<Window> created = new ArrayList<>();

    final Factory factory = () -> {
        JWindow w = new JWindow();
        w.setSize(50, 50);
        created.add(w);
        return w;
    };

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    @Test
    void proxiesCreateReuseAndPoolWindows() throws Exception {
        Swing.run(() -> {
            WindowPopupProxy reuse = WindowPopupManager.reuseOneWindow(factory);
            Window w = reuse.popupWindow();
            assertTrue(w.isShowing());
            w.setVisible(false);
            assertSame(w, reuse.popupWindow());

            WindowPopupProxy single = WindowPopupManager.createSingleWindow(factory);
            assertSame(single.getWindow(), single.getWindow());

            WindowPopupProxy multiple = WindowPopupManager.createMultipleWindows(factory);
            Window m = multiple.popupWindow();
            assertNotSame(m, multiple.popupWindow());
            // Four windows: one kept by the reusing proxy, one by the single-window proxy and two,
            // one per pop-up, by the multiple-window proxy.
            assertEquals(4, created.size());

            List<Window> prepared = new ArrayList<>();
            WindowPopupManager.registerWindowPool("pool", factory);
            WindowPopupProxy pool = WindowPopupManager.poolWindows("pool", prepared::add);
            Window first = pool.popupWindow();
            Window second = pool.popupWindow();          // the first one is still shown
            assertNotSame(first, second);
            first.setVisible(false);
            assertSame(first, pool.getWindow());         // the kept window is reused
            // The preparer is expected once per window handed out: two pop-ups plus the reuse of
            // the first make three.
            assertEquals(3, prepared.size());
            WindowPopupManager.unregisterWindowPool("pool");
            assertThrows(IllegalArgumentException.class, () -> WindowPopupManager.poolWindows("pool", null));
        });
        // a window made for one pop-up is disposed when hidden
        Swing.run(() -> created.get(2).setVisible(false));
        // Disposal is awaited by polling instead of being checked once.
        Swing.waitFor(() -> !created.get(2).isDisplayable());
    }
}
