/*
 * Lays out JButtons in a single row or column, sizing each from its minimum size, with a fixed gap
 * between neighbours and a wider gap at separators. Buttons and separator markers are kept in
 * order in one list. addButton and addSeparator append to it, and every sizing and layout method
 * walks it. The shared Layout manager only forwards to this pane's own sizing methods, and the
 * computed preferred size is cached until invalidateLayout clears it. Setters that change spacing,
 * minimum sizes or equal-size mode call revalidate, so the cache is rebuilt before the next
 * layout.
 */
package torn.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A set of buttons with a common layout manager. Buttonpane only uses minimum
 * sizes returned by the buttons and manages those.
 */
public class ButtonPane extends JPanel implements SwingConstants
{
	/**
	 * HORIZONTAL or VERTICAL; picks the axis the buttons are laid along.
	 */
	private final int orientation;
	/**
	 * Places the run of buttons along the main axis when the pane is larger than preferred:
	 * CENTER, LEFT or RIGHT for horizontal, and CENTER, TOP or BOTTOM for vertical.
	 */
	private final int align;
	private int betweenButtonsSpace = 4;
	/**
	 * Total gap at a separator. Layout adds separatorSpace minus betweenButtonsSpace for the
	 * separator, then the normal gap before the next button, so 12 and 4 give 8 + 4 = 12.
	 */
	private int separatorSpace = 12;
	private int minimumButtonWidth = 0;
	private int minimumButtonHeight = 0;
	/**
	 * Kept so that buttons added later get the same margin; while null, addButton leaves a
	 * button's margin alone.
	 */
	private Insets margin = null;
	/**
	 * When true, every button takes the largest minimum extent along the main axis instead of its
	 * own.
	 */
	private boolean allButtonsHaveEqualSize=false;

	// a list consisting of non-null JButton objects and SEPARATOR tokens
	private ArrayList buttons = new ArrayList(4);

	/**
	 * Equals the number of non-separator entries in buttons, so buttons.size() minus buttonCount
	 * gives the separator count used when sizing.
	 */
	private int buttonCount = 0;
	

	/**
	 * Set by addSeparator and cleared by addButton, so addSeparator never appends two separators
	 * in a row; it starts false, so a separator may come first.
	 */
	private boolean lastWasSeparator = false;


	/**
	 * Creates a new auto-layouting button list, independent from parent layout.
	 */
	public ButtonPane(int orientation, int align)
	{
		this(orientation, align, false);
	}


	/**
	 * Creates a new auto-layouting button list, independent from parent layout.
	 */
	public ButtonPane(int orientation, int align, boolean allButtonsHaveEqualSize)
	{
		// JPanel's constructor hands the shared layout to setLayout, which the override below
		// accepts only because it is that same instance.
		super(defaultLayout);
		assert orientation == SwingConstants.HORIZONTAL
			|| orientation == SwingConstants.VERTICAL;
		assert align == SwingConstants.CENTER
			|| (orientation == SwingConstants.HORIZONTAL
				&& (align == SwingConstants.LEFT || align == SwingConstants.RIGHT))
			|| (orientation == SwingConstants.VERTICAL
				&& (align == SwingConstants.TOP || align == SwingConstants.BOTTOM));
		this.orientation = orientation;
		this.align = align;
		this.allButtonsHaveEqualSize = allButtonsHaveEqualSize;
	}


	public void setSeperatorSpace(int value)
	{
		if(separatorSpace != value)
		{
			separatorSpace = value;
			// Preferred size depends on the spacing; revalidate invalidates the pane, which clears
			// the cached size.
			revalidate();
		}
	}

	public int getSeperatorSpace()
	{   return separatorSpace;  }

	
	public void setBetweenButtonsSpace(int width)
	{
		if(betweenButtonsSpace != width)
		{
			betweenButtonsSpace = width;
			revalidate();
		}
	}

	public int getBetweenButtonsSpace()
	{   return betweenButtonsSpace; }


	public void addSeparator()
	{
		if(!lastWasSeparator)
		{
			buttons.add(SEPARATOR);
			lastWasSeparator = true;
		}
	}

		
	public void addButton(JButton button)
	{
		// Calls the inherited addImpl directly, because going through add would reach this class's
		// addImpl override and call addButton again. Appending at the end keeps component order
		// equal to list order.
		super.addImpl(button, null, getComponentCount());
		if(margin != null)
		{
			button.setMargin(margin);
		}
		buttons.add(button);
		lastWasSeparator = false;
		buttonCount++;
		revalidate();
	}


	/**
	 * Routes every Container.add variant into addButton, so constraints and the requested index
	 * are ignored and the button is appended; anything but a JButton is rejected.
	 */
	protected void addImpl(Component comp, Object constraints, int index)
	{
		if(!(comp instanceof JButton))
		{
			throw new IllegalArgumentException(
				"Can only add JButton components to ButtonPane");
		}
		addButton((JButton)comp);
	}


