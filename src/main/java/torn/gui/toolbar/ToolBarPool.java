/*
 * Lays out toolbars left to right in wrapping rows of one shared height. A popup menu of check-box
 * items lets the user show or hide each toolbar, and a left-button drag reorders them. A floating
 * outline component is added first, at child index 0, and layout, hit-testing and reordering all
 * scan only indices 1 and up. The preferred size is computed lazily by recalculateSize and cached
 * in prefSize until invalidate clears it, unless setPreferredSize has pinned it. Each added
 * toolbar gets a MouseHandler that moves the outline during a drag, marks the drop target's
 * border, and on release moves the toolbar's child index, then revalidates and repaints.
 */
package torn.gui.toolbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Allows laying out a set of multiple ToolBar instances. Performs dinamic layout and
 * provides ways to show/hide toolbars (via popup menu).
 */
public class ToolBarPool extends JComponent {
   //----------------------------------------------------------------------------
   private int hgap;
   private int vgap;
   /**
    * Height of the tallest visible toolbar, set by doLayout and used by componentBeforeXIndex to
    * map a y coordinate to a row.
    */
   private int rowHeight = 0;
   /**
    * Number of rows counted by the last doLayout.
    */
   private int rows = 0;
   /**
    * Cached preferred size; null means it must be recomputed on the next getPreferredSize.
    */
   private Dimension prefSize = null;
   /**
    * Once set by setPreferredSize, invalidate no longer discards prefSize, so the size stays
    * fixed.
    */
   private boolean userPrefSize = false;
   private final JPopupMenu menu = new JPopupMenu();
   /**
    * Maps each toolbar's getName() to its menu item, so removal finds the item by name.
    */
   private final HashMap menuItems = new HashMap();
   /**
    * Outline that follows the pointer while a toolbar is dragged.
    */
   private final FloatingBar floatingBar = new FloatingBar();
//----------------------------------------------------------------------------
   /**
    * Constructor. Horizontal gap and vertical gap default to 2 pixels.
    */
   public ToolBarPool() {
      this(2, 2);
   }
//----------------------------------------------------------------------------
   /**
    * Constructs a ToolBarPool with the specified gaps.
    *
    * @param hgap the horizontal gap between elements
    * @param vgap the vertical gap between elements
    */
   public ToolBarPool(int hgap, int vgap) {
      // Negative gaps are rejected here and in both gap setters.
      if (hgap < 0 || vgap < 0)
         throw new IllegalArgumentException("argument less than 0");
      this.hgap = hgap;
      this.vgap = vgap;
      // All three press-related events are checked because the popup trigger arrives on press on
      // some platforms and on release on others.
      addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
         public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
         public void mouseClicked(MouseEvent e) { maybeShowPopup(e); } });
      // add floating bar; it always stays at index 0
      super.add(floatingBar);
   }
//----------------------------------------------------------------------------
   /**
    * Appends a specified toolbar to the pool.
    */
   public void add(ToolBar t) {
      addToolBar(t);
   }
//----------------------------------------------------------------------------
   /**
    * Appends a specified toolbar to the pool.
    */
   public void addToolBar(ToolBar t) {
      // The drag handler and menu item are set up before the toolbar joins the component list.
      t.setMouseHandler(new MouseHandler(t));
      addItemToMenu(t);
      super.add(t);
      // Relayout is requested only when on screen; otherwise layout happens when the pool is first
      // shown.
      if (isShowing()) {
         revalidate();
         repaint();
      }
   }
//----------------------------------------------------------------------------
   /**
    * Removes a specified toolbar from the pool.
    */
   public void remove(ToolBar t) {
      removeToolBar(t);
   }
//----------------------------------------------------------------------------
   /**
    * Removes a specified toolbar from the pool.
    */
   public void removeToolBar(ToolBar t) {
      t.removeMouseHandler();
      removeItemFromMenu(t);
      // Captured before removal, because a removed component no longer reports itself as showing.
      final boolean wasShowing = t.isShowing();
      super.remove(t);
      if (wasShowing && isShowing()) {
         revalidate();
         repaint();
      }
   }
//----------------------------------------------------------------------------
   protected void addItemToMenu(final ToolBar t) {
      ToolBar tb = t;
      // The check box starts in the toolbar's current visibility, and toggling it shows or hides
      // that toolbar.
      final JMenuItem item = new JCheckBoxMenuItem(tb.getName(), tb.isVisible());
      item.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            t.setVisible(item.isSelected()); } });
      menuItems.put(t.getName(), item);
      menu.add(item);
      menu.pack();
   }
