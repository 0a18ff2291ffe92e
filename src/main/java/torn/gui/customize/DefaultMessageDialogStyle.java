/*
 * Shows error, information, warning, confirmation and input dialogs through JOptionPane.
 * Message-dialog titles and confirmation button labels come from the torn/text/dialogs resource
 * bundle, which each method loads on every call. Each call blocks until the user closes the modal
 * dialog.
 */
package torn.gui.customize;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/** Default implementation of MessageDialogStyle.
  * Dialogs are produced using JOptionPane - this
  * dialogs behaves as modal dialogs, suspends current thread, grabs input
  * until the dialog is closed.
  */

public class DefaultMessageDialogStyle extends MessageDialogStyle {



  public DefaultMessageDialogStyle() {
  }



  public void showErrorMessage(Component parentComponent, String message) {
    // getBundle throws MissingResourceException when the bundle is absent, and getString does the
    // same for a missing key, so a bad resource setup fails here before any dialog is shown.
    ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    JOptionPane.showMessageDialog(parentComponent, message,
                                  bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
  }



  public void showInfoMessage(Component parentComponent, String message) {
    ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    JOptionPane.showMessageDialog(parentComponent, message,
                                  bundle.getString("information"), JOptionPane.INFORMATION_MESSAGE);
  }



  public void showWarningMessage(Component parentComponent, String message) {
    ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    JOptionPane.showMessageDialog(parentComponent, message,
                                  bundle.getString("warning"), JOptionPane.WARNING_MESSAGE);
  }



  public int showConfirmDialog(Component parentComponent, String message, String title, int optionType) {
    ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    Object[] options;

    // The buttons are custom localized labels, so the result is the index of the pressed label.
    // For example, pressing the second label returns 1, which equals NO_OPTION, and closing the
    // window returns CLOSED_OPTION.
    switch (optionType) {
      case JOptionPane.YES_NO_OPTION          : options = new Object[]{bundle.getString("yes"), bundle.getString("no")}; break;
      case JOptionPane.YES_NO_CANCEL_OPTION   : options = new Object[]{bundle.getString("yes"), bundle.getString("no"), bundle.getString("cancel")}; break;
      // OK_CANCEL_OPTION, DEFAULT_OPTION and any other value end up here.
      default                                 : throw new IllegalArgumentException("Illegal option type");
    }

    // options[0], the yes label, is the button selected at first.
    return JOptionPane.showOptionDialog(parentComponent, message, title,
                                        optionType, JOptionPane.QUESTION_MESSAGE, null,
                                        options, options[0]);
  }



  public Object showInputDialog(Component parentComponent, String message, String title, Object[] values, Object initialValue) {
    ResourceBundle.getBundle("torn/text/dialogs");

    // With non-null values the user picks one of them, and with null values JOptionPane shows a
    // text field instead. Cancelling returns null.
    return JOptionPane.showInputDialog(parentComponent, message, title, JOptionPane.QUESTION_MESSAGE, null, values, initialValue);
  }




};