	public void setButtonMargin(Insets margin)
	{
		this.margin=margin;
		for(int i=0, n=buttons.size(); i<n; i++)
		{
			Object elt=buttons.get(i);
			if(elt != SEPARATOR)
			{
				JButton button = (JButton)elt;
				button.setMargin(margin);
			}
		}
		revalidate();
	}
	
	
	/**
	 * Index counts buttons only, skipping separators, as in getButton; the button is only marked
	 * default-capable.
	 */
	public void setDefaultButton(int index)
	{
		getButton(index).setDefaultCapable(true);
	}


	/**
	 * A button not in the list is ignored.
	 */
	public void removeButton(JButton button)
	{
		int listIndex=buttons.indexOf(button);
		if(listIndex==-1)
		    return;

		remove(button);
		buttons.remove(listIndex);
		buttonCount--;
		// collapse two separators left adjacent by the removal
		if(listIndex > 0 && listIndex < buttons.size()
			&& buttons.get(listIndex-1) == SEPARATOR
			&& buttons.get(listIndex) == SEPARATOR)
		{
			// Removing at listIndex drops the second of the pair: [A, S, B, S, C] minus B becomes
			// [A, S, S, C], then [A, S, C].
			buttons.remove(listIndex);
		}
		revalidate();
	}


	public int getButtonCount()
	{   return buttonCount;  }


	/**
	 * Counts index down at each button, so index 1 in [A, S, B] returns B; an index past the last
	 * button throws.
	 */
	public JButton getButton(int index)
	{
		for(int i=0, n=buttons.size(); i<n; i++)
		{
			Object elt=buttons.get(i);
			if(elt != SEPARATOR)
			{
				if(index==0)
				{
					return (JButton)elt;
				}
				index--;
			}
		}
		throw new IllegalArgumentException("Bad button index : "+index);
	}


	public boolean getAllButtonsHaveEqualSize()
	{
		return allButtonsHaveEqualSize;
	}


	public void setAllButtonsHaveEqualSize(boolean value)
	{
		if(value != allButtonsHaveEqualSize)
		{
			allButtonsHaveEqualSize = value;
			revalidate();
		}
	}


	/**
	 * Holds no state, so one instance serves every pane. Each callback casts the container to
	 * ButtonPane and delegates to it. The add and remove hooks do nothing because the pane keeps
	 * its own ordered list.
	 */
	final static class Layout implements LayoutManager2
	{
		public void addLayoutComponent(Component comp, Object constraints)
		{   /* do nothing */   }
		public void addLayoutComponent(String name, Component comp)
		{   /* do nothing */   }
		public void removeLayoutComponent(Component comp)
		{   /* do nothing */   }

		public Dimension minimumLayoutSize(Container parent)
		{  return ((ButtonPane)parent).minimumLayoutSize();   }

		public Dimension preferredLayoutSize(Container parent)
		{  return ((ButtonPane)parent).preferredLayoutSize();   }

		public Dimension maximumLayoutSize(Container parent)
		{  return ((ButtonPane)parent).maximumLayoutSize();   }

		public void layoutContainer(Container parent)
		{  ((ButtonPane)parent).layoutContainer();   }

		public void invalidateLayout(Container parent)
		{  ((ButtonPane)parent).invalidateLayout();   }

		public float getLayoutAlignmentX(Container parent)
		{  return 0.5f;   }

		public float getLayoutAlignmentY(Container parent)
		{  return 0.5f;   }

	}


	private final static LayoutManager defaultLayout = new Layout();

	/**
	 * Since this class uses a standard layout manager, this method is
	 * overridden so that a custom layout manager cannot be set.
	 */
	public void setLayout(LayoutManager layout)
	{
		if(layout != defaultLayout)
			throw new IllegalArgumentException("Custom layouts not allowed");
		super.setLayout(layout);
	}


	/**
	 * Largest minimum width among the buttons, never below minimumButtonWidth; used as the common
	 * width in equal-size layout.
	 */
	private int getMaxButtonWidth()
	{
		int width=minimumButtonWidth;
		for(int i=0, n=buttons.size(); i<n; i++)
		{
			Object elt=buttons.get(i);
			if(elt != SEPARATOR)
			{
				JButton button=(JButton)elt;
				width=Math.max(width, button.getMinimumSize().width);
			}
		}
		return width;
	}


	private int getMaxButtonHeight()
	{
		int height=minimumButtonHeight;
		for(int i=0, n=buttons.size(); i<n; i++)
		{
			Object elt=buttons.get(i);
			if(elt != SEPARATOR)
			{
				JButton button=(JButton)elt;
				height=Math.max(height, button.getMinimumSize().height);
			}
		}
		return height;
	}


