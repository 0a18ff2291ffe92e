/*
 * Exercises the Swing preference editors with a factory that builds a test NodeEditor for each
 * node and remembers it by node name. A node editor binds one control per entry: startEditing
 * loads values, each user change writes through, cancelEditing reloads the controls and
 * stopEditing lets go. The tree editor works on a scratchpad copy, copies it to the real
 * preferences on Apply or OK, fires an action command per button and keeps the current node
 * selected when its editor vetoes stopEditing. The tab editor, fed FormPreferencesNodeEditor
 * instances, is checked for committing on ok().
 */
package torn.prefs.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import torn.gui.AbstractControl;
import torn.gui.Swing;
import torn.gui.form.Form;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;
import torn.prefs.PreferencesExchanger;
import torn.util.VetoException;

/** The Tree and Tab editors with a caller's own node editor built on AbstractPreferencesNodeEditor, and with FormPreferencesNodeEditor. */
class PreferencesEditorTest {
    /**
     * Three nodes: general (String user), its child advanced (Boolean on), and view (Int size).
     */
    static final String META = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE preferences-meta-data SYSTEM \"http://obtalor.com.pl/dtd/preferences-meta-data.dtd\">\n"
            + "<preferences-meta-data><root>"
            + "<node name='general'><entry key='user' type='String' default-value='guest'/>"
            + "<node name='advanced'><entry key='on' type='Boolean' default-value='false'/></node></node>"
            + "<node name='view'><entry key='size' type='Int' default-value='12'/></node>"
            + "</root></preferences-meta-data>";

    /** A control whose value the "user" changes through edit. */
    static class Field extends AbstractControl {
        /**
         * Tests read this field directly to see what the editor loaded.
         */
        Object value;
        public Object getValue() { return value; }
        public void setValue(Object value) { this.value = value; }
        /**
         * setValue fires nothing, so only edit counts as a user change.
         */
        void edit(Object value) { this.value = value; fireStateChanged(); }
    }

    /** A caller's node editor: one Field per entry; it vetoes leaving its node when told to. */
    static class NodeEditor extends AbstractPreferencesNodeEditor {
        final JPanel pane = new JPanel();
        final Map fields = new HashMap();
        /**
         * Set by a test to make stopEditing refuse to leave the node.
         */
        boolean veto;

        NodeEditor(NodeDescription node) {
            String[] keys = node.getEntryKeys();
            for (int i = 0; i < keys.length; i++) {
                Field field = new Field();
                fields.put(keys[i], field);
                pane.add(field);
                // Registers the Field under its entry key; the tests rely on the base class moving
                // values between it and that entry.
                addControl(keys[i], field);
            }
        }
        Field field(String key) { return (Field)fields.get(key); }
        public Component getPane() { return pane; }
        public void stopEditing() throws VetoException {
            // The veto is thrown before super.stopEditing, so a vetoing editor stays attached to
            // its node.
            if (veto)
                throw new VetoException();
            super.stopEditing();
        }
    }

    final Map<String, NodeEditor> editors = new HashMap<>();
    final List<String> commands = new ArrayList<>();
    /**
     * A node name missing from editors shows that no editor has been built for that node yet.
     */
    final PreferencesNodeEditorFactory factory = node -> {
        NodeEditor editor = new NodeEditor(node);
        editors.put(node.getName(), editor);
        return editor;
    };

    static Preferences prefs() throws Exception {
        return new PreferencesExchanger().loadPreferencesMetaData(
                new ByteArrayInputStream(META.getBytes(StandardCharsets.UTF_8))).createPreferences();
    }

