/*
 * Runs an interactive login cycle around Session. start registers a listener and, when
 * openLoginDialog is set, tries any stored auto-logon credentials before showing the login dialog.
 * Each attempt creates and initializes a session, either directly on the calling thread or inside
 * a ProcessMonitor with a wait dialog, and keeps it only if both steps succeed. When that session
 * later closes, it is finalized and the dialog reopens, or the process ends through done, which
 * removes the listener and runs runWhenDone. Protected hooks let subclasses replace session
 * creation, initialization, error display, the dialog and the monitor.
 */
package torn.util.process;

import java.awt.EventQueue;
import java.awt.Image;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import torn.gui.customize.MessageDialogStyle;
import torn.stdframe.LoginDialog;
import torn.util.InitializationException;
import torn.util.Session;
import torn.util.SessionListener;

public class LoginProcess {
  
  private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
  
  /**
   * Controls whether start shows the dialog; failed monitored logins and closed sessions reopen it
   * only when this is set.
   */
  private final boolean openLoginDialog;
  private final boolean openLoginDialogWhenSessionClosed;
  private final boolean useLoginMonitor;
  private final Runnable runWhenDone;
  
  /**
   * Single-use credentials, consumed by the next showLoginDialog.
   */
  private String autoLogon_login, autoLogon_password;
  
  /**
   * Set only after a login whose creation and initialization both succeeded; cleared when that
   * session closes.
   */
  private Session session;
  
  public LoginProcess(boolean openLoginDialog,
                      boolean openLoginDialogWhenSessionClosed,
                      boolean useLoginMonitor,
                      Runnable runWhenDone) 
  {
    this.openLoginDialog = openLoginDialog;
    this.openLoginDialogWhenSessionClosed = openLoginDialogWhenSessionClosed;
    this.useLoginMonitor = useLoginMonitor;
    this.runWhenDone = runWhenDone;
  }
  
  private void showLoginDialog() {
    if (autoLogon_login != null) {
      String login = autoLogon_login;
      // Cleared before use, so a failed auto logon is not retried and the dialog appears instead.
      autoLogon_login = null;
      String password = autoLogon_password;
      autoLogon_password = null;
      
      // With the monitor, login returns true as soon as the attempt starts; a later failure
      // reopens the dialog from the finalization step.
      if (login(login, password))
        return;
    }
    
    if (EventQueue.isDispatchThread())
      getLoginDialog().show();
    else {
      // The dialog is shown on the event dispatch thread, and invokeAndWait blocks the caller
      // until show returns; any exception from that wait is ignored.
      try {
        SwingUtilities.invokeAndWait(
          new Runnable() {
            public void run() {
              getLoginDialog().show();
            }
          }
        );
      }
      catch (Exception ex) {
      }
    }
  }
  
  private final SessionListener sessionHandler =
    new SessionListener() {
      public void sessionOpened(Session session) {
      }
      
      public void passwordChanged(Session session) {
      }
      
      public void sessionClosed(Session session) {
        // Compared by identity, so closings of other sessions are ignored.
        if (session == LoginProcess.this.session) {
          finalizeSession(session);
          LoginProcess.this.session = null;
          // The dialog reopens only when both flags are set; otherwise the process ends.
          if (openLoginDialog && openLoginDialogWhenSessionClosed)
            showLoginDialog();
          else
            done();
        }
      }
    };
  
  public void start() {
    // The listener is added before any login, so closing the new session is always observed.
    Session.addSessionListener(sessionHandler);
    if (openLoginDialog) {
      showLoginDialog();
    }
  }
  
  private void done() {
    Session.removeSessionListener(sessionHandler);
    if (runWhenDone != null)
      runWhenDone.run();
  }
  
  private boolean login(String login, String password) {
    // Here true means the attempt was started, not that it succeeded.
    if (useLoginMonitor) {
      monitoredLogin(login, password);
      return true;
    }
    else {
      return implicitLogin(login, password);
    }
  }
  
