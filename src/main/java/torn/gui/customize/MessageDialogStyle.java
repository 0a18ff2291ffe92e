package torn.gui.customize;

import java.awt.Component;

/** A style for message, question, and error dialogs. Serves as prototype objects for
  * respective dialogs to produce exactly the same look and behavior for all dialogs
  * in one application.
  */

abstract public class MessageDialogStyle {


/////////////////////////////////////////////////////////////////////////////
// Common interface
/////////////////////////////////////////////////////////////////////////////

  abstract public void showErrorMessage(Component parentComponent, String message);



  abstract public void showInfoMessage(Component parentComponent, String message);



  abstract public void showWarningMessage(Component parentComponent, String message);



  abstract public int showConfirmDialog(Component parentComponent, String message, String title, int optionType);




  abstract public Object showInputDialog(Component parentComponent, String message, String title, Object[] values, Object initialValue);



/////////////////////////////////////////////////////////////////////////////
// Static methods
/////////////////////////////////////////////////////////////////////////////


  public static MessageDialogStyle getGlobalInstance() {
    return instance;
  }



  public static void setGlobalInstance(MessageDialogStyle messageDialogStyle) {
    instance = messageDialogStyle;
  }


/////////////////////////////////////////////////////////////////////////////
// Static implementation
/////////////////////////////////////////////////////////////////////////////

  public static MessageDialogStyle instance = new DefaultMessageDialogStyle();

};
