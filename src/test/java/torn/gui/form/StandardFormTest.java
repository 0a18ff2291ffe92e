/*
 * Builds StandardForms with every kind of field and checks value import and export, form events,
 * validation messages, height distribution, accepted contents and the editable state. The tests
 * reach a field's Swing control through control, which takes the first child of the field's
 * control wrapper, and edit it directly to imitate a user before comparing what the form reports.
 * formWithEveryKind is shared by the round-trip test, which runs it under DefaultFormLayout and
 * FlowFormLayout in turn. Every form is built and used on the event thread through Swing.run.
 */
package torn.gui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

import torn.gui.AssembleList;
import torn.gui.ColorField;
import torn.gui.DataModels;
import torn.gui.DefaultItemSelectionModel;
import torn.gui.MultipleChoiceList;
import torn.gui.NumericField;
import torn.gui.Swing;
import torn.plug.DataSource;
import torn.plug.DataTarget;

public class StandardFormTest {

    /**
     * The yyyy-MM-dd pattern used by every date field; SimpleDateFormat is not thread-safe, and
     * every use here runs on the event thread.
     */
    static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * clear() drops the current time, so seconds and milliseconds are zero; month is zero-based as
     * in Calendar, so date(2020, 1, 29, 0, 0) is 29 February 2020 in the default time zone.
     */
    static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    /**
     * Relies on the control being child 0 of the field's controlComponentWrapper.
     */
    static Component control(Form form, Object id) {
        return ((StandardFormField) form.getFormField(id)).controlComponentWrapper.getComponent(0);
    }

    /**
     * A minimal external field: its pane is the text field itself and its contents are the text,
     * so a String goes in and comes back unchanged.
     */
    static class External extends AbstractFormField implements ExternalFormField {
        final JTextField text = new JTextField();
        public Component getPane() { return text; }
        public Object getContentsImpl() { return text.getText(); }
        public void setContentsImpl(Object value) { text.setText((String) value); }
        public boolean isEnabled() { return true; }
        public boolean isEditable() { return true; }
    }

    /**
     * Static so the expected value of the tree field is the very node in the model;
     * DefaultMutableTreeNode does not override equals, so the comparison is by identity.
     */
    static final DefaultMutableTreeNode leaf = new DefaultMutableTreeNode("leaf");

    static StandardForm formWithEveryKind(FormLayout layout) {
        // Each call builds a new root but reuses leaf; adding a node removes it from its old
        // parent, so the second layout's tree takes leaf over.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        root.add(leaf);
        StandardForm form = new StandardForm(layout);
        form.addHeader("header", "Header");
        form.addStringField("string", "String", StandardForm.TRIM);
        form.addStringField("prompted", "Prompted", DataModels.createListModel(new Object[] {"p1", "p2"}), null, 0);
        // Ends the row after prompted, so string and prompted share a row in the flow layout,
        // while the default layout puts them on separate rows, as the Y check below expects.
        form.nextLine();
        form.addNumericField("number", "Number", Integer.class);
        form.addDateField("date", "Date", ISO);
        form.addSimpleDateField("simpleDate", "Simple date", ISO, 0);
        form.addTimestampField("timestamp", "Timestamp", ISO);
        form.addTimeField("time", "Time", 0);
        form.addSeparator();
        form.addTextAreaField("text", "Text", 3);
        form.addTextAreaField("leftText", "Left text", 2, StandardForm.PLACE_LABEL_AT_LEFT_SIDE);
        form.addYesNoField("yes", "Yes");
        form.addChoiceField("choice", "Choice", Arrays.asList("a", "b"));
        form.addChoiceField("fixedChoice", "Fixed choice", Arrays.asList("a", "b"), StandardForm.NOT_EDITABLE);
        form.addChoiceField("stub", "Stub", new DefaultItemSelectionModel(), new JButton("..."), 0);
        form.addChoiceField("tree", "Tree", new DefaultTreeModel(root), 0);
        form.addBevelHeader("Lists");
        form.addMultipleChoiceField("multi", "Multi", DataModels.createListModel(new Object[] {"m1", "m2", "m3"}));
        form.addColorField("color", "Color");
        // The handler replaces the list with the single item new; the button press further down
        // triggers it.
        form.addAssembleField("assemble", "Assemble", (list, invoker) -> list.setItems(new Object[] {"new"}));
        form.addBevelSeparator();
        form.addExternalField("external", new External());
        // An invisible field has no control, yet it still takes and gives back its value.
        form.addInvisibleField("hidden");
        return form;
    }

