package torn.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import torn.gui.Swing;

/** Waits for the event thread and reads what components paint. */
public class EdtUtil {

    /** Waits for timers of the given delay, then for the tasks they queue. */
    public static void settle(int millis) throws Throwable {
        Thread.sleep(millis);
        // Three empty runs, so tasks queued by earlier tasks also get their turn.
        for (int i = 0; i < 3; i++) Swing.run(() -> {});
    }

    public static BufferedImage render(Component c) {
        // The component must already have a size; a zero width or height makes BufferedImage
        // throw.
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        // TYPE_INT_RGB has no alpha, so anything left unpainted reads as white.
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        c.paint(g);
        g.dispose();
        return image;
    }

    /** Counts the pixels of the colour within the area. */
    public static int count(BufferedImage image, int x, int y, int w, int h, Color color) {
        int n = 0;
        // The area is clipped to the image, so parts outside it count nothing.
        for (int i = Math.max(x, 0); i < Math.min(x + w, image.getWidth()); i++)
            for (int j = Math.max(y, 0); j < Math.min(y + h, image.getHeight()); j++)
                if ((image.getRGB(i, j) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) n++;
        return n;
    }

    public static int count(BufferedImage image, Color color) {
        return count(image, 0, 0, image.getWidth(), image.getHeight(), color);
    }

    /** The first button under the container with the text, or null. */
    public static AbstractButton button(Component root, String text) {
        // Depth-first, so the first match in component order wins; text must not be null.
        if (root instanceof AbstractButton && text.equals(((AbstractButton)root).getText()))
            return (AbstractButton)root;
        if (root instanceof Container)
            for (Component c : ((Container)root).getComponents()) {
                AbstractButton found = button(c, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Until stopped, notes the message of each option pane dialog that shows and presses its first button (OK, Yes). */
    public static Timer answerDialogs(List<String> messages) {
        // Swing timers fire on the event thread; only showing windows are checked, every 50 ms,
        // until the caller stops the timer.
        Timer timer = new Timer(50, e -> {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() ? Swing.find(w, JOptionPane.class) : null;
                if (pane != null) {
                    // String.valueOf turns a null message into "null".
                    messages.add(String.valueOf(pane.getMessage()));
                    Swing.find(pane, JButton.class).doClick();
                }
            }
        });
        timer.start();
        return timer;
    }
}
