package torn.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import torn.delegate.Getter;

/**
 * Base of the up/down controls beside a text field. A subclass installs the
 * {@link #autoRepeater} on its buttons, so that an action is performed again
 * and again while the mouse button is held down.
 */
abstract class Spinner extends JComponent
{
 /** Repeats the action of a held-down button. */
 protected final AutoRepeater autoRepeater = new AutoRepeater();


 Spinner()
 {}


 /**
  * While the left mouse button is held down on a component it is installed on,
  * performs every 60 ms (after a first delay of 400 ms) the action returned
  * by the getter of that component, if any.
  */
 static final class AutoRepeater implements ActionListener
 {
  private final Timer timer = new Timer(60, this);
  private Getter actionGetter;
  private JComponent source;

  AutoRepeater()
  { timer.setInitialDelay(400); }

  void install(final JComponent component, final Getter actionGetter)
  {
   component.addMouseListener(
    new MouseAdapter()
    {
     public void mousePressed(MouseEvent e)
     {
      if(SwingUtilities.isLeftMouseButton(e) && component.isEnabled())
      {
       source = component;
       AutoRepeater.this.actionGetter = actionGetter;
       timer.restart();
      }
     }

     public void mouseReleased(MouseEvent e)
     { timer.stop(); }
    }
   );
  }

  public void actionPerformed(ActionEvent e)
  {
   Action action = (Action) actionGetter.get();
   if(action != null)
    action.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "REPEATED"));
  }
 }
}