    @Test
    void formWithEveryFieldKindTakesAndGivesValuesInBothLayouts() throws Exception {
        Map<Object, Object> values = new LinkedHashMap<Object, Object>();
        values.put("string", "abc");
        values.put("prompted", "p2");
        values.put("number", 42);
        // Month 1 is February, making this the leap day 29 February 2020; month 11 in the next
        // line is December.
        values.put("date", date(2020, 1, 29, 0, 0));
        values.put("simpleDate", date(2021, 11, 31, 0, 0));
        values.put("timestamp", date(2022, 5, 1, 13, 45));
        // For the time field only the time of day is compared, so the 1970-01-01 date part does
        // not matter.
        values.put("time", date(1970, 0, 1, 8, 30));
        values.put("text", "one\ntwo");
        values.put("leftText", "left");
        values.put("yes", Boolean.TRUE);
        values.put("choice", "b");
        values.put("fixedChoice", "b");
        values.put("stub", "s");
        values.put("tree", leaf);
        values.put("multi", Arrays.asList("m1", "m3"));
        values.put("color", Color.red);
        values.put("assemble", Arrays.asList("x", "y"));
        values.put("external", "ext");
        values.put("hidden", "h");
        Swing.run(() -> {
            for (FormLayout layout : new FormLayout[] {new DefaultFormLayout(), new FlowFormLayout()}) {
                StandardForm form = formWithEveryKind(layout);
                // Both layouts import from the same map and export the same ids.
                form.importData(new DataSource() {
                    public Collection getFields() { return values.keySet(); }
                    public Object getField(Object id) { return values.get(id); }
                });
                JFrame frame = new JFrame();
                frame.add(form.getPane());
                // pack lays the form out so that each field pane gets a height, which the loop
                // checks is above zero.
                frame.pack();
                Map<Object, Object> out = new HashMap<Object, Object>();
                form.exportData(new DataTarget() {
                    public Collection getFields() { return values.keySet(); }
                    public void setField(Object id, Object value) { out.put(id, value); }
                });
                for (Object id : values.keySet()) {
                    Object value = out.get(id), expected = values.get(id);
                    // Collections are copied into an ArrayList so that list equality holds
                    // whatever collection type the field returns.
                    if (value instanceof Collection) value = new ArrayList((Collection) value);
                    if (value instanceof Date) { // to the minute; a time field's date is not kept
                        // %tF %<tR formats as yyyy-MM-dd HH:mm and %tR as HH:mm, so the timestamp
                        // is compared as 2022-06-01 13:45 and the time only as 08:30.
                        String format = id.equals("time") ? "%tR" : "%tF %<tR";
                        value = String.format(format, value);
                        expected = String.format(format, expected);
                    }
                    assertEquals(expected, value, id.toString());
                    // Only StandardFormFields have a pane to measure; the external field is
                    // skipped.
                    if (form.getFormField(id) instanceof StandardFormField)
                        assertTrue(((StandardFormField) form.getFormField(id)).getPane().getHeight() > 0, id.toString());
                }
                // A header is also a field, and its value is its text.
                assertEquals("Header", form.getField("header"));
                // The non-editable choice field shows its value in a JTextField rather than a
                // combo box.
                assertEquals("b", ((JTextField) control(form, "fixedChoice")).getText());
                int stringY = ((StandardFormField) form.getFormField("string")).getPane().getY();
                int promptedY = ((StandardFormField) form.getFormField("prompted")).getPane().getY();
                if (layout instanceof FlowFormLayout) assertEquals(stringY, promptedY);
                else assertNotEquals(stringY, promptedY);

                AssembleList assemble = (AssembleList) control(form, "assemble");
                ((JButton) ((JComponent) assemble.getComponent(1)).getComponent(1)).doClick();
                assertEquals(Arrays.asList("new"), form.getField("assemble"));

                // Contents are accepted after the press, so reset restores new for assemble and
                // the imported values for the other fields.
                form.acceptContents();
                form.setField("string", "changed");
                form.setField("multi", null);
                form.resetToAcceptedContents();
                assertEquals("abc", form.getField("string"));
                assertEquals(Arrays.asList("new"), form.getField("assemble"));
                assertEquals(Arrays.asList("m1", "m3"), form.getField("multi"));
                form.dispose();
                // After dispose, multi is expected to report an empty list.
                assertEquals(new ArrayList(), form.getField("multi"));
                frame.dispose();
            }
        });
    }

