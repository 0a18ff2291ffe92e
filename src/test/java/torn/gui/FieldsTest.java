/*
 * Drives the numeric, calculator, date, time and color fields: text is typed through the field
 * documents, keys through the actions bound in the input maps, and clicks through buttons found by
 * their labels. Values and text are checked after each step, along with change events, range and
 * type checks, and how disabled or non-editable fields react. The spinner and calculator popup
 * tests run parts off the event thread so timers and the popup dialog can work while the test
 * waits. Helpers walk the window list and the component tree to find dialogs and buttons.
 */
package torn.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.util.NumberRange;

/** Numeric field, calculator, date and time fields, color field. */
class FieldsTest {

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /**
     * Runs the action bound to the key in the ancestor-of-focused-component map, so no focus or
     * key event is needed.
     */
    static void press(JComponent c, int keyCode) {
        KeyStroke ks = KeyStroke.getKeyStroke(keyCode, 0);
        Object key = c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
        c.getActionMap().get(key).actionPerformed(null);
    }

    @Test
    void numericFieldParsesWithinRangeAndSteps() throws Exception {
        Swing.run(() -> {
            NumericField field = new NumericField(Integer.class,
                NumericField.ALLOW_EDIT | NumericField.UP_DOWN_BUTTONS | NumericField.STRICT_RANGE_CHECKING);
            // With strict range checking, text that cannot lie within 0 to 10 is refused as it is
            // typed.
            field.setRange(new NumberRange(new Integer(0), new Integer(10)));
            AtomicInteger changes = new AtomicInteger();
            field.addChangeListener(e -> changes.incrementAndGet());
            Document doc = field.getTextComponent().getDocument();
            doc.remove(0, doc.getLength());
            doc.insertString(0, "7", null);
            // Each refused insert leaves the document as it was: after "x", "75" and "-7" the
            // value is still 7.
            doc.insertString(1, "x", null);      // not a digit
            doc.insertString(1, "5", null);      // 75 is out of range
            assertEquals("7", field.getTypedText());
            doc.insertString(0, "-", null);      // no negative numbers in 0..10
            assertEquals(new Integer(7), field.getValue());
            // Four steps up from 7 give 8, 9, 10 and 10 again, since the maximum stops it.
            press(field, KeyEvent.VK_UP);
            press(field, KeyEvent.VK_UP);
            press(field, KeyEvent.VK_UP);
            press(field, KeyEvent.VK_UP);
            assertEquals(new Integer(10), field.getValue());   // stops at the maximum
            assertTrue(changes.get() > 0);
            // A Long is refused by an Integer field, and String is no numeric type at all.
            assertThrows(IllegalArgumentException.class, () -> field.setValue(new Long(1)));
            assertThrows(IllegalArgumentException.class, () -> new NumericField(String.class));

            NumericField decimal = new NumericField(BigDecimal.class);
            decimal.setMaxDecimalDigits(2);
            decimal.setValue(null);
            decimal.getTextComponent().getDocument().insertString(0, "-", null);
            assertNull(decimal.getValue());      // a sole minus sign is no number yet
            decimal.getTextComponent().getDocument().insertString(1, "1.234", null);
            // With two decimal digits allowed, "-1.234" yields -1.23.
            assertEquals(new BigDecimal("-1.23"), decimal.getValue());
        });
    }

    @Test
    void numericFieldKeepsValueAndTextTogether() throws Exception {
        Swing.run(() -> {
            NumericField decimal = new NumericField(BigDecimal.class);
            decimal.setMaxDecimalDigits(2);
            decimal.setValue(new BigDecimal("1.23"));
            decimal.getTextComponent().getDocument().insertString(2, "9", null);
            // Whatever the insert leaves as text, the value must equal that text parsed.
            assertEquals(new BigDecimal(decimal.getTypedText()), decimal.getValue());
            NumericField large = new NumericField(Double.class);
            large.setMaxDecimalDigits(2);
            large.setValue(new Double(1e7));
            // A large double set with two decimal digits comes back unchanged.
            assertEquals(new Double(1e7), large.getValue());
            NumericField readOnly = new NumericField(Integer.class);
            readOnly.setEditable(false);
            // Up does nothing in a field that is not editable; the default value is 0.
            press(readOnly, KeyEvent.VK_UP);
            assertEquals(new Integer(0), readOnly.getValue());
        });
    }

