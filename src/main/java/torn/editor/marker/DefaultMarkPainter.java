package torn.editor.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints the mark over the text as a translucent box with an outline,
 * so the marked text stays readable.
 */
public class DefaultMarkPainter implements MarkPainter {

    private static final Color FILL_COLOR = new Color(0, 0, 255, 40);
    private static final Color OUTLINE_COLOR = new Color(0, 0, 255, 128);

    public boolean shouldBePaintingOverText() {
        return true;
    }

    public void paintMark(Graphics g, Rectangle rect) {
        g.setColor(FILL_COLOR);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(OUTLINE_COLOR);
        g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
    }
}