//----------------------------------------------------------------------------
   protected void removeItemFromMenu(ToolBar t) {
      // The lookup is by name, so the item found is whichever one was last stored under that name.
      JMenuItem item = (JMenuItem)menuItems.get(t.getName());
      if (item != null) {
         menuItems.remove(t.getName());
         menu.remove(item);
         menu.pack();
      }
   }
//----------------------------------------------------------------------------
   protected Dimension recalculateSize() {
      // Runs the same row-wrapping rule as doLayout without setting bounds. If the pool has no
      // width yet, the screen width is the wrapping limit. Example with hgap 2, maxWidth 100 and
      // three 40-wide toolbars: the first gives x=42, the second x=84, and the third would need
      // 2+84+40+2=128, so it wraps and nRows becomes 2.
      final Insets insets = getInsets();
      int rowHeight = 0;
      int nRows = 1;
      int x = 0, width = 0;
      int maxWidth = getWidth() - (insets.left + insets.right);

      if (maxWidth <= 0) {
         maxWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
      }

      int n = getComponentCount();
      // Starts at 1 to skip the floating bar at index 0.
      for (int i = 1; i < n; i++) {
         Component component = getComponent(i);
         if (component.isVisible()) {
            Dimension d = component.getPreferredSize();
            rowHeight = Math.max(rowHeight, d.height);
            if ((hgap + x + d.width + hgap) > maxWidth && i > 0) {
               x = 0;
               nRows++;
            }
            x += hgap + d.width;
            width = Math.max(width, x);
         }
      }

      // Adds a trailing hgap after the widest row; in the example this gives left inset + 84 + 2 +
      // right inset.
      width = insets.left + width + hgap + insets.right;
      // Every row takes rowHeight plus vgap, and one extra vgap sits above the first row.
      int height = insets.top + nRows * (rowHeight + vgap) + vgap + insets.bottom;
      prefSize = new Dimension(width, height);
      return prefSize;
   }
//----------------------------------------------------------------------------
   public void doLayout() {
      // The first pass finds the shared row height and the second places the toolbars. Each
      // visible toolbar keeps its preferred width but is stretched or shrunk to rowHeight.
      final Insets insets = getInsets();
      int maxWidth = getWidth() - (insets.left + insets.right);
      int n = getComponentCount();
      int x = 0, y = 0;
      rowHeight = 0;

      for (int i = 1; i < n; i++) {
         Component c = getComponent(i);
         if (c.isVisible()) {
            rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
         }
      }
      rows = 1;

      for (int i = 1; i < n; i++) {
         Component c = getComponent(i);
         if (c.isVisible()) {
            Dimension d = c.getPreferredSize();
            if (hgap + x + d.width + hgap > maxWidth && i > 0) {
               x = 0;
               y += rowHeight + vgap;
               rows++;
            }
            // Each toolbar sits hgap to the right of the previous one and vgap below the row's
            // top.
            c.setBounds(insets.left + hgap + x, insets.top + vgap + y, d.width, rowHeight);
            x += hgap + d.width;
         }
      }
   }
//----------------------------------------------------------------------------
   protected void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
         // With no toolbars there is nothing to toggle, so no menu is shown.
         if (menuItems.size() == 0) return;
         menu.show(this, e.getX(), e.getY());
      }
   }
//----------------------------------------------------------------------------
   public Dimension getPreferredSize() {
      if (prefSize == null) {
         recalculateSize();
      }
      return prefSize;
   }
//----------------------------------------------------------------------------
   public void setPreferredSize(Dimension size) {
      // Stores a copy of the argument and marks it as user-set.
      prefSize = new Dimension(size);
      userPrefSize = true;
   }
//----------------------------------------------------------------------------
   public Dimension getMinimumSize() {
      // Minimum and maximum both equal the preferred size, so parent layouts neither stretch nor
      // shrink the pool.
      return getPreferredSize();
   }
//----------------------------------------------------------------------------
   public Dimension getMaximumSize() {
      return getPreferredSize();
   }
//----------------------------------------------------------------------------
   public int getHorizontalGap() {
      return hgap;
   }
//----------------------------------------------------------------------------
   public int getVerticalGap() {
      return vgap;
   }