    /**
     * Depth-first search of the component tree for a button with the given text; returns null when
     * none matches.
     */
    static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
            return (AbstractButton)c;
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container)c).getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    void nodeEditorLoadsWritesReloadsAndLetsGoOfItsPreferences() throws Exception {
        Preferences general = prefs().node("general");
        Swing.run(() -> {
            NodeEditor editor = (NodeEditor)factory.createEditor(general.getMetaData());
            Field user = editor.field("user");
            editor.startEditing(general);
            assertEquals("guest", user.value);
            user.edit("ann");
            // A user edit writes through at once, with no separate commit.
            assertEquals("ann", general.get("user"));
            // Sets the value without firing, so the preference keeps "ann" and cancelEditing
            // reloads the field from it.
            user.value = "typed";
            editor.cancelEditing();
            assertEquals("ann", user.value);
            editor.stopEditing();
            // After stopEditing the editor has let go, so edits no longer reach the preferences.
            user.edit("late");
            assertEquals("ann", general.get("user"));
        });
    }

    @Test
    void treeEditorAppliesCancelsVetoesAndSwitchesNodes() throws Exception {
        Preferences prefs = prefs();
        TreeBasedPreferencesEditor editor = Swing.call(() -> new TreeBasedPreferencesEditor(prefs, factory));
        // Edits land in this scratch copy; prefs changes only on Apply or OK.
        Preferences scratch = editor.getScratchpad().getScratchPreferences();
        Swing.run(() -> {
            editor.addActionListener(e -> commands.add(e.getActionCommand()));
            Field user = editors.get("general").field("user");
            assertEquals("guest", user.value);
            user.edit("ann");
            assertEquals("ann", scratch.node("general").get("user"));
            assertEquals("guest", prefs.node("general").get("user"));
        });
        // Apply is clicked only once the pending change has enabled it.
        Swing.waitFor(() -> button(editor, "Apply").isEnabled());
        Swing.run(() -> {
            button(editor, "Apply").doClick();
            assertEquals("ann", prefs.node("general").get("user"));
            Field user = editors.get("general").field("user");
            user.edit("zed");
            // "zed" already reached the scratch copy; Cancel reverts the scratch to the last
            // applied values and reloads the field.
            button(editor, "Cancel").doClick();
            assertEquals("ann", user.value);
            assertEquals("ann", scratch.node("general").get("user"));

            editors.get("general").veto = true;
            // With general vetoing, selecting row 2 (view) is undone: selection returns to row 0
            // and no view editor is built.
            editor.tree.setSelectionRow(2);
            assertEquals(0, editor.tree.getMinSelectionRow());
            assertEquals(null, editors.get("view"));
            editors.get("general").veto = false;
            // Row 1 is general/advanced; the path from getEditedNode resolves in the scratch copy
            // to that same node object.
            editor.tree.setSelectionRow(1);
            assertSame(scratch.node("general/advanced"), scratch.node(editor.getEditedNode()));
            editors.get("advanced").field("on").edit(Boolean.TRUE);
            // OK copies the scratch to prefs as Apply does; the listener heard one command per
            // button, in click order.
            button(editor, "OK").doClick();
            assertEquals(Boolean.TRUE, prefs.node("general/advanced").get("on"));
            assertEquals("[apply, cancel, ok]", commands.toString());
        });
    }

    @Test
    void tabEditorWithFormNodeEditorsEditsTheNodeOfTheSelectedTab() throws Exception {
        Preferences prefs = prefs();
        Map<String, FormPreferencesNodeEditor> forms = new HashMap<>();
        Swing.run(() -> {
            TabBasedPreferencesEditor editor = new TabBasedPreferencesEditor(prefs, node -> {
                FormPreferencesNodeEditor nodeEditor = new FormPreferencesNodeEditor(node);
                forms.put(node.getName(), nodeEditor);
                return nodeEditor;
            });
            // Selecting tab 1 edits the view node, whose form pane is that tab's component.
            editor.tabbedPane.setSelectedIndex(1);
            Form form = forms.get("view").getForm();
            assertSame(form.getPane(), editor.tabbedPane.getComponentAt(1));
            assertEquals(Integer.valueOf(12), form.getField("size"));
            // setFieldAsUser acts as a user change, and ok() then commits it to the real
            // preferences.
            form.setFieldAsUser("size", Integer.valueOf(14));
            editor.ok();
            assertEquals(14, prefs.node("view").getInt("size", 0));
        });
    }
}