    @Test
    void userEditsFireFormEventsAndProgrammaticChangesDoNot() throws Exception {
        Swing.run(() -> {
            StandardForm form = new StandardForm();
            form.addStringField("string", "String");
            form.addNumericField("number", "Number", Integer.class);
            form.addYesNoField("yes", "Yes");
            form.addChoiceField("choice", "Choice", Arrays.asList("a", "b"));
            form.addMultipleChoiceField("multi", "Multi", DataModels.createListModel(new Object[] {"m1", "m2"}));
            form.addColorField("color", "Color");
            List<String> events = new ArrayList<String>();
            form.addFormListener(new FormAdapter() {
                public void dataChanged(FormEvent e) { events.add(e.getFieldId() + ":" + e.isUserAction()); }
            });
            // A one-element array lets the lambda increment a counter.
            int[] changes = new int[1];
            // A change listener on the yes field alone; the single checkbox click should count
            // once.
            form.addChangeListener("yes", e -> changes[0]++);

            ((JTextField) control(form, "string")).setText("typed");
            ((NumericField) control(form, "number")).getTextComponent().setText("12");
            ((JCheckBox) control(form, "yes")).doClick();
            ((JComboBox) control(form, "choice")).setSelectedItem("b");
            ((MultipleChoiceList) control(form, "multi")).setSelectedItems(new Object[] {"m2"});
            ((ColorField) control(form, "color")).setValue(Color.blue);
            // Every kind of control edit is expected to be reported with isUserAction true.
            for (String id : new String[] {"string", "number", "yes", "choice", "multi", "color"})
                assertTrue(events.contains(id + ":true"), id);
            assertEquals(1, changes[0]);
            assertEquals("typed", form.getField("string"));
            // The typed text 12 comes back as the Integer 12, the type the number field was
            // declared with.
            assertEquals(12, form.getField("number"));
            assertEquals(Arrays.asList("m2"), form.getField("multi"));

            events.clear();
            form.setField("string", "set");
            form.setField("yes", Boolean.FALSE);
            form.setField("choice", "a");
            form.clear();
            // Each setField fires its own programmatic event, and clear fires a single ALL_FIELDS
            // event at the end.
            assertEquals(Arrays.asList("string:false", "yes:false", "choice:false", FormEvent.ALL_FIELDS + ":false"), events);
            events.clear();
            // setFieldAsUser is expected to fire a user event for the field and no programmatic
            // one.
            form.setFieldAsUser("string", "user");
            assertTrue(events.contains("string:true"));
            assertTrue(!events.contains("string:false"));
            form.dispose();
        });
    }

    /**
     * Runs validation on the whole form and returns the failure message, or null when every field
     * passes.
     */
    static String failure(Form form) {
        try {
            form.validateContents();
            return null;
        } catch (FieldValidationException e) {
            return e.getMessage();
        }
    }

