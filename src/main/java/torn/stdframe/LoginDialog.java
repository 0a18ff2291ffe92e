/*
 * Builds a modal login dialog from a two-by-two grid of labels and fields above OK and Cancel
 * buttons, with texts from the dialogs resource bundle. OK, also pressed by Enter, asks the
 * delegate's login whether to accept. Cancel and the window's close box both go through cancel,
 * which does nothing when cancelling is disabled. A delegate has to be set before either button is
 * used, since both call it without a check.
 */
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** Modal dialog asking for a login and a password; its delegate decides
  * whether they are accepted (the dialog then closes) or not (it stays open).
  */
public class LoginDialog extends JDialog {
  
  public interface Delegate {
    public boolean login(LoginDialog dialog, String login, String password);
    public void cancel(LoginDialog dialog);
  }
  
  private final JTextField loginField = new JTextField(16);
  private final JPasswordField passwordField = new JPasswordField(16);
  private final boolean cancelEnabled;
  private Delegate delegate;
  
  public LoginDialog(String title, Image icon, boolean cancelEnabled) {
    // Casting null to Frame selects the JDialog(Frame, String, boolean) constructor; the true
    // argument makes the dialog modal.
    super((Frame) null, title, true);
    this.cancelEnabled = cancelEnabled;
    if (icon != null)
      setIconImage(icon);
    
    ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
    fields.add(new JLabel(bundle.getString("loginDialog.login")));
    fields.add(loginField);
    fields.add(new JLabel(bundle.getString("loginDialog.password")));
    fields.add(passwordField);
    
    JButton okButton = new JButton(bundle.getString("ok"));
    okButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          login();
        }
      }
    );
    JButton cancelButton = new JButton(bundle.getString("cancel"));
    cancelButton.setEnabled(cancelEnabled);
    cancelButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancel();
        }
      }
    );
    JPanel buttons = new JPanel();
    buttons.add(okButton);
    buttons.add(cancelButton);
    // Makes Enter in either field press OK.
    getRootPane().setDefaultButton(okButton);
    
    JPanel contentPane = new JPanel(new BorderLayout(0, 6));
    contentPane.add(fields, BorderLayout.CENTER);
    contentPane.add(buttons, BorderLayout.SOUTH);
    contentPane.setBorder(new EmptyBorder(8, 8, 4, 8));
    setContentPane(contentPane);
    
    // The close box is routed to cancel below instead of closing the window, so with cancelling
    // disabled the dialog cannot be closed this way.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          cancel();
        }
      }
    );
    pack();
    setLocationRelativeTo(null);
  }
  
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
  
  private void login() {
    // The password field is cleared after every attempt, accepted or not; an accepted attempt
    // disposes the dialog first.
    if (delegate.login(this, loginField.getText(), new String(passwordField.getPassword())))
      dispose();
    passwordField.setText("");
  }
  
  private void cancel() {
    if (cancelEnabled)
      delegate.cancel(this);
  }
}
