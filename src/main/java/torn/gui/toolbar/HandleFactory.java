/*
 * Builds four ToolBarHandle styles as anonymous subclasses. Each paints a raised look, with
 * ToolBar.COLOR_LIGHT highlights and ToolBar.COLOR_DARK shadows offset one pixel right or down,
 * sized only by the component's current height.
 */
package torn.gui.toolbar;

import java.awt.Graphics;

public class HandleFactory {

    /**
     * Every 6 pixels down, draws a light dot at column 1 with a dark dot one row lower at column
     * 2, and a second pair at columns 4 and 5 three rows lower. With height 20, i takes 1, 7, 13
     * and 19, so the lower dots of the last pass fall past the bottom edge.
     */
    public static ToolBarHandle createGripHandle() {
        return new ToolBarHandle() {
            public void paintComponent(Graphics g) {
                int height = getSize().height;
                for(int i = 1; i <= height; i += 6) {
                    g.setColor(ToolBar.COLOR_LIGHT);
                    g.drawLine(1, i,     1, i    );
                    g.drawLine(4, i + 3, 4, i + 3);

                    g.setColor(ToolBar.COLOR_DARK);
                    g.drawLine(2, i + 1, 2, i + 1);
                    g.drawLine(5, i + 4, 5, i + 4);
                }
            }
        };
    }

    /**
     * Three columns at x 1, 3 and 5 each hold light dots every 4 pixels, with a dark dot
     * diagonally below and to the right. Because sign flips after each column, the start rows are
     * 0, 2 and 0, which staggers the middle column.
     */
    public static ToolBarHandle createDoubleGripHandle() {
        return new ToolBarHandle() {
            public void paintComponent(Graphics g) {
                int height = getSize().height;

                int sign = -1;

                for(int x = 1; x < 6; x += 2) {
                    for(int y = 1 + sign; y < height - 2; y += 4) {
                        g.setColor(ToolBar.COLOR_LIGHT);
                        g.drawLine(x, y, x, y);
                        g.setColor(ToolBar.COLOR_DARK);
                        g.drawLine(x + 1, y + 1, x + 1, y + 1);
                    }

                    sign *= -1;
                }
            }
        };
    }

    /**
     * Draws one raised bar from x 2 to 4: a light left edge and top, a dark right edge, and a dark
     * bottom at height - 3.
     */
    public static ToolBarHandle createBarHandle() {
        return new ToolBarHandle() {
            public void paintComponent(Graphics g) {
                int height = getSize().height;

                g.setColor(ToolBar.COLOR_LIGHT);
                g.drawLine(2,         3, 2, height - 3);
                g.drawLine(2,         2,  4,          2);

                g.setColor(ToolBar.COLOR_DARK);
                g.drawLine( 4,      2, 4, height - 4);
                g.drawLine( 2, height - 3, 4, height - 3);
            }
        };
    }

    /**
     * Draws the same raised bar twice, side by side, at columns 1 to 3 and 4 to 6.
     */
    public static ToolBarHandle createDoubleBarHandle() {
        return new ToolBarHandle() {
            public void paintComponent(Graphics g) {
                int height = getSize().height;

                g.setColor(ToolBar.COLOR_LIGHT);
                g.drawLine(1,         3, 1,           height - 3);
                g.drawLine(4,         3, 4,           height - 3);
                g.drawLine(1,         2, 3,           2);
                g.drawLine(4,         2, 6,           2);

                g.setColor(ToolBar.COLOR_DARK);
                g.drawLine(3,         2, 3,           height - 4);
                g.drawLine(6,         2, 6,           height - 4);
                g.drawLine(1, height - 3, 3,          height - 3);
                g.drawLine(4, height - 3, 6,          height - 3);
            }
        };
    }
}