    @Test
    void validationRejectsEmptyRequiredFieldsAndWrongNumbersOrDates() throws Exception {
        Swing.run(() -> {
            StandardForm form = new StandardForm();
            form.addStringField("name", "Name");
            form.addStringField("nick", "Nick");
            form.addNumericField("count", "Count", Integer.class, StandardForm.ALLOW_NULL);
            form.addDateField("born", "Born", ISO, StandardForm.ALLOW_NULL);
            form.addSimpleDateField("since", "Since", ISO, StandardForm.ALLOW_NULL);
            form.addFieldValidator("name", FieldValidators.notNull());
            form.addFieldValidator("nick", FieldValidators.notNull());
            // Removal with a fresh notNull() is expected to drop the one added above: once name is
            // set, validation passes though nick is still empty.
            form.removeFieldValidator("nick", FieldValidators.notNull());
            assertEquals("The field \"Name\" must not be empty.", failure(form));
            form.setField("name", "Ann");
            assertEquals(null, failure(form));

            ((NumericField) control(form, "count")).getTextComponent().setText("-");
            // Text that is not a number fails validation even though the field allows null.
            assertEquals("The field \"Count\" does not hold a valid number.", failure(form));
            form.setField("count", 5);
            ((torn.gui.DateField) control(form, "born")).getTextComponent().setText("2020-02-30");
            // 2020-02-30 is not a real date and is expected to be rejected rather than rolled
            // over.
            assertEquals("The field \"Born\" does not hold a valid date.", failure(form));
            form.setField("born", date(2020, 1, 1, 0, 0));
            ((JTextField) control(form, "since")).setText("2020-01-01x");
            assertEquals("The field \"Since\" does not hold a valid date.", failure(form));
            // While its text is invalid, the simple date field reports null as its value.
            assertEquals(null, form.getField("since"));
            form.setField("since", date(2020, 1, 1, 0, 0));
            assertEquals(null, failure(form));
        });
    }

    @Test
    void onlyGrowingFieldsTakeExtraHeight() throws Exception {
        Swing.run(() -> {
            StandardForm form = new StandardForm();
            form.addStringField("s", "S");
            form.addMultipleChoiceField("m", "M", DataModels.createListModel(new Object[] {"a"}), 2, 0);
            form.addTextAreaField("t", "T", 3);
            JComponent pane = form.getPane();
            // The form's pane may grow to any height.
            assertEquals(Integer.MAX_VALUE, pane.getMaximumSize().height);
            Component[] panes = new Component[3];
            // Takes the ids s, m and t one character at a time from "smt".
            for (int i = 0; i < 3; i++) panes[i] = ((StandardFormField) form.getFormField("smt".substring(i, i + 1))).getPane();
            // The list was added with 2 as an argument, and its maximum height equals its
            // preferred height, so it cannot grow.
            assertEquals(panes[1].getPreferredSize().height, panes[1].getMaximumSize().height);
            // Gives the pane 100 pixels more than it prefers; all of them are expected to go to
            // the text area (i == 2), while the other two panes keep their preferred heights.
            pane.setSize(400, pane.getPreferredSize().height + 100);
            pane.doLayout();
            for (int i = 0; i < 3; i++)
                assertEquals(panes[i].getPreferredSize().height + (i == 2 ? 100 : 0), panes[i].getHeight());
            form.dispose();
        });
    }

    @Test
    void resetKeepsFieldsWithoutAnAcceptedValue() throws Exception {
        Swing.run(() -> {
            StandardForm form = new StandardForm();
            form.addStringField("name", "Name");
            form.addStringField("city", "City");
            form.setField("name", "Ann");
            // Only name gets an accepted value; city has none, so reset restores Ann and leaves
            // Oslo in place.
            form.acceptFieldContents("name");
            form.setField("name", "Bob");
            form.setField("city", "Oslo");
            form.resetToAcceptedContents();
            assertEquals("Ann", form.getField("name"));
            assertEquals("Oslo", form.getField("city"));
            form.dispose();
        });
    }

    @Test
    void stubChoiceFieldFollowsTheEditableState() throws Exception {
        Swing.run(() -> {
            StandardForm form = new StandardForm();
            JButton pick = new JButton("...");
            form.addChoiceField("stub", "Stub", new DefaultItemSelectionModel(), pick, 0);
            // The cast picks the Component overload for a null button, giving a choice field with
            // no button at all.
            form.addChoiceField("bare", "Bare", new DefaultItemSelectionModel(), (Component) null, 0);
            // Turning editing off and on again must leave the stub field's button enabled, and the
            // field without a button must not get in the way.
            form.setEditable(false);
            form.setEditable(true);
            assertTrue(pick.isEnabled());
            form.dispose();
        });
    }
}