	/**
	 * The main-axis extent is the sum of button extents (or count times the largest, in equal-size
	 * mode), plus buttonCount-1 gaps, plus each separator's extra space. The cross-axis extent is
	 * the largest button extent. Horizontal example with widths 60, 80 and 70, one separator, gaps
	 * 4 and 12, no minimums: 210 + 8 + 2*4 = 226; in equal-size mode it is 3*80 + 8 + 8 = 256.
	 * Insets are added last.
	 */
	private Dimension calculatePreferredSize()
	{
		Dimension size = new Dimension(0,0);
		int separatorCount = buttons.size() - buttonCount;

		if(orientation == HORIZONTAL)
		{
			if(allButtonsHaveEqualSize)
			{
				int maxWidth=0;
				for(int i=0, n=buttons.size(); i<n; i++)
				{
					Object elt=buttons.get(i);
					if(elt != SEPARATOR)
					{
						JButton button=(JButton)elt;
						Dimension bSize=button.getMinimumSize();
						maxWidth=Math.max(maxWidth, bSize.width);
						size.height=Math.max(size.height, bSize.height);
					}
				}
				maxWidth = Math.max(maxWidth, minimumButtonWidth);
				size.width=buttonCount*maxWidth;
			}
			else
			{
				for(int i=0, n=buttons.size(); i<n; i++)
				{
					Object elt=buttons.get(i);
					if(elt != SEPARATOR)
					{
						JButton button=(JButton)elt;
						Dimension bSize=button.getMinimumSize();
						size.width += Math.max(bSize.width, minimumButtonWidth);
						size.height=Math.max(size.height, bSize.height);
					}
				}
			}
			size.height=Math.max(size.height, minimumButtonHeight);
			size.width+=separatorCount*(separatorSpace-betweenButtonsSpace)
				+(buttonCount-1)*betweenButtonsSpace;
		}
		else
		{
			if(allButtonsHaveEqualSize)
			{
				int maxHeight=0;
				for(int i=0, n=buttons.size(); i<n; i++)
				{
					Object elt=buttons.get(i);
					if(elt != SEPARATOR)
					{
						JButton button=(JButton)elt;
						Dimension bSize=button.getMinimumSize();
						size.width=Math.max(size.width, bSize.width);
						maxHeight=Math.max(maxHeight, bSize.height);
					}
				}
				maxHeight = Math.max(maxHeight, minimumButtonHeight);
				size.height=buttonCount*maxHeight;
			}
			else
			{
				for(int i=0, n=buttons.size(); i<n; i++)
				{
					Object elt=buttons.get(i);
					if(elt != SEPARATOR)
					{
						JButton button=(JButton)elt;
						Dimension bSize=button.getMinimumSize();
						size.width=Math.max(size.width, bSize.width);
						size.height += Math.max(bSize.height, minimumButtonHeight);
					}
				}
			}
			size.width=Math.max(size.width, minimumButtonWidth);
			size.height=Math.max(size.height, buttonCount*minimumButtonHeight);
			size.height+=separatorCount*(separatorSpace-betweenButtonsSpace)
				+(buttonCount-1)*betweenButtonsSpace;
		}

		Insets insets = getInsets();
		size.width += insets.left+insets.right;
		size.height += insets.top+insets.bottom;
		return size;
	}


	/**
	 * Cleared by invalidateLayout, which the container reaches through Layout when it is
	 * invalidated.
	 */
	private Dimension cachedPreferredSize=null;

	Dimension preferredLayoutSize()
	{
		if(cachedPreferredSize == null)
		{
			cachedPreferredSize = calculatePreferredSize();
		}
		return cachedPreferredSize;
	}
	

	/**
	 * Zero along the main axis, so a parent may shrink the pane in that direction; the cross axis
	 * stays at its preferred size.
	 */
	Dimension minimumLayoutSize()
	{
		Dimension size=preferredLayoutSize();
		if(orientation == HORIZONTAL)
			return new Dimension(0, size.height);
		return new Dimension(size.width, 0);
	}

	
	/**
	 * Unbounded along the main axis; any extra space becomes the alignment offset in
	 * layoutContainer, not larger buttons.
	 */
	Dimension maximumLayoutSize()
	{
		Dimension size=preferredLayoutSize();
		if(orientation == HORIZONTAL)
			return new Dimension(Integer.MAX_VALUE, size.height);
		return new Dimension(size.width, Integer.MAX_VALUE);
	}


	void invalidateLayout()
	{   cachedPreferredSize = null;   }


