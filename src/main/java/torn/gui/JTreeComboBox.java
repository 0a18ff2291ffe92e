package torn.gui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BoxLayout;
import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

import torn.dynamic.MethodInvocation;

/**
 * JComboBox-like component which allows user to shoose an item from shown JTree component.
 */ 

 public class JTreeComboBox extends JComponent
 {
  /** Selected tree item holder. */
  protected ItemSelectionModel selectionModel;
  /** Remembered selection. */
  protected Object selectedItemReminder = null;

  /** The tree component for selecting an item. */
  protected JTree tree;
  /** The popup container. */
  protected final PopupPane popup;
  /** Command used for action events posted by this component. */
  protected String actionCommand = "selectedItemChanged";


  /**
   *  JComboBox appearence holder.
   *  It is needed now because currently JComboBox requires dataModel
   *  which violates e.g. this OOD design. Workarouding it is essential
   *  in order to get JComboBox own rendering mechanisem. <p>
   *
   *  Renderer disables standard methods involving that it's own containment...
   */
  
  static final class Renderer extends JComboBox
  {
   Object selectedItem;
   boolean hasFocus;
   
   Renderer()
   { super(GUIUtils.emptyComboBoxModel); }
  
   public Object getSelectedItem()
   { return selectedItem; }

   public void setSelectedItem(Object item)
   { selectedItem = item; }
   
   public boolean hasFocus()
   { return hasFocus; }
   
   public void setFocus(boolean focus)
   { hasFocus = focus; }
   
   public void requestFocus()
   {}

   public void grabFocus()
   {}

   public void repaint()
   {}
   
   public void repaint(long tm,int x,int y,int width,int height)
   {}

   public void repaint(Rectangle r)
   {}

   public void revalidate()
   {}

   public boolean isFocusTraversable()
   { return false; }

   public boolean isRequestFocusEnabled()
   { return false; }
  }

  
  
  /** Container needed in order to paint the current selection. */
  private final CellRendererPane rendererPane = new CellRendererPane();

  /** Cache of the currently selected item appearence. */
  private final Renderer renderer = new Renderer();
  

  /** Constructor. */
  public JTreeComboBox(JTree tree)
  { this(new DefaultItemSelectionModel(), tree); }

  
  /** Full constructor. */
  public JTreeComboBox(ItemSelectionModel selectionModel,JTree tree)
  { 
   this.selectionModel = selectionModel;
   this.tree = tree;

   popup = new PopupPane(this, new TreePane(tree));
   popup.setIgnoreOwnerClicked(true);
   setOpaque(true);
   setRequestFocusEnabled(true);
   
   add(rendererPane);
   rendererPane.add(renderer);
   
   GUIUtils.addKeyBinding(
    this,
    new GenericAction("showPopup", new MethodInvocation(this, "showPopup")),
    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), WHEN_FOCUSED
   );
   enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
   selectionModel.addChangeListener(itemChangeListener);
   setBorder(UIManager.getBorder("ComboBox.border"));
  }
  
  
  /**
   * {@inheritDoc}
   */

  protected void processFocusEvent(FocusEvent e)
  { super.processFocusEvent(e); repaint(); }

  
  /**
   * {@inheritDoc}
   */

  protected void processMouseEvent(MouseEvent e)
  {
   super.processMouseEvent(e);
   
   if(e.getID() == MouseEvent.MOUSE_PRESSED)
   { 
    requestFocus();
    
    if(popup.isVisible())
     hidePopup();
    else
     showPopup();
   }
  }

  
  /** Pane for selection a tree item. */
  final class TreePane extends JPanel implements MouseListener
  {
   /** Tree component. */
   final JTree tree;

   /** Constructor. */
   TreePane(JTree tree)
   {
    super(null);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.tree = tree;
    tree.setBorder(new EmptyBorder(2, 2, 2, 2));
    tree.addMouseListener(this);
    
    add(new JScrollPane(tree));
     
    KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    GUIUtils.addKeyBinding(
     this,
     new GenericAction("hidePopup", new MethodInvocation(JTreeComboBox.this, "hidePopup")),
     ESCAPE, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
    GUIUtils.addKeyBinding(
     this,
     new ExtendedAction("selectItem")
     {
      public void actionPerformed(ActionEvent e)
      { TreePane.this.selectItem(); }
     },
     ENTER, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
   }


   // MouseListener implementation
   
   public void 	mouseEntered(MouseEvent e)
   {}

   public void 	mouseExited(MouseEvent e)
   {}
 
   public void 	mousePressed(MouseEvent e)
   {}

   public void 	mouseReleased(MouseEvent e)
   {}
   
   public void mouseClicked(MouseEvent e)
   { 
    if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
    { 
     TreePath selectionPath = tree.getSelectionPath();
     if(selectionPath != null)
     {
      Rectangle rect = tree.getPathBounds(selectionPath);
      if(rect.contains(e.getPoint()))
      { selectItem(); e.consume(); }
     }}
   }

   private void selectItem()
   {
    TreePath selectionPath = tree.getSelectionPath();
    if(selectionPath != null)
     setSelectedItem(selectionPath.getLastPathComponent());
   }

   public Dimension getPreferredSize()
   {
    Dimension prefSize = super.getPreferredSize();
    Dimension comboSize = JTreeComboBox.this.getSize();
    return new Dimension(
     Math.max(prefSize.width, comboSize.width),
     prefSize.height
    );
   }
  }


  /**
   * {@inheritDoc}
   */

  public void doLayout()
  { renderer.setBounds(0, 0, getWidth(), getHeight()); }

  
  /** Listens to the changes in the currently selected item. */
  private ChangeListener itemChangeListener =  new ChangeListener()
  {
   public void stateChanged(ChangeEvent e)
   { selectedItemChanged(); }
  };

  
  /** Sets new selected item. */ 
  public void setSelectedItem(Object anObject)
  { selectionModel.setSelectedItem(anObject); }

  
  /** Returns currently selected item or null if none. */
  public Object getSelectedItem()
  { return selectionModel.getSelectedItem(); }

  
  /** Called when selected item is changed. */
  private void selectedItemChanged()
  { repaint(); hidePopup(); fireActionEvent(); }

  
  /** Shows popup window. */
  public void showPopup()
  {
   if(isShowing())
   {
    // position the popup menu below the combo:
    Point location = getLocationOnScreen();
    Dimension size = getSize();
    popup.show(location.x, location.y + size.height);
   }
  }

  
  /** Hides popup window. */
  public void hidePopup()
  { popup.hide(); }
 
  
  /**
   * {@inheritDoc}
   */

  public Dimension getMinimumSize()
  { renderer.setSelectedItem(getSelectedItem()); return renderer.getMinimumSize(); }

  
  /**
   * {@inheritDoc}
   */

  public Dimension getPreferredSize()
  { renderer.setSelectedItem(getSelectedItem()); return renderer.getPreferredSize(); }

  
  /**
   * {@inheritDoc}
   */

  public Dimension getMaximumSize()
  { renderer.setSelectedItem(getSelectedItem()); return renderer.getMaximumSize(); }

  
  /**
   * {@inheritDoc}
   */

  public void paint(Graphics g)
  {
   // in case renderer size supposedly invalid - invalidating it
   int w = getWidth();
   int h = getHeight();
   boolean shouldValidate = renderer.getWidth() != w || renderer.getHeight() != h;
   renderer.setSelectedItem(getSelectedItem());
   renderer.setFocus(hasFocus());
   rendererPane.paintComponent(g, renderer, this, 0, 0, w, h, shouldValidate);
  }

  
  /** Sets command sent in case action event is generated by this combo box. */
  public void setActionCommand(String aCommand)
  { actionCommand = aCommand; }


  /** Returns command sent in case action event is generated by this combo box. */
  public String getActionCommand()
  { return actionCommand; }

  
  /** Adds listener listening for the action events posted */
  public void addActionListener(ActionListener l)
  { listenerList.add(ActionListener.class, l); }

  
  /** Removes listener listening for the action events posted */
  public void removeActionListener(ActionListener l)
  { listenerList.remove(ActionListener.class, l); }

  
  /** Sends action event to the registered listeners. */
  protected void fireActionEvent()
  {
   ActionEvent event = new ActionEvent(
    this,
    ActionEvent.ACTION_PERFORMED,
    actionCommand
   );
   
   Object[] listeners = listenerList.getListenerList();
   for(int i = listeners.length - 2; i >= 0; i -= 2)
    if(listeners[i] == ActionListener.class)
     ((ActionListener) listeners[i + 1]).actionPerformed(event);
  }


  /**
   * {@inheritDoc}
   */

  public boolean isFocusTraversable()
  { return true; }
 }
