/*
 * Draws a Metal-style spin button as a box split along a diagonal into an up half at the top left
 * and a down half at the bottom right, and runs one of two actions from mouse input. The mouse
 * handler records the press and drag points, and updatePressedState turns them plus the enabled
 * flag into the upPressed and downPressed flags, repainting only when those change. paintComponent
 * and drawBorder read the same flags to highlight the pressed half. Releasing the mouse fires the
 * action of whichever half was pressed just before, and getAction gives the inherited autoRepeater
 * the current one.
 */
package torn.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import torn.delegate.Getter;
import torn.util.ResourceManager;

/**
 * Metal look and feel spin button implementation.
 */

final class MetalSpinner extends Spinner
{
 /** Icon displayed on top button. */
 private static final Icon upIcon = ResourceManager.getIcon("spinner/up.gif");
 /** Icon displayed on bottom button. */
 private static final Icon downIcon = ResourceManager.getIcon("spinner/down.gif");
 /** Icon displayed on disabled topbutton. */
 private static Icon upIconGrayed = null;
 /** Icon displayed on disabled bototm button. */
 private static Icon downIconGrayed = null;
 /** Background color. */
 private static final Color backgroundColor = UIManager.getColor("Button.background");
 /** Select color. */
 private static final Color selectColor = UIManager.getColor("Button.select");
 
 
 /** UP button action. */
 private final Action upAction;
 /** DOWN button action. */
 private final Action downAction;

 
 /** Constructor. */
 public MetalSpinner(JComponent parent, Action upAction, Action downAction)
 {
  this.upAction = upAction;
  this.downAction = downAction;
  // The getter is asked for the action each time, so it returns the pressed half's action or null
  // while nothing is pressed.
  autoRepeater.install(
   this,
   new Getter()
   {
    public Object get()
    { return MetalSpinner.this.getAction(); }
   }
  );
  // One handler serves both listener roles because press, drag and release all feed the same
  // shared pressed-state fields.
  MouseHandler mouseHandler = new MouseHandler();
  addMouseListener(mouseHandler);
  addMouseMotionListener(mouseHandler);
 }
 

 private Action getAction()
 {
  if(upPressed)
   return upAction;
  else if(downPressed)
   return downAction;
  else
   return null;
 }
  
  
 /**
  * Scratch vertex arrays shared by every instance and refilled before each fillPolygon call in
  * paintComponent.
  */
 private static final int x[] = new int[3];
 private static final int y[] = new int[3];
 
   
 /**
  * {@inheritDoc}
  */
  
 protected void paintComponent(Graphics g)
 {
  int w = getWidth();
  int h = getHeight();
   
  g.setColor(backgroundColor);
  g.fillRect(0, 0, w, h);
   
  // The up highlight is the top-left triangle (0,0), (0,h-1), (w-1,0); the down branch fills the
  // mirrored bottom-right triangle.
  if(upPressed)
  {
   g.setColor(selectColor);
   x[0] = 0; x[1] = 0; x[2] = w - 1;
   y[0] = 0; y[1] = h - 1; y[2] = 0;
   g.fillPolygon(x, y, 3);
  }
  else if(downPressed)
  {
   g.setColor(selectColor);
   x[0] = w - 1; x[1] = 0; x[2] = w - 1;
   y[0] = h - 1; y[1] = h - 1; y[2] = 0;
   g.fillPolygon(x, y, 3);
  }
  if(enabled)
  {
   paintCentrally(g, upIcon, 2, 2, w / 2 - 2, h / 2 - 2);
   paintCentrally(g, downIcon, w / 2, h / 2, w / 2 - 2, h / 2 - 2);
  }
  else
  {
   // Grayed icons are built on the first disabled paint and then cached in the static fields; this
   // requires the loaded icons to be ImageIcon instances.
   if(upIconGrayed == null)
    upIconGrayed = GUIUtils.createDisabledIcon((ImageIcon) upIcon);
   
   if(downIconGrayed == null)
    downIconGrayed = GUIUtils.createDisabledIcon((ImageIcon) downIcon);
    
   paintCentrally(g, upIconGrayed, 2, 2, w / 2 - 2, h / 2 - 2);
   paintCentrally(g, downIconGrayed, w / 2, h / 2, w / 2 - 2, h / 2 - 2);
  }
  drawBorder(g, w, h);
 }
 
 
 private void drawBorder(Graphics g, int w, int h)
 {
  g.setColor(MetalLookAndFeel.getControlDarkShadow());
  drawTriangle(g, 0, 0,
                   0, h - 2,
                   w - 2, 0);
  
  g.setColor(MetalLookAndFeel.getControlHighlight());
  drawTriangle(g, 1, 1,
                   1, h - 2,
                   w - 2, 1);

  // The short lines in control color soften the two corners where the diagonal meets the outer
  // edge.
  g.setColor(MetalLookAndFeel.getControl());
  g.drawLine(0, h - 1, 1, h - 3);
  g.drawLine(w - 1 , 0, w - 3, 1);
  
  g.setColor(MetalLookAndFeel.getControlDarkShadow());
   drawTriangle(g, w - 2, h - 2,
                   w - 2, 1,
                   1, h - 2);
  
  g.setColor(MetalLookAndFeel.getControlHighlight());
   drawTriangle(g, w - 1, h - 1,
                   w - 1, 1,
                   1, h - 1);

  g.setColor(MetalLookAndFeel.getControl());
  g.drawLine(0, h - 1, 2, h - 2);
  g.drawLine(w - 1 , 0, w - 2, 2);

  if(upPressed)
  {
   g.setColor(MetalLookAndFeel.getControlShadow());
   g.drawLine(1, 1, 1, h - 2);
   g.drawLine(1, 1, w - 2, 1);
  }
  else if(downPressed)
  {
   g.setColor(MetalLookAndFeel.getControlShadow());
   g.drawLine(w - 1, 1, 1, h - 1);
  }
 }
 
 
 private void paintCentrally(Graphics g, Icon icon, int x, int y, int w, int h)
 {
  // The icon is centred in the given cell, e.g. an 8 pixel wide icon in a 20 pixel wide cell at
  // x=2 is drawn at 2 + (20 - 8) / 2 = 8.
  int iw = icon.getIconWidth();
  int ih = icon.getIconHeight();
  icon.paintIcon(this, g, x + (w - iw) / 2, y + (h - ih) / 2);
 }


