/*
 * Runs a PrinterJob on a background thread while a non-modal progress dialog shows a label, an
 * icon and a Cancel button that cancels the job. printAsynchronously first builds the dialog
 * through createPrintDialog, then sizes it, centers it on the parent and shows it. After that it
 * starts the thread, which calls print, reports any PrinterException in an error message over the
 * dialog, and disposes of the dialog when it finishes.
 */
package torn.gui.print;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.customize.MessageDialogStyle;
import torn.util.Property;
import torn.util.ResourceManager;

public class PrintUtils {

    /**
     * The texts come from the torn/text/print resource bundle, so a missing bundle or key throws
     * MissingResourceException. The owner is chosen by the parent's type because JDialog has
     * separate Frame and Dialog constructors; any other window, or null, gives an ownerless
     * dialog. Passing false makes the dialog non-modal.
     */
    private static JDialog createPrintDialog(Window parent, final PrinterJob printerJob) {
        ResourceBundle bundle = ResourceBundle.getBundle("torn/text/print");

        String title = bundle.getString("printDialog.title");

        final JDialog dialog;

        if(parent instanceof Frame) {
            dialog = new JDialog((Frame)parent, title, false);

        } else if(parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, title, false);

        } else {
            dialog = new JDialog((Frame)null, title, false);
        }

        KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // Escape is bound as the accelerator through the ExtendedAction property. The action only
        // asks the job to cancel; the dialog is closed by the printing thread's finally block.
        Action action_cancel = new ExtendedAction(bundle.getString("cancelAction.name"), new Property("AcceleratorKey", ESCAPE)) {
            public void actionPerformed(ActionEvent e) {
                printerJob.cancel();
            }
        };

        JLabel text = new JLabel(bundle.getString("printDialog.label"));

        text.setBorder(new EmptyBorder(4,4,4,4));


        JLabel icon = new JLabel(ResourceManager.getIcon("print/printing.gif"));

        icon.setBorder(new EmptyBorder(8,8,8,8));

        JPanel buttonPanel = GUIUtils.createButtonPanel(new Action[] { action_cancel });

        buttonPanel.setBorder(new EmptyBorder(2,2,0,2));

        JPanel pane = new JPanel(new BorderLayout());

        pane.add(text, BorderLayout.CENTER);
        pane.add(icon, BorderLayout.WEST);
        pane.add(buttonPanel, BorderLayout.SOUTH);

        pane.setBorder(new EmptyBorder(2,4,2,4));

        dialog.setContentPane(pane);

        dialog.setResizable(false);

        return dialog;
    }

    public static void printAsynchronously(Window parent, final PrinterJob printerJob) {
        final JDialog dialog = createPrintDialog(parent, printerJob);

        dialog.pack();

        GUIUtils.centerOn(dialog, parent);

        // The dialog is non-modal, so this returns at once and the thread below starts while the
        // dialog is showing.
        dialog.show();

        (new Thread() {
            public void run() {
                try {
                    printerJob.print();

                } catch(PrinterException ex) {
                    MessageDialogStyle.getGlobalInstance().showErrorMessage(
                            dialog, ex.toString()
                    );

                } finally {
                    // This runs whether print returns or throws, so the dialog closes in both
                    // cases.
                    dialog.dispose();
                }
            }
        }).start();
    }
}
