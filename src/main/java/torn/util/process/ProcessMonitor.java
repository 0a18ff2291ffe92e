/*
 * Runs a task on its own worker thread and, if the task has not finished within a delay, shows a
 * wait dialog with a stop button on the Swing event thread. The monitor thread starts the worker
 * while holding the lock, waits up to the delay, queues the dialog, then waits for stopMonitoring
 * to notify it. The worker calls stopMonitoring when it ends, and the dialog's stop button calls
 * it before stopping the worker. Afterwards the dialog is removed and an optional callback runs.
 * Dialog settings are read when the dialog is built, so set them before starting this thread.
 */
package torn.util.process;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import torn.gui.GUIUtils;
import torn.stdframe.WaitDialog;

public class ProcessMonitor extends Thread {
  private final int millisecondsToPopupDialog;
  private final Runnable process;
  
  private final Object lock = new Object();
  
  public ProcessMonitor(int millisecondsToPopupDialog, Runnable process) {
    this.millisecondsToPopupDialog = millisecondsToPopupDialog;
    this.process = process;
  }
  
  /**
   * Tries Thread.stop first and falls back to interrupt on runtimes where stop throws
   * UnsupportedOperationException; an interrupt only ends the task if the task checks for it.
   */
  protected void stopProcess(Thread processThread) {
    try {
      processThread.stop();
    }
    catch (UnsupportedOperationException ex) {
      processThread.interrupt();
    }
  }
  
  private void showDialog() {
    assert SwingUtilities.isEventDispatchThread();
    
    dialog = createWaitDialog();
    // Ending monitoring first wakes the monitor thread, so the dialog is hidden even if the worker
    // ignores the stop request.
    dialog.setStopAction(
      new Runnable() {
        public void run() {
          stopMonitoring();
          stopProcess(processThread);
        }
      }
    );
    dialog.pack();
    // A setVisible(false) made before the dialog existed is honoured here, so the dialog is built
    // but not shown.
    if (visible)
      dialog.show();
  }
  
  private void hideDialog() {
    assert SwingUtilities.isEventDispatchThread();
    
    if (dialog != null) {
      dialog.dispose();
      dialog = null;
    }
  }
  
  private WaitDialog dialog;
  
  private boolean monitoringDone = false;
  private Thread processThread = null;
  
  private Runnable runWhenMonitoringDone;

  public void run() {
    try {
      synchronized (lock) {
        // The worker cannot finish monitoring early: stopMonitoring needs the lock, which this
        // thread holds until it enters wait.
        processThread = new Thread() {
          public void run() {
            try {
              process.run();
            }
            finally {
              stopMonitoring();
            }
          }
        };
        processThread.start();
        
        // Only true here if stopMonitoring ran before this thread started.
        if (monitoringDone)
          return;
        try {
          // Per Object.wait, a delay of 0 waits with no timeout, so no dialog appears before the
          // task ends; a negative delay throws IllegalArgumentException.
          lock.wait(millisecondsToPopupDialog);
        }
        catch (InterruptedException ex) {
        }
        
        runSynchronouslyWithDispatchThread(
          new Runnable() {
            public void run() {
              if (!monitoringDone)
                showDialog();
            }
          }
        );
        
        if (monitoringDone)
          return;
        
        try {
          // Waiting releases the lock, letting the worker or the stop button call stopMonitoring
          // and notify.
          lock.wait();
        }
        catch (InterruptedException ex) {
        }
      }
    }
    finally {
      runSynchronouslyWithDispatchThread(
        new Runnable() {
          public void run() {
            hideDialog();
          }
        }
      );
      
      // The callback runs on the monitor thread, not on the event thread.
      if (runWhenMonitoringDone != null)
        runWhenMonitoringDone.run();
    }
  }
  
  public void stopMonitoring() {
    // The unlocked check skips locking once done; the locked recheck makes sure the flag is set
    // and notify is sent only once.
    if (!monitoringDone) {
      synchronized (lock) {
        if (!monitoringDone) {
          monitoringDone = true;
          lock.notify();
        }
      }
    }
  }
  
  public void runWhenMonitoringDone(Runnable action) {
    runWhenMonitoringDone = action;
  }
  
  private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
  
  private String waitDialogTitle = bundle.getString("waitDialog.title");
  private String waitDialogText = bundle.getString("waitDialog.text");
  private String waitDialogStopButtonText = bundle.getString("cancel");
  private boolean waitDialogIsModal = true;
  private Component waitDialogParent = null;
  
  public void setWaitDialogTitle(String text) {
    waitDialogTitle = text;
  }
  
  public void setWaitDialogText(String text) {
    waitDialogText = text;
  }
  
  public void setWaitDialogStopButtonText(String text) {
    waitDialogStopButtonText = text;
  }
  
  public void setWaitDialogParent(Component component) {
    waitDialogParent = component;
  }
  
  public void setWaitDialogIsModal(boolean value) {
    waitDialogIsModal = value;
  }
  
  private Window getWaitDialogParentWindow() {
    if (waitDialogParent == null)
      return null;
    else if (waitDialogParent instanceof Window)
      return (Window) waitDialogParent;
    else
      return SwingUtilities.windowForComponent(waitDialogParent);
  }
  
  /**
   * Chooses the WaitDialog constructor from the parent window's type; with no Frame or Dialog
   * parent, the dialog has no owner.
   */
  protected WaitDialog createWaitDialog() {
    Window parent = getWaitDialogParentWindow();
    
    WaitDialog dialog;
    if (parent instanceof Frame)
      dialog = new WaitDialog((Frame) parent,
          waitDialogTitle,
          waitDialogIsModal,
          waitDialogText,
          waitDialogStopButtonText);
    else if (parent instanceof Dialog)
      dialog = new WaitDialog((Dialog) parent,
          waitDialogTitle,
          waitDialogIsModal,
          waitDialogText,
          waitDialogStopButtonText);
    else
      dialog = new WaitDialog((Frame) null,
          waitDialogTitle,
          waitDialogIsModal,
          waitDialogText,
          waitDialogStopButtonText);
    
    dialog.pack();
    GUIUtils.centerOnScreen(dialog);
    
    return dialog;
  }
  
  /**
   * Off the event thread the action is only queued with invokeLater, and the caller continues
   * without waiting for it.
   */
  private static void runSynchronouslyWithDispatchThread(Runnable action) {
    if (SwingUtilities.isEventDispatchThread())
      action.run();
    else {
      SwingUtilities.invokeLater(action);
    }
  }
  
  private boolean visible = true;
  
  /**
   * Shows or disposes an existing dialog; with no dialog yet, only the flag changes.
   */
  public void setVisible(boolean value) {
    if (visible != value) {
      visible = value;
      runSynchronouslyWithDispatchThread(
        new Runnable() {
          public void run() {
            if (dialog != null) {
              if (visible)
                dialog.show();
              else
                dialog.dispose();
            }
          }
        }
      );
    }
  }
  
  public boolean isVisible() {
    return visible;
  }
}