 private static void drawTriangle(Graphics g, int x1, int y1,
                                              int x2, int y2,
                                              int x3, int y3)
 {
  g.drawLine(x1, y1, x2, y2);
  g.drawLine(x2, y2, x3, y3);
  g.drawLine(x3, y3, x1, y1);
 }
 
 
 private boolean enabled = true;

 /**
  * {@inheritDoc}
  */

 public void setEnabled(boolean state)
 { if(enabled != state) { enabled = state; updatePressedState(); repaint(); }}
   

 private Point mousePressedAt = null;
 private Point mouseDraggedTo = null;
 private boolean upPressed = false;
 private boolean downPressed = false;


 private void updatePressedState()
 {
  boolean newUpPressed = false;
  boolean newDownPressed = false;
  // Nothing counts as pressed while disabled or with no active press, so both flags become false.
  if(mousePressedAt != null && enabled)
  {
   int h = getHeight();
  
   if(mouseDraggedTo != null)
   {
    // During a drag a half stays pressed only if the start and current points are inside the
    // component and on the same side of the diagonal; moving across the diagonal or outside clears
    // both flags.
    if(contains(mouseDraggedTo))
    {
     // The test x < h - y means x + y < h, e.g. with h = 20 a press at (5,5) gives 5 < 15 and
     // selects up, (12,10) gives 12 > 10 and selects down, and (10,10) on the diagonal selects
     // neither.
     if(mousePressedAt.x < h - mousePressedAt.y && mouseDraggedTo.x < h - mouseDraggedTo.y)
      newUpPressed = true;
     else if(mousePressedAt.x > h - mousePressedAt.y && mouseDraggedTo.x > h - mouseDraggedTo.y)
      newDownPressed = true;
    }
   }
   else
   {
    if(mousePressedAt.x < h - mousePressedAt.y)
     newUpPressed = true;
    else if(mousePressedAt.x > h - mousePressedAt.y)
     newDownPressed = true;
   }
  }
  
  if(newUpPressed != upPressed || newDownPressed != downPressed)
  {
   upPressed = newUpPressed;
   downPressed = newDownPressed;
   repaint();
  }
 }


 class MouseHandler implements MouseListener, MouseMotionListener
 {
  // MouseListener implementation

  public void mouseClicked(MouseEvent e)
  {}
  
  public void mousePressed(MouseEvent e)
  {
   mousePressedAt = e.getPoint();
   mouseDraggedTo = null;
   updatePressedState();
  }

  public void mouseReleased(MouseEvent e)
  {
   mousePressedAt = null;
   mouseDraggedTo = null;
   // The flags are saved before clearing the points, because updatePressedState then always resets
   // them to false and only the old values show which half was released.
   boolean oldUpPressed = upPressed;
   boolean oldDownPressed = downPressed;
   updatePressedState();
   // An action fires only if its half was still pressed at release, so dragging off the half
   // before releasing cancels it.
   if(oldUpPressed && !upPressed)
    fireActionEvent(upAction);
   if(oldDownPressed && !downPressed)
    fireActionEvent(downAction);
  }
   
  public void mouseEntered(MouseEvent e)
  {}

  public void mouseExited(MouseEvent e)
  {}


  // MouseMotionListener implementation

  public void mouseDragged(MouseEvent e)
  {
   mouseDraggedTo = e.getPoint();
   updatePressedState();
  }


  public void mouseMoved(MouseEvent e)
  {}
 }

 
 private void fireActionEvent(Action action)
 { action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "PRESSED")); }
}