    @Test
    void spinnerRepeatsWhileHeldDown() throws Exception {
        NumericField field = Swing.call(() -> {
            NumericField f = new NumericField(Integer.class);
            f.setSize(100, 20);
            f.doLayout();
            return f;
        });
        Spinner spinner = Swing.call(() -> Swing.find(field, Spinner.class));
        Swing.run(() -> spinner.dispatchEvent(new MouseEvent(spinner, MouseEvent.MOUSE_PRESSED,
            0, MouseEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
        // Sleeping on the test thread leaves the event thread free to repeat the step while the
        // button at (2,2) is held.
        Thread.sleep(800);
        Swing.run(() -> spinner.dispatchEvent(new MouseEvent(spinner, MouseEvent.MOUSE_RELEASED,
            0, 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
        int value = Swing.call(() -> field.getValue().intValue());
        // A single press would add 1; more than 2 shows the step repeated.
        assertTrue(value > 2, "value " + value);
    }

    @Test
    void disabledSpinnerDoesNothing() throws Exception {
        Swing.run(() -> {
            NumericField field = new NumericField(Integer.class);
            field.setSize(100, 20);
            field.doLayout();
            field.setEnabled(false);
            Spinner spinner = Swing.find(field, Spinner.class);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                spinner.dispatchEvent(new MouseEvent(spinner, id, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            // Press and release on a disabled spinner leave the value at 0.
            assertEquals(new Integer(0), field.getValue());
        });
    }

    @Test
    void calculatorPopupSetsTheValue() throws Exception {
        NumericField field = Swing.call(() -> {
            JFrame frame = new JFrame();
            NumericField f = new NumericField(Integer.class, NumericField.ALLOW_EDIT | NumericField.CALCULATOR);
            frame.getContentPane().add(f);
            frame.pack();
            frame.setVisible(true);
            return f;
        });
        JButton button = Swing.call(() -> Swing.find(field, AuxiliaryButton.class));
        // Queued with invokeLater, so the test thread is not held while the popup is open.
        SwingUtilities.invokeLater(button::doClick);
        // Polls until a showing dialog contains a calculator.
        Swing.waitFor(() -> Swing.find(dialog(), CalculatorPane.class) != null);
        Swing.run(() -> {
            Swing.find(dialog(), CalculatorPane.class).setDisplayedValue(new BigDecimal("42"));
            // OK in the popup closes it and passes the displayed value to the field.
            buttons(dialog()).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
        });
        Swing.waitFor(() -> dialog() == null);
        assertEquals(42, (int)Swing.call(() -> field.getValue().intValue()));
    }

    /**
     * Returns the first showing JDialog among all windows, or null.
     */
    static JDialog dialog() {
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog)w;
        return null;
    }

    /**
     * Collects buttons depth first, the root itself first.
     */
    static List<AbstractButton> buttons(java.awt.Component root) {
        List<AbstractButton> list = new ArrayList<>();
        if (root instanceof AbstractButton)
            list.add((AbstractButton)root);
        if (root instanceof java.awt.Container)
            for (java.awt.Component c : ((java.awt.Container)root).getComponents())
                list.addAll(buttons(c));
        return list;
    }

    static void click(CalculatorPane pane, String... labels) {
        // doClick(0) clicks without the pressed delay; a missing label makes get throw.
        for (String label : labels)
            buttons(pane).stream().filter(b -> label.equals(b.getText())).findFirst().get().doClick(0);
    }

    @Test
    void calculatorComputes() throws Exception {
        Swing.run(() -> {
            CalculatorPane pane = new CalculatorPane();
            // 12 + 3 gives 15.
            click(pane, "1", "2", "+", "3", "=");
            assertEquals(new BigDecimal("15"), pane.getDisplayedValue());
            click(pane, "\u00b1");
            assertEquals(new BigDecimal("-15"), pane.getDisplayedValue());
            // C clears, then 1 / 4 gives 0.25.
            click(pane, "C", "1", "/", "4", "=");
            assertEquals(new BigDecimal("0.25"), pane.getDisplayedValue());
            click(pane, "/", "0", "=");
            // Dividing 0.25 by 0 shows an error, read back as null.
            assertNull(pane.getDisplayedValue());     // "ERROR"
            pane.setDecimalPointCharacter(',');
            // With ',' as the decimal point, "2,5" is read as 2.5.
            click(pane, "C", "2", ",", "5");
            assertEquals(new BigDecimal("2.5"), pane.getDisplayedValue());
        });
    }

    static void type(CalculatorPane pane, int keyCode) {
        KeyStroke ks = KeyStroke.getKeyStroke(keyCode, 0);
        // Keys are bound in the when-in-focused-window map of the pane.
        pane.getActionMap().get(pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ks)).actionPerformed(null);
    }

    @Test
    void calculatorKeepsTheSignAndDividesByPercent() throws Exception {
        Swing.run(() -> {
            CalculatorPane pane = new CalculatorPane();
            click(pane, "5", "\u00b1", "3");
            // The sign set on 5 is kept as 3 is appended, giving -53.
            assertEquals(new BigDecimal("-53"), pane.getDisplayedValue());
            click(pane, "C", "5", "0", "/", "2", "0", "0", "%");
            // 50 / 200 % divides by 200 percent, that is by 2, giving 25.
            assertEquals(new BigDecimal("25"), pane.getDisplayedValue());
            click(pane, "C", "5", "\u00b1");
            type(pane, KeyEvent.VK_BACK_SPACE);
            // Backspace on -5 leaves 0, not a bare minus.
            assertEquals(new BigDecimal("0"), pane.getDisplayedValue());
            click(pane, "0", ".", "0", "0", "0", "0", "0", "0", "1");
            type(pane, KeyEvent.VK_BACK_SPACE);
            // Removing the last digit of 0.0000001 leaves a zero value, whatever its scale.
            assertEquals(0, pane.getDisplayedValue().signum());
            pane.setMaxDecimalDigits(2);
            click(pane, "C", "0", ".", "0", "0", "0", "1", "*", "0", ".", "0", "0", "0", "1", "=");
            // 0.0001 * 0.0001 is 0.00000001, which comes out as 0 at two decimal digits.
            assertEquals(new BigDecimal("0"), pane.getDisplayedValue());
        });
    }

    @Test
    void dateAndTimeFields() throws Exception {
        Swing.run(() -> {
            // The date format gets no time zone, yet the expected midnight is in UTC, so the field
            // must parse with the UTC calendar it is given.
            TimeZone utc = TimeZone.getTimeZone("UTC");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance(utc);
            calendar.setTimeInMillis(0);
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            full.setTimeZone(utc);

            DateField dateField = new DateField(format, calendar);
            AtomicInteger changes = new AtomicInteger();
            dateField.addChangeListener(e -> changes.incrementAndGet());
            dateField.getTextComponent().setText("2024-03-05");
            assertEquals(full.parse("2024-03-05 00:00:00"), dateField.getValue());
            assertTrue(changes.get() > 0);
            dateField.getTextComponent().setText("2024-13-45");
            // Month 13 and day 45 make the text invalid and the value null.
            assertFalse(dateField.isInputValid());
            assertNull(dateField.getValue());
            dateField.setValue(null);
            // Setting null makes the input valid again.
            assertTrue(dateField.isInputValid());
            assertNull(dateField.getValue());

            calendar.setTimeInMillis(667); // the milliseconds of the moment a field is made
            TimestampField timestamp = new TimestampField(format, calendar, 0);
            Date value = full.parse("2024-03-05 13:45:30");
            timestamp.setValue(value);
            assertEquals(value, timestamp.getValue());

            TimeField time = new TimeField(calendar, TimeField.UP_DOWN_BUTTONS);
            time.setValue(value);
            // setValue shows the time as hours, minutes and seconds.
            assertEquals("13:45:30", time.getTextComponent().getText());
            time.getTextComponent().setCaretPosition(4);
            // Caret 4 is in the minutes, so Up raises 45 to 46.
            press(time, KeyEvent.VK_UP);
            time.getTextComponent().getDocument().insertString(0, "0", null);
            // Inserting "0" at offset 0 replaces the first hour digit, turning 13 into 03 without
            // lengthening the text.
            assertEquals("03:46:30", time.getTextComponent().getText());
        });
    }

    @Test
    void timeFieldHoursEndAt23() throws Exception {
        Swing.run(() -> {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance(utc);
            TimeField time = new TimeField(calendar, 0);
            // Month 2 is March in Calendar, so this is 13:45:30 on March 5.
            calendar.set(2024, 2, 5, 13, 45, 30);
            time.setValue(calendar.getTime());
            time.getTextComponent().getDocument().insertString(0, "2", null);
            // Typing 2 then 4 over the hour digits asks for hour 24.
            time.getTextComponent().getDocument().insertString(1, "4", null);
            time.getValue(calendar);
            // The hour is held at 23 and the day stays the 5th rather than rolling over.
            assertEquals(23, calendar.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, calendar.get(Calendar.DAY_OF_MONTH));
            time.setEditable(false);
            press(time, KeyEvent.VK_DOWN);
            // Down is ignored while the field is not editable.
            assertEquals("23:45:30", time.getTextComponent().getText());
        });
    }

    @Test
    void colorField() throws Exception {
        Swing.run(() -> {
            // Built with true, the field has a "×" button that clears it; built with false it has
            // a single button, as the last line checks.
            ColorField field = new ColorField(true);
            field.setNullColorText("none");
            AtomicInteger changes = new AtomicInteger();
            field.addChangeListener(e -> changes.incrementAndGet());
            field.setValue(java.awt.Color.red);
            assertEquals(java.awt.Color.red, field.getValue());
            // A red value shows its hex text on a button.
            assertTrue(buttons(field).stream().anyMatch(b -> "#FF0000".equals(b.getText())));
            buttons(field).stream().filter(b -> "\u00d7".equals(b.getText())).findFirst().get().doClick(0);
            assertNull(field.getValue());
            // One change for red and one for clearing.
            assertEquals(2, changes.get());
            assertTrue(buttons(field).stream().anyMatch(b -> "none".equals(b.getText())));
            field.setEditable(false);
            // Making the field non-editable disables every button.
            assertTrue(buttons(field).stream().noneMatch(AbstractButton::isEnabled));
            assertEquals(1, buttons(new ColorField(false)).size());
        });
    }
}
