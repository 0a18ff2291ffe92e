/*
 * Tests CompoundForm through PersonForm, which registers two StandardForm subforms and stacks
 * their panes vertically. Field lists, validation, import, export, form listeners and accepted
 * contents are all used through the compound form alone. The assertions expect each call to reach
 * the subform that owns the field id, and ids that no subform owns to be rejected.
 */
package torn.gui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;
import torn.plug.DataTarget;

public class CompoundFormTest {

    /** A compound form as a caller writes it: two subforms one above the other. */
    static class PersonForm extends CompoundForm {
        final StandardForm name = new StandardForm();
        final StandardForm address = new StandardForm();
        final JPanel pane = new JPanel();
        /**
         * Set by focusSubform so the test can see which subform validation asked to focus; -1
         * means it was never called.
         */
        int focusedSubform = -1;

        PersonForm() {
            name.addStringField("first", "First name");
            name.addFieldValidator("first", FieldValidators.notNull());
            address.addStringField("city", "City");
            address.addNumericField("zip", "Zip", Integer.class, StandardForm.ALLOW_NULL);
            // Registration order gives the subform indexes that focusSubform receives: name is 0
            // and address is 1.
            registerSubform(name);
            registerSubform(address);
            pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
            pane.add(name.getPane());
            pane.add(address.getPane());
        }

        public JComponent getPane() { return pane; }

        public void focusSubform(int index) { focusedSubform = index; }
    }

    @Test
    void compoundFormDelegatesToItsSubforms() throws Exception {
        Swing.run(() -> {
            PersonForm form = new PersonForm();
            List<String> events = new ArrayList<String>();
            form.addFormListener(new FormAdapter() {
                public void dataChanged(FormEvent e) { events.add(e.getFieldId() + ":" + e.isUserAction()); }
            });
            assertEquals(new HashSet(Arrays.asList("first", "city", "zip")), new HashSet(form.getFields()));

            // Validation fails on the empty first name, which lives in subform 0, and is expected
            // to focus that subform.
            assertEquals("The field \"First name\" must not be empty.",
                assertThrows(FieldValidationException.class, form::validateContents).getMessage());
            assertEquals(0, form.focusedSubform);

            // The source holds only zip; importing it is expected to give one ALL_FIELDS event
            // rather than a per-field one.
            StandardForm source = new StandardForm();
            source.addInvisibleField("zip");
            source.setField("zip", 12345);
            form.importData(source);
            form.setField("first", "Ann");
            ((JTextField) StandardFormTest.control(form.address, "city")).replaceSelection("Oslo");
            // The import and setField are programmatic, reported as false; only typing into the
            // city control counts as a user action.
            assertEquals(Arrays.asList(FormEvent.ALL_FIELDS + ":false", "first:false", "city:true"), events);
            form.validateContents();

            Map<Object, Object> out = new HashMap<Object, Object>();
            form.exportData(new DataTarget() {
                // The target also lists the unknown id other; only the form's three fields are
                // written, so out ends with size 3.
                public java.util.Collection getFields() { return Arrays.asList("first", "city", "zip", "other"); }
                public void setField(Object id, Object value) { out.put(id, value); }
            });
            assertEquals("Ann", out.get("first"));
            assertEquals("Oslo", out.get("city"));
            assertEquals(12345, out.get("zip"));
            assertEquals(3, out.size());

            // acceptContents records the current values, so resetting after setting Rome brings
            // Oslo back in both the field and its accepted contents.
            form.acceptContents();
            form.setField("city", "Rome");
            form.resetToAcceptedContents();
            assertEquals("Oslo", form.getField("city"));
            assertEquals("Oslo", form.getFieldAcceptedContents("city"));
            // getField on an id that no subform owns is expected to throw
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> form.getField("other"));
        });
    }
}
