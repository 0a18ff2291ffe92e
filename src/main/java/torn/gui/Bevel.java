/*
 * Paints a horizontal two-tone line, centred vertically in the component, whose height is fixed to
 * the thickness and whose width can stretch.
 */
package torn.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/** A horizontal bevel line (a separator) of the given thickness,
    BevelBorder.LOWERED (dark above light) or BevelBorder.RAISED. */
public class Bevel extends JComponent {
	private final int thickness;
	private final int bevelType;

	public Bevel(int thickness, int bevelType) {
		this.thickness = thickness;
		this.bevelType = bevelType;
	}

	public Dimension getMinimumSize() {
		return new Dimension(0, thickness);
	}

	public Dimension getPreferredSize() {
		return new Dimension(thickness, thickness);
	}

	public Dimension getMaximumSize() {
		return new Dimension(Short.MAX_VALUE, thickness);
	}

	protected void paintComponent(Graphics g) {
		Color dark = UIManager.getColor("controlShadow");
		Color light = UIManager.getColor("controlLtHighlight");
		// The upper band gets the extra row when the thickness is odd: thickness 3 in a height of
		// 7 gives y 2 and half 2, so rows 2 and 3 take the first colour and row 4 the second.
		int y = (getHeight() - thickness) / 2;
		int half = (thickness + 1) / 2;
		// Any type other than LOWERED is painted as raised.
		g.setColor(bevelType == BevelBorder.LOWERED ? dark : light);
		g.fillRect(0, y, getWidth(), half);
		g.setColor(bevelType == BevelBorder.LOWERED ? light : dark);
		g.fillRect(0, y + half, getWidth(), thickness - half);
	}
}