  private void monitoredLogin(final String login, final String password) {
    // One-element arrays let the anonymous Runnables share results, because captured locals must
    // be final.
    final ProcessMonitor[] loginMonitor = new ProcessMonitor[] { null };
    final boolean[] success = new boolean[] { false };
    final Exception[] error = new Exception[] { null };
    final Session[] createdSession = new Session[] { null };
    
    Runnable loginProcess = 
      new Runnable() {
        public void run() {
          try {
            createdSession[0] = createSession(login, password);
            initializeSession(createdSession[0]);
            success[0] = true;
          }
          catch (RuntimeException ex) {
            // Runtime exceptions are rethrown rather than stored in error, so no message is shown
            // for them by the finalization step.
            throw ex;
          }
          catch (Exception ex) {
            error[0] = ex;
          }
        }
      };
    
    Runnable loginFinalization =
      new Runnable() {
        public void run() {
          if (success[0])
            session = createdSession[0];
          else {
            // A session that was created but failed initialization is closed here.
            if (createdSession[0] != null)
              createdSession[0].close();
            if (error[0] != null)
              showErrorMessage(error[0]);
          }
          loginAttemptFinished();
          if (!success[0] && openLoginDialog)
            showLoginDialog();
        }
      };
    
    // The finalization callback is attached before start, and loginAttemptStarted is called only
    // after the monitor has started.
    loginMonitor[0] = createLoginMonitor(loginProcess);
    loginMonitor[0].runWhenMonitoringDone(loginFinalization);
    loginMonitor[0].start();
    loginAttemptStarted();
  }
  
  private boolean implicitLogin(String login, String password) {
    try {
      loginAttemptStarted();
      session = createSession(login, password);
      initializeSession(session);
      loginAttemptFinished();
      
      return true;
    }
    catch (RuntimeException ex) {
      throw ex;
    }
    catch (Exception ex) {
      // Non-null here only when createSession succeeded and initializeSession then threw.
      if (session != null) {
        session.close();
        session = null;
      }
      
      loginAttemptFinished();
      showErrorMessage(ex);
      // False tells the dialog that the attempt failed.
      return false;
    }
  }
  
  private LoginDialog loginDialog;
  
  /**
   * Created once; its delegate sends logins to this process, and its cancel disposes the dialog
   * and ends the process.
   */
  public LoginDialog getLoginDialog() {
    if (loginDialog == null) {
      LoginDialog newDialog = createLoginDialog();
      newDialog.setDelegate(
        new LoginDialog.Delegate() {
          public boolean login(LoginDialog dialog, 
                               String login, 
                               String password) 
          {
            return LoginProcess.this.login(login, password);
          }
          
          public void cancel(LoginDialog dialog) {
            dialog.dispose();
            LoginProcess.this.done();
          }
        }
      );
      
      loginDialog = newDialog;
    }
    
    return loginDialog;
  }
  
  protected LoginDialog createLoginDialog() {
    // The title, icon and cancel flag are read here, so the setters below only take effect when
    // they are called before the first getLoginDialog.
    return new LoginDialog(loginDialogTitle, loginDialogIcon, cancelLoginEnabled);
  }
  
  private String loginDialogTitle = bundle.getString("loginDialog.title");
  private Image loginDialogIcon = null;
  private boolean cancelLoginEnabled = true;
  
  public void setLoginDialogTitle(String text) {
    loginDialogTitle = text;
  }
  
  public void setLoginDialogIcon(Image icon) {
    loginDialogIcon = icon;
  }

  public void setCancelLoginEnabled(boolean value) {
    cancelLoginEnabled = value;
  }
  
  protected void loginAttemptStarted() {
  }
  
  protected void loginAttemptFinished() {
  }
  
  protected void finalizeSession(Session session) {
  }
  
  protected void initializeSession(Session session) throws InitializationException {
  }
  
  protected Session createSession(String login, String password) throws SQLException {
    return new Session(login, password);
  }
  
  protected void showErrorMessage(Exception ex) {
    // loginDialog is still null when no dialog has been created yet, for example after a failed
    // auto logon.
    MessageDialogStyle.getGlobalInstance().showErrorMessage(loginDialog, ex.getMessage());
  }
  
  protected ProcessMonitor createLoginMonitor(Runnable loginProcess) {
    ProcessMonitor loginMonitor = new ProcessMonitor(1000, loginProcess);
    loginMonitor.setWaitDialogTitle(bundle.getString("loginWaitDialog.title"));
    loginMonitor.setWaitDialogText(bundle.getString("loginWaitDialog.text"));
    // The wait dialog is attached to the login dialog only when one has been created.
    if (loginDialog != null)
      loginMonitor.setWaitDialogParent(loginDialog.getContentPane());
    
    return loginMonitor;
  }
  
  public Session getSession() {
    return session;
  }
  
  /**
   * Stores credentials for the next showLoginDialog, so it has to be called before start to affect
   * the first attempt.
   */
  public void attemptAutoLogon(String login, String password) {
    // Auto logon is only consumed inside showLoginDialog, which runs only when openLoginDialog is
    // set.
    if (!openLoginDialog)
      throw new RuntimeException("Cannot use attemptAutoLogon on this LoginProcess");
    
    if (login == null || password == null)
      throw new IllegalArgumentException();
    
    this.autoLogon_login = login;
    this.autoLogon_password = password;
  }
}
