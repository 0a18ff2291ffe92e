/*
 * Draws a 2-pixel divider on the trailing side of a component's orientation, which is right in
 * left-to-right and left otherwise. A lighter line goes on the inner pixel column and a darker one
 * on the outer column, and both stop one pixel short of the top and bottom.
 */
package torn.editor.gutter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

// Border for Gutter
//
public class GutterBorder implements Border
	{
	private static final Color DEFALT_COLOR = new Color(120, 120, 180);
	
	private Color color;
	private Color highlight;
	private Color shadow;
	
	private static final Insets leftInsets = new Insets(0, 0, 0, 2);
	private static final Insets rightInsets = new Insets(0, 2, 0, 0);
	
	public GutterBorder()
		{
		setColor(DEFALT_COLOR);
		}
	
	public Insets getBorderInsets(Component c){return c.getComponentOrientation().isLeftToRight()? leftInsets : rightInsets;}
	
	public boolean isBorderOpaque() {return false;}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
		boolean leftToRight = c.getComponentOrientation().isLeftToRight();
		
		g.setColor(highlight);
		g.drawLine(leftToRight? x+width-2 : x+1, y+1, leftToRight? x+width-2 : x+1, y+height-2);
		g.setColor(shadow);
		g.drawLine(leftToRight? x+width-1 : x, y+1, leftToRight? x+width-1 : x, y+height-2);
		}
	
	/**
	 * Highlight and shadow are derived from the color at each call, so passing null throws
	 * NullPointerException.
	 */
	public void   setColor(Color newColor) {this.color = newColor; this.highlight = newColor.brighter(); this.shadow = newColor.darker();}
	public Color getColor() {return color;}
	}
