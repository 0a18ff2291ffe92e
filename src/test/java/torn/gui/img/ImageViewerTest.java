/*
 * Checks that ImageViewer sizes its inner ImagePanel to the image size times the zoom ratio, and
 * that dragging with the first button pans the viewport. A 100-by-80 image in a 60-by-60 viewer is
 * expected at 200 by 160 after zoom 2, and a drag from 40,40 to 10,10 is expected to leave the
 * view at 30,30 with the zoom unchanged.
 */
package torn.gui.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JViewport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;

/** Image viewer: zoom and drag to pan. */
class ImageViewerTest {

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    @Test
    void zoomsAndPans() throws Exception {
        ImageViewer viewer = Swing.call(() -> {
            ImageViewer v = new ImageViewer();
            v.setImage(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB));
            JFrame frame = new JFrame();
            frame.getContentPane().add(v);
            v.setPreferredSize(new Dimension(60, 60));
            frame.pack();
            frame.setVisible(true);
            return v;
        });
        ImagePanel panel = Swing.call(() -> Swing.find(viewer, ImagePanel.class));
        // At the starting zoom the panel wants exactly the image size, regardless of the smaller
        // viewer.
        assertEquals(new Dimension(100, 80), Swing.call(panel::getPreferredSize));
        Swing.run(() -> viewer.setZoomRatio(2.0f));
        Swing.waitFor(() -> panel.getPreferredSize().equals(new Dimension(200, 160)));
        // The preferred size changes first and the real width only after layout, so both are
        // awaited before the drag.
        Swing.waitFor(() -> panel.getWidth() == 200);
        Swing.run(() -> {
            JViewport viewport = Swing.find(viewer, JViewport.class);
            // Move, press at 40,40, drag to 10,10 and release; only the drag carries
            // BUTTON1_DOWN_MASK.
            for (int[] e : new int[][] {{MouseEvent.MOUSE_MOVED, 40}, {MouseEvent.MOUSE_PRESSED, 40},
                                        {MouseEvent.MOUSE_DRAGGED, 10}, {MouseEvent.MOUSE_RELEASED, 10}})
                viewport.dispatchEvent(new MouseEvent(viewport, e[0], 0,
                    e[0] == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
                    e[1], e[1], 1, false, MouseEvent.BUTTON1));
            // The pointer went 30 pixels left and up, so the view is expected to move 30 pixels
            // the other way on each axis.
            assertEquals(new Point(30, 30), viewport.getViewPosition());
            assertEquals(2.0f, viewer.getZoomRatio());
        });
    }
}
