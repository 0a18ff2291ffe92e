package torn.gui.frame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A frame with an optional tool bar shown above its content pane.
 * Closing the window calls {@link #close}, which subclasses may extend.
 */
public class TornFrame extends JFrame
{
  private final JPanel framePane = new JPanel(new BorderLayout());
  private Container contentPane;
  private JToolBar toolBar;

  public TornFrame(String title)
  {
    super(title);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    contentPane = super.getContentPane();
    framePane.add(contentPane, BorderLayout.CENTER);
    super.setContentPane(framePane);
  }

  /**
   * Shows the tool bar above the content pane; <code>null</code> removes it.
   */
  public void setToolBar(JToolBar newToolBar)
  {
    if (toolBar != null) framePane.remove(toolBar);
    toolBar = newToolBar;
    if (toolBar != null) framePane.add(toolBar, BorderLayout.NORTH);
    framePane.revalidate();
  }

  public Container getContentPane()
  {
    return contentPane != null ? contentPane : super.getContentPane();
  }

  /**
   * Replaces the content pane; the tool bar stays.
   */
  public void setContentPane(Container pane)
  {
    framePane.remove(contentPane);
    contentPane = pane;
    framePane.add(pane, BorderLayout.CENTER);
    framePane.revalidate();
  }

  /**
   * Closes the frame and releases its resources.
   */
  public void close()
  {
    dispose();
  }

  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) close();
  }
}
