/*
 * Drives InputDialog.getUserInput from tests: ask starts a Swing timer before opening the dialog,
 * and while getUserInput waits for an answer the timer finds the showing InputDialog and hands it
 * to a callback. The callbacks type into the dialog's text field and click buttons found by their
 * text. The tests cover a validator rejecting empty text, Cancel giving null, and numeric, date
 * and form inputs returning their values.
 */
package torn.gui.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;
import torn.gui.form.StandardForm;

public class InputDialogTest {

    /** Asks for input; once the dialog shows, the user acts on it from a timer event. */
    static Object ask(String text, InputElement input, InputValidator validator, Consumer<InputDialog> user) throws Exception {
        // A one-element array carries the result out of the lambda, which may only capture
        // effectively final locals.
        Object[] result = new Object[1];
        Swing.run(() -> {
            // Polls every 50 ms because the dialog only appears inside getUserInput; the timer
            // stops itself at the first showing InputDialog so the callback runs once.
            Timer timer = new Timer(50, e -> {
                for (Window w : Window.getWindows())
                    if (w instanceof InputDialog && w.isShowing()) {
                        ((Timer) e.getSource()).stop();
                        try {
                            user.accept((InputDialog) w);
                        } finally {
                            w.dispose(); // closed even if the user's part fails
                        }
                    }
            });
            timer.start();
            JFrame owner = new JFrame();
            result[0] = InputDialog.getUserInput(owner, "Title", text, input, validator);
            // Stopped again in case getUserInput returned before the timer saw a dialog, so it
            // does not keep firing afterwards.
            timer.stop();
            owner.dispose();
        });
        return result[0];
    }

    /**
     * Depth-first search for the first component of the given type whose text matches; a null text
     * matches any. The text is read from a JLabel or else from an AbstractButton, so callers
     * passing text use one of those types.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || text.equals(child instanceof JLabel ? ((JLabel) child).getText() : ((AbstractButton) child).getText())))
                return type.cast(child);
            // Each child's subtree is searched before the next child, so the first match in tree
            // order wins.
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    static void type(InputDialog dialog, String text) {
        JTextField field = find(dialog, JTextField.class, null);
        // Selecting everything first makes the typed text replace any initial value, such as the x
        // of the Cancel case.
        field.selectAll();
        field.replaceSelection(text);
    }

    static void press(InputDialog dialog, String button) {
        find(dialog, AbstractButton.class, button).doClick();
    }

    @Test
    void stringInputIsValidatedAndCancelGivesNull() throws Exception {
        boolean[] rejected = new boolean[1];
        // The two-line message is expected as separate labels, one reading please:. The validator
        // refuses empty text, so the first OK leaves the dialog showing; after typing Ann the
        // second OK closes it with that value.
        Object value = ask("Your name,\nplease:", InputElements.createStringInput(), input -> !"".equals(input.getValue()), dialog -> {
            assertTrue(find(dialog, JLabel.class, "please:") != null);
            press(dialog, "OK");
            rejected[0] = dialog.isShowing();
            type(dialog, "Ann");
            press(dialog, "OK");
        });
        assertTrue(rejected[0]);
        assertEquals("Ann", value);
        // Cancel gives null even though the input started with the text x.
        assertEquals(null, ask(null, InputElements.createStringInput("x"), null, dialog -> press(dialog, "Cancel")));
    }

    @Test
    void numericDateAndFormInputsGiveTheirValues() throws Exception {
        assertEquals(42, ask(null, InputElements.createNumericInput(Integer.class, true), null, dialog -> {
            type(dialog, "42");
            press(dialog, "OK");
        }));
        Calendar day = Calendar.getInstance();
        day.clear();
        // Calendar months count from 0, so 2 is March; clear() first zeroes the time fields so the
        // date equals one parsed from a date-only text.
        day.set(2021, 2, 14);
        Date date = day.getTime();
        assertEquals(date, ask(null, InputElements.createDateInput(), null, dialog -> {
            // The date is typed in the default DateFormat, the form the test expects the date
            // input to parse.
            type(dialog, DateFormat.getDateInstance().format(date));
            press(dialog, "OK");
        }));
        StandardForm form = new StandardForm();
        form.addStringField("city", "City");
        // A form input is expected to return the form itself, with the typed text stored in its
        // only field, as the next assertion reads.
        assertEquals(form, ask(null, InputElements.createFormInput(form), null, dialog -> {
            type(dialog, "Oslo");
            press(dialog, "OK");
        }));
        assertEquals("Oslo", form.getField("city"));
    }
}
