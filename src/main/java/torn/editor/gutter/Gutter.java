/*
 * Builds a white side panel for a text component that lines up its child components in a row, each
 * at its preferred width and the panel's full inner height, ordered left to right or right to left
 * by the component orientation. Its border pairs an empty pad with a GutterBorder. The pad is 2
 * pixels on the outer side, plus a bottom pad. The GutterBorder draws a divider on the inner side,
 * which is the right side in left-to-right. The bottom pad matches the height of the horizontal
 * scroll bar of the text component's nearest enclosing JScrollPane while that bar is visible, and
 * it is recomputed whenever the text component is resized.
 */
package torn.editor.gutter;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class Gutter extends JPanel
	{
	private final JTextComponent textComponent;
	
	private int bottomInset = 0;
	private final Border gutterBorder = new GutterBorder();
	
	public Gutter(JTextComponent textComponent, boolean leftToRight)
		{
		// The single static Layout keeps no per-container state, so every Gutter can share it.
		super(gutterLayout);
		
		setComponentOrientation(leftToRight? ComponentOrientation.LEFT_TO_RIGHT : ComponentOrientation.RIGHT_TO_LEFT);
		
		if (textComponent == null) throw new IllegalArgumentException("Null component");
		
		this.textComponent = textComponent;

		setBackground(Color.white);
		
		textComponent.addComponentListener(new ComponentAdapter()
			{
			@Override
			public void componentResized(ComponentEvent e)
				{
				updateBorder();
				}
			});
		
		// At construction the text component may not yet sit inside a scroll pane, which gives 0;
		// the resize listener corrects the inset later.
		bottomInset = getDesiredBottomInset();
		setBorder(new CompoundBorder(new EmptyBorder(0, leftToRight? 2 : 0, bottomInset, leftToRight? 0 : 2), gutterBorder));
		}
	
	/**
	 * Starts from the parent, so the component itself is never returned; yields null when no
	 * ancestor is a JScrollPane.
	 */
	private static JScrollPane getScrollPane(Component component)
		{
		do
			{
			component = component.getParent();
			}
		while (component != null && !(component instanceof JScrollPane));
		return (JScrollPane)component;
		}
	
	private int getDesiredBottomInset()
		{
		JScrollPane scroller = getScrollPane(textComponent);
		if (scroller == null) return 0;
		JScrollBar horizontalScrollBar = scroller.getHorizontalScrollBar();
		return (horizontalScrollBar != null && horizontalScrollBar.isVisible())? horizontalScrollBar.getHeight() : 0;
		}
	
	private void updateBorder()
		{
		int newBottomInset = getDesiredBottomInset();
		// Rebuilding the border only when the inset changes avoids a revalidate and repaint on
		// every resize.
		if (bottomInset != newBottomInset)
			{
			bottomInset = newBottomInset;
			// Reads the current orientation rather than the constructor flag, so a later
			// orientation change is honoured.
			boolean leftToRight = getComponentOrientation().isLeftToRight();
			setBorder(new CompoundBorder(new EmptyBorder(0, leftToRight? 2 : 0, bottomInset, leftToRight? 0 : 2), gutterBorder));
			revalidate();
			repaint();
			}
		}
	
	private static final class Layout implements LayoutManager2
		{
		public void addLayoutComponent(String name, Component comp) {}
		public void addLayoutComponent(Component comp, Object constr) {}
		public void removeLayoutComponent(Component comp) {}
	
		public void invalidateLayout(Container parent) {}
		
		/**
		 * Children must be JComponents or the cast throws. For example, with a left inset of 2 and
		 * widths 20 and 30, the children go at x=2 and x=22 in left-to-right; in right-to-left,
		 * child 0 ends at the right inset and the next one sits to its left.
		 */
		public void layoutContainer(Container parent)
			{
			Insets insets = parent.getInsets();
			int height = parent.getHeight() - insets.top - insets.bottom;

			if (parent.getComponentOrientation().isLeftToRight())
				{
				int x = insets.left;
				int n = parent.getComponentCount();
				for (int i=0; i<n; ++i)
					{
					JComponent comp = (JComponent)parent.getComponent(i);
					int width = comp.getPreferredSize().width;
					comp.setBounds(x, insets.top, width, height);
					x += width;
					}
				}
			else
				{
				int x = parent.getWidth() - insets.right;
				int n = parent.getComponentCount();
				for (int i=0; i<n; ++i)
					{
					JComponent comp = (JComponent)parent.getComponent(i);
					int width = comp.getPreferredSize().width;
					x -= width;
					comp.setBounds(x, insets.top, width, height);
					}
				}
			}
		
		/**
		 * Height is left to the enclosing container; only the width is fixed.
		 */
		public Dimension minimumLayoutSize(Container parent){return new Dimension(preferredWidth(parent), 0);}
		public Dimension preferredLayoutSize(Container parent){return new Dimension(preferredWidth(parent), 0);}
		public Dimension maximumLayoutSize(Container parent){return new Dimension(preferredWidth(parent), Integer.MAX_VALUE);}
	
		/**
		 * For example, widths 20 and 30 plus the 2-pixel pads on both sides give 54.
		 */
		private int preferredWidth(Container parent)
			{
			Insets insets = parent.getInsets();
			int width = 0;
			int n = parent.getComponentCount();
			for (int i=0; i<n; ++i)
				width += parent.getComponent(i).getPreferredSize().width;
			return width + insets.left + insets.right;
			}
		
		public float getLayoutAlignmentX(Container parent){return 0.5f;}
		public float getLayoutAlignmentY(Container parent){return 0.5f;}
		}
	private static final Layout gutterLayout = new Layout();
	}
