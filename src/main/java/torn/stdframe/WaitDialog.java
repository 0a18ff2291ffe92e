/*
 * Shows a message above a single stop button, built the same way for a frame owner or a dialog
 * owner through setup. Pressing stop runs the stop action if one is set; the close box does
 * nothing, so the dialog stays until code hides or disposes it.
 */
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Dialog shown while a long task runs; its stop button runs the stop action.
  */
public class WaitDialog extends JDialog {
  
  private Runnable stopAction;
  
  public WaitDialog(Frame owner, String title, boolean modal, String text, String stopText) {
    super(owner, title, modal);
    setup(text, stopText);
  }
  
  public WaitDialog(Dialog owner, String title, boolean modal, String text, String stopText) {
    super(owner, title, modal);
    setup(text, stopText);
  }
  
  private void setup(String text, String stopText) {
    JButton stopButton = new JButton(stopText);
    stopButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The action is read at click time, so setStopAction may be called after the dialog is
          // built; with none set, the button does nothing.
          if (stopAction != null)
            stopAction.run();
        }
      }
    );
    JPanel buttons = new JPanel();
    buttons.add(stopButton);
    
    JPanel contentPane = new JPanel(new BorderLayout(0, 8));
    contentPane.add(new JLabel(text), BorderLayout.CENTER);
    contentPane.add(buttons, BorderLayout.SOUTH);
    contentPane.setBorder(new EmptyBorder(12, 12, 4, 12));
    setContentPane(contentPane);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }
  
  public void setStopAction(Runnable action) {
    stopAction = action;
  }
}
