/*
 * Checks message dialogs shown through the global MessageDialogStyle, the text and component-style
 * lookups of UIPreferences, and widgets that UI builds from preference keys. A modal dialog blocks
 * the thread that opens it, so answer opens each dialog with invokeLater, polls until a showing
 * JDialog holds a JOptionPane, checks the pane's message type and the dialog's title, sets the
 * pane's value to close it, then waits for the show call's result. closeWindows disposes any
 * leftover windows after each test so that dialog() cannot find a window from an earlier test.
 */
package torn.gui.customize;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.ComponentStyle;
import torn.gui.Swing;

/** Message dialogs, UI preferences, component styles and UI. */
public class CustomizeTest {

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /** Shows a dialog through the global style, answers it with the value and returns the result. */
    static Object answer(java.util.concurrent.Callable<Object> show, Object value, int expectedType,
                         String expectedTitle) throws Exception {
        // The "none" marker tells the final wait that the show call has not returned; a null
        // result from a message call is still distinct from it. An exception is stored in the same
        // slot, so the wait ends and the caller gets the exception as its result.
        AtomicReference<Object> result = new AtomicReference<>("none");
        SwingUtilities.invokeLater(() -> {
            try {
                result.set(show.call());
            } catch (Exception ex) {
                result.set(ex);
            }
        });
        // invokeLater returns before the dialog opens, so the test polls until a showing dialog
        // holds an option pane.
        Swing.waitFor(() -> Swing.find(dialog(), JOptionPane.class) != null);
        Swing.run(() -> {
            JOptionPane pane = Swing.find(dialog(), JOptionPane.class);
            assertEquals(expectedType, pane.getMessageType());
            assertEquals(expectedTitle, dialog().getTitle());
            // Setting the value as a button press would is expected to close the dialog, which
            // lets the blocked show call return.
            pane.setValue(value);
        });
        Swing.waitFor(() -> !"none".equals(result.get()));
        return result.get();
    }

    static JDialog dialog() {
        // Returns the first showing JDialog in Window.getWindows order, or null when none is
        // showing, so only one dialog should be open at a time.
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog)w;
        return null;
    }

    @Test
    void messageDialogs() throws Exception {
        MessageDialogStyle style = MessageDialogStyle.getGlobalInstance();
        assertTrue(style instanceof DefaultMessageDialogStyle);
        // Warning and error messages are answered with OK_OPTION; only their message type and
        // title are checked.
        answer(() -> { style.showWarningMessage(null, "careful"); return null; },
               new Integer(JOptionPane.OK_OPTION), JOptionPane.WARNING_MESSAGE, "Warning");
        answer(() -> { style.showErrorMessage(null, "failed"); return null; },
               new Integer(JOptionPane.OK_OPTION), JOptionPane.ERROR_MESSAGE, "Error");
        // The pane's value is set to the button text "Yes", yet the call is expected to return
        // YES_OPTION, not the string.
        assertEquals(new Integer(JOptionPane.YES_OPTION),
            answer(() -> style.showConfirmDialog(null, "sure?", "Question", JOptionPane.YES_NO_CANCEL_OPTION),
                   "Yes", JOptionPane.QUESTION_MESSAGE, "Question"));
        // Called directly rather than through answer, because OK_CANCEL_OPTION is expected to
        // throw instead of showing a dialog.
        assertThrows(IllegalArgumentException.class,
            () -> style.showConfirmDialog(null, "?", "?", JOptionPane.OK_CANCEL_OPTION));
    }

    /**
     * Its only effect is a red foreground, which lets the tests tell styled from unstyled
     * components; as a public static class with an implicit no-argument constructor it can be
     * created from its class name.
     */
    public static class Bold implements ComponentStyle {
        public void setupComponent(Component component) {
            component.setForeground(Color.red);
        }
    }

    @Test
    void preferencesAndTheSharedUI() throws Exception {
        UIPreferences preferences = new UIPreferences();
        preferences.setText("title", "Hello");
        // Registered by class name only; the assertSame below expects every lookup to return the
        // one instance created on first use.
        preferences.setLazyComponentStyle("style.red", Bold.class.getName());
        assertEquals("Hello", preferences.getText("title"));
        ComponentStyle style = preferences.getComponentStyle("style.red");
        assertTrue(style instanceof Bold);
        assertSame(style, preferences.getComponentStyle("style.red"));   // created once
        // An unregistered key yields null rather than an exception.
        assertNull(preferences.getComponentStyle("none"));

        Swing.run(() -> {
            // The shared preferences resolve label.find to "Find" and supply an icon for
            // icon.find; style.button has no style yet, so the foreground is not red.
            JButton plain = UI.createButton("label.find", "icon.find", "style.button");
            assertEquals("Find", plain.getText());
            assertNotNull(plain.getIcon());
            assertNotEquals(Color.red, plain.getForeground());
            assertEquals("Italic", UI.getPreferences().getText("italic"));
            // Changes to the shared preferences apply to buttons created afterwards; the finally
            // block sets both keys back to null so later tests see the defaults again.
            UI.getPreferences().setText("label.find", "Search");
            UI.getPreferences().setComponentStyle("style.button", new Bold());
            try {
                JButton styled = UI.createButton("label.find", "icon.find", "style.button");
                assertEquals("Search", styled.getText());
                assertEquals(Color.red, styled.getForeground());
            } finally {
                UI.getPreferences().setText("label.find", null);
                UI.getPreferences().setComponentStyle("style.button", null);
            }
            JTextField field = new JTextField();
            // createLabelFor links the new label to the field through setLabelFor, as the
            // assertSame checks.
            JLabel label = UI.createLabelFor(field, "label.goToLine");
            assertSame(field, label.getLabelFor());
            assertEquals("Regular expression", UI.createCheckBox("label.regex").getText());
            assertSame(MessageDialogStyle.getGlobalInstance(), UI.getMessageDialogStyle());
        });
    }
}