	/**
	 * Works inside the insets. The free main-axis space (actual minus preferred) positions the run
	 * according to align, and the cross axis is centred. Each button takes the preferred cross
	 * extent. The offset goes negative when the pane is smaller than preferred, so the run then
	 * extends past the edges.
	 */
	void layoutContainer()
	{
		Dimension size = getSize();
		Insets insets = getInsets();
		size.width-=insets.left+insets.right;
		size.height-=insets.top+insets.bottom;
		// Copied so that the inset subtraction below works on a private Dimension.
		final Dimension prefSize = new Dimension(getPreferredSize());
		prefSize.width -= insets.left+insets.right;
		prefSize.height -= insets.top+insets.bottom;
		int y,x;

		if(orientation == HORIZONTAL)
		{
			int bWidth=0;
			if(allButtonsHaveEqualSize)
				bWidth=getMaxButtonWidth();

			x = 0;
			// With any align other than the three cases, x stays at 0.
			switch(align)
			{
				case CENTER:
					x=(size.width-prefSize.width)/2;
					break;
				
				case LEFT:
					x=0;
					break;

				case RIGHT:
					x=size.width-prefSize.width;
					break;
			}
			y=(size.height-prefSize.height)/2;

			x+=insets.left;
			y+=insets.top;
			for(int i=0, n=buttons.size(); i<n; i++)
			{
				Object elt=buttons.get(i);
				if(elt == SEPARATOR)
				{
					// A separator adds only the extra beyond the normal gap, because the next
					// button still adds betweenButtonsSpace.
					x += separatorSpace-betweenButtonsSpace;
				}
				else
				{
					JButton button=(JButton)elt;
					// The gap is skipped only for the first list entry, so a leading separator
					// followed by a button offsets that button by the full separatorSpace.
					if(i>0)
						x += betweenButtonsSpace;
					// Uses the same widths that calculatePreferredSize summed, so the run spans
					// exactly the preferred width.
					final int width= allButtonsHaveEqualSize
						? bWidth : Math.max(button.getMinimumSize().width, minimumButtonWidth);
					button.setBounds(x, y,
						width,
						prefSize.height);
					x += width;
				}
			}
		}
		else
		{
			int bHeight=0;
			if(allButtonsHaveEqualSize)
				bHeight=getMaxButtonHeight();

			y = 0;
			switch(align)
			{
				case CENTER:
					y=(size.height-prefSize.height)/2;
					break;
				
				case TOP:
					y=0;
					break;
					
				case BOTTOM:
					y=size.height-prefSize.height;
					break;
			}
			x=(size.width-prefSize.width)/2;

			x+=insets.left;
			y+=insets.top;
			for(int i=0, n=buttons.size(); i<n; i++)
			{
				Object elt=buttons.get(i);
				if(elt == SEPARATOR)
				{
					y += separatorSpace-betweenButtonsSpace;
				}
				else
				{
					JButton button=(JButton)elt;
					if(i>0)
						y += betweenButtonsSpace;
					final int height= allButtonsHaveEqualSize
						? bHeight : Math.max(button.getMinimumSize().height, minimumButtonHeight);
					button.setBounds(x, y,
						prefSize.width,
						height);
					y += height;
				}
			}
		}
	}


	/**
	 * Focus traversal cycles among this pane's buttons, and the pane itself takes no focus.
	 */
	public boolean isFocusCycleRoot()
	{   return true;   }

	public boolean isFocusTraversable()
	{   return false;   }

	/**
	 * revalidate on this pane or its buttons validates from here rather than from an ancestor.
	 */
	public boolean isValidateRoot()
	{   return true;   }


	/**
	 * Pushes the same enabled state to every button, skipping separators.
	 */
	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		for(int i=0, n=buttons.size(); i<n; i++)
		{
			Object elt=buttons.get(i);
			if(elt != SEPARATOR)
			{
				JButton comp = (JButton)elt;
				comp.setEnabled(value);
			}
		}
	}


	/**
	 * Identity token: list entries are compared against it with == and !=, so no other object is
	 * taken for a separator.
	 */
	private static final Object SEPARATOR=new Object();
        
	/**
	 * Floor for each button's width; in a vertical pane it also sets the least column width.
	 */
	public void setMinimumButtonWidth(int value)
	{
		if(minimumButtonWidth != value)
		{
			minimumButtonWidth=value;
			revalidate();
		}
	}
	
	public int getMinimumButtonWidth()
	{   return minimumButtonWidth;  }
	
        
	/**
	 * Floor for each button's height; in a horizontal pane it also sets the least row height.
	 */
	public void setMinimumButtonHeight(int value)
	{
		if(minimumButtonHeight != value)
		{
			minimumButtonHeight=value;
			revalidate();
		}
	}
	
	public int getMinimumButtonHeight()
	{   return minimumButtonHeight;  }
}