//----------------------------------------------------------------------------
   public void setHorizontalGap(int hgap) {
      // An unchanged value returns at once, before validation, without a relayout.
      if (this.hgap == hgap) return;
      if (hgap < 0)
         throw new IllegalArgumentException("argument less than 0");
      this.hgap = hgap;
      revalidate();
      repaint();
   }
//----------------------------------------------------------------------------
   public void setVerticalGap(int vgap) {
      if (this.vgap == vgap) return;
      if (vgap < 0)
         throw new IllegalArgumentException("argument less than 0");
      this.vgap= vgap;
      revalidate();
      repaint();
   }
//----------------------------------------------------------------------------
   public void invalidate() {
      // A pinned user size survives invalidation, while a computed size is dropped so the next
      // query recomputes it.
      if (!userPrefSize) {
         prefSize = null;
      }
      super.invalidate();
   }
//----------------------------------------------------------------------------
   private Component componentAt(int x, int y) {
      // Returns the visible toolbar under the point in pool coordinates, checking the highest
      // index first and skipping index 0. If none is hit and x and y are below the pool's width
      // and height, it returns the pool itself, otherwise null.
      for (int i = getComponentCount()-1; i > 0; i--) {
         final Component c = getComponent(i);
         if (c.isVisible()) {
            final Dimension s = c.getSize();
            if ((x >= c.getX()) & (x < (c.getX()+s.width)) &
                (y >= c.getY()) & (y < (c.getY()+s.height))) return c;
         }
      }
      Dimension s = getSize();
      if (x < s.width && y < s.height) {
         return this;
      }

      return null;
   }
//----------------------------------------------------------------------------
   private int componentBeforeXIndex(int x, int y) {
      // Scans backward from the last toolbar to find the one the pointer should follow. In the
      // pointer's row it returns the last toolbar whose right edge is left of x. If none
      // qualifies, it returns the last toolbar of the row above, so the drop goes at the row's
      // start. It returns 0 to mean the front of the first row and -1 when no row matched.
      int lockedRow = -1;
      for (int i = getComponentCount()-1; i > 0; i--) {
         final Component c = getComponent(i);
         if (c.isVisible()) {
            int row = c.getY()/rowHeight;
            if (y >= row*rowHeight && y <= row*rowHeight+rowHeight) {
               lockedRow = row;
               if (x >= c.getX()+c.getWidth()) return i;
            } else if (lockedRow > -1) return i;
         }
      }
      return lockedRow == 0 ? 0 : -1;
   }
//----------------------------------------------------------------------------
   private static final Color COLOR_BG = UIManager.getColor("control");
   public void paintComponent(Graphics g) {
      // Fills the whole area itself, without calling the superclass painter.
      g.setColor(COLOR_BG);
      g.fillRect(0, 0, getSize().width, getSize().height);
   }
//----------------------------------------------------------------------------
   class MouseHandler implements MouseListener, MouseMotionListener {
      /**
       * The toolbar this handler drags. Event coordinates are treated as relative to the toolbar's
       * first child and converted to pool coordinates by adding that child's and the toolbar's
       * positions.
       */
      final ToolBar toolbar;
      MouseHandler(ToolBar t) { toolbar = t; }
      /**
       * Toolbar whose border currently shows a drop marker; its default border is restored when
       * the pointer leaves it or the button is released.
       */
      private ToolBar toolbarWithMarker = null;
      /**
       * Grab offset inside the toolbar. Example: first child at (3,1) pressed at (4,5) gives dx=7,
       * dy=6, so dragging to pool point (150,40) puts the outline at (143,34).
       */
      private int dx, dy;
      public void mouseClicked(MouseEvent e) {}
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mouseMoved(MouseEvent e) {}
      public void mousePressed(MouseEvent e) {
         if (!SwingUtilities.isLeftMouseButton(e)) return;

            Component handle = toolbar.getComponent(0);
            dx = handle.getX()+e.getX();
            dy = handle.getY()+e.getY();
            // The outline starts exactly over the dragged toolbar.
            floatingBar.setSize(toolbar.getSize());
            floatingBar.setLocation(toolbar.getLocation());
            floatingBar.setVisible(true);
      }
      public void mouseReleased(MouseEvent e) {
         floatingBar.setVisible(false);

         if (toolbarWithMarker != null) {
            toolbarWithMarker.setBorder(ToolBar.defaultBorder);
            toolbarWithMarker = null;
         }
         Component handle = toolbar.getComponent(0);
         final int currX = handle.getX()+e.getX()+toolbar.getX();
         final int currY = handle.getY()+e.getY()+toolbar.getY();
         // Over empty pool space the drop position comes from componentBeforeXIndex; over the
         // toolbar itself nothing changes; over another toolbar it goes before or after that
         // toolbar, by half.
         final Component c = componentAt(currX, currY);
         if (c == null || c == ToolBarPool.this) {
            final int dstIndex = componentBeforeXIndex(currX, currY) + 1;
            // A result of -1 from componentBeforeXIndex means no row matched, so the drop is
            // abandoned.
            if (dstIndex == 0) return;
            int srcIndex = -1;
            for (int i = getComponentCount()-1; i > 0; i--) {
               final Component c2 = getComponent(i);
               if (c2 == toolbar) srcIndex = i;
               if (srcIndex != -1) break;
            }
            if (srcIndex == -1) return;
            // When dstIndex equals srcIndex or srcIndex+1, the toolbar is already at that spot.
            // Example: src 3 and dst 4 means after itself.
            if (srcIndex != dstIndex && srcIndex != dstIndex-1) {
               ToolBarPool.super.remove(srcIndex);
               // Removing the source shifts later indices down by one. Example: src 2 and dst 5
               // inserts at 4, right after what was index 4.
               if (srcIndex < dstIndex) {
                  ToolBarPool.super.add(toolbar, dstIndex-1);
               } else {
                  ToolBarPool.super.add(toolbar, dstIndex);
               }
               revalidate();
               repaint();
            }
         } else if (c == toolbar) return;
         else {
            // A drop on the left half of the target goes before it, and one on the right half goes
            // after it.
            final boolean onLeft = currX < (c.getX() + c.getWidth()/2);
            int srcIndex = -1;
            int dstIndex = -1;
            for (int i = getComponentCount()-1; i > 0; i--) {
               final Component c2 = getComponent(i);
               if (c2 == toolbar) srcIndex = i;
               else if (c2 == c) dstIndex = i;
               if (srcIndex != -1 && dstIndex != -1) break;
            }
            ToolBarPool.super.remove(srcIndex);
            // Example: src 1 with target 4 leaves the target at 3 after removal, so left inserts
            // at 3, before it, and right at 4, after it.
            if (srcIndex < dstIndex) {
               ToolBarPool.super.add(toolbar, onLeft ? dstIndex-1 : dstIndex);
            } else {
               ToolBarPool.super.add(toolbar, onLeft ? dstIndex : dstIndex+1);
            }
            revalidate();
            repaint();
         }
      }
      public void mouseDragged(MouseEvent e) {
         if (!SwingUtilities.isLeftMouseButton(e)) return;

         Component handle = toolbar.getComponent(0);
         final int currX = handle.getX()+e.getX()+toolbar.getX();
         final int currY = handle.getY()+e.getY()+toolbar.getY();
         Component c = componentAt(currX, currY);
         // Outside the pool or over empty space no toolbar is marked, so any old marker is
         // cleared.
         if (c == null) {
            if (toolbarWithMarker != null) {
               toolbarWithMarker.setBorder(ToolBar.defaultBorder);
               toolbarWithMarker = null;
            }
         } else if (c == ToolBarPool.this) {
            if (toolbarWithMarker != null) {
               toolbarWithMarker.setBorder(ToolBar.defaultBorder);
               toolbarWithMarker = null;
            }
         } else {
            final boolean onLeft = currX < (c.getX() + c.getWidth()/2);
            if (toolbarWithMarker != null && toolbarWithMarker != c) {
               toolbarWithMarker.setBorder(ToolBar.defaultBorder);
               toolbarWithMarker = null;
            }
            if (c instanceof ToolBar) {
               ToolBar t = (ToolBar)c;
               // The left or right border shows which side the dragged toolbar will be inserted
               // on.
               t.setBorder(onLeft ? ToolBar.leftBorder : ToolBar.rightBorder);
               toolbarWithMarker = t;
            }
         }

            // Moves the outline so the grab point stays under the pointer.
            floatingBar.setLocation(currX-dx, currY-dy);
      }
   }
//----------------------------------------------------------------------------
   class FloatingBar extends JComponent {
      private final Color barColor =  new Color(153, 153, 204);
      FloatingBar() {
         setOpaque(false);
         setVisible(false);
      }
      protected void paintComponent(Graphics g) {
         final Dimension size = getSize();
         g.setColor(barColor);
         g.drawRect(0, 0, size.width-1, size.height-1);
      }
   }
//----------------------------------------------------------------------------
}
