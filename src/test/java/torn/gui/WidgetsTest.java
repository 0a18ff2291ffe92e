/*
 * Exercises small Swing widgets and GenericAction, checking button layout, radio selection,
 * click-to-action dispatch on hyperlinks, icon graying and action invocation. Every widget test
 * runs on the event thread through Swing.run, builds fresh widgets, drives them with direct calls
 * or synthetic mouse events, and records what listeners see in a list whose string form is
 * compared at the end. The click helper is shared by both hyperlink tests. The public calls field
 * and count method are the target that the method-backed action invokes by name.
 */
package torn.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

import torn.dynamic.MethodInvocation;
import torn.util.Function;
import torn.util.Property;

/** Small widgets, GenericAction. */
public class WidgetsTest {

    @Test
    void buttonPaneLaysOutItsButtons() throws Exception {
        Swing.run(() -> {
            // The pane is given a width of 400 below, and the last button is expected to end
            // beyond x=300 in it.
            ButtonPane pane = new ButtonPane(SwingConstants.HORIZONTAL, SwingConstants.RIGHT, true);
            JButton ok = new JButton("OK"), cancel = new JButton("A longer text");
            pane.add(ok);
            pane.addSeparator();
            pane.add(cancel);
            // Only buttons are accepted, so adding a plain label is expected to throw
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> pane.add(new javax.swing.JLabel()));
            pane.setSize(400, 40);
            // The pane is never shown, so doLayout is called by hand to give the buttons their
            // bounds.
            pane.doLayout();
            // The two texts differ in length, yet both buttons are expected to come out equally
            // wide.
            assertEquals(ok.getWidth(), cancel.getWidth());          // equal sizes
            assertTrue(ok.getX() < cancel.getX() && cancel.getX() + cancel.getWidth() > 300);
            // Disabling the pane is expected to disable the buttons it holds as well.
            pane.setEnabled(false);
            assertFalse(ok.isEnabled());
        });
    }

    /**
     * Sends an enter, a press and a release at (1,1) with the first button, dispatched straight to
     * the component so they are handled before this returns.
     */
    static void click(Component c) {
        for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
            c.dispatchEvent(new MouseEvent(c, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void radioGroupAndHyperlinks() throws Exception {
        Swing.run(() -> {
            // The group starts with its first item selected, as the index 0 check shows.
            JRadioGroup group = new JRadioGroup("Size", new Object[] {"S", "M", "L"});
            List<Object> events = new ArrayList<>();
            // Records the item that is selected at the moment each change fires.
            group.addChangeListener(e -> events.add(group.getSelectedItem()));
            assertEquals(0, group.getSelectedIndex());
            ((JRadioButton)group.getComponent(2)).doClick(0);
            // Only the click on L reaches the listener; this programmatic selection of M moves the
            // index to 1 but adds no entry, so events reads [L].
            group.setSelectedItem("M");
            assertEquals(1, group.getSelectedIndex());
            assertEquals("[L]", events.toString());

            HyperlinkLabel label = new HyperlinkLabel("link");
            HyperlinkTextArea area = new HyperlinkTextArea("text link");
            label.setActionCommand("open");
            area.setActionCommand("read");
            label.addActionListener(e -> events.add(e.getActionCommand()));
            area.addActionListener(e -> events.add(e.getActionCommand()));
            // Each click adds that widget's action command to the same list.
            click(label);
            click(area);
            label.setEnabled(false);
            // The click after disabling the label adds nothing, which gives [L, open, read].
            click(label);
            assertEquals("[L, open, read]", events.toString());
        });
    }

    @Test
    void hyperlinksFireAgainWithoutLeaving() throws Exception {
        Swing.run(() -> {
            List<Object> events = new ArrayList<>();
            HyperlinkLabel label = new HyperlinkLabel("link");
            HyperlinkTextArea area = new HyperlinkTextArea("text link");
            label.addActionListener(e -> events.add("label"));
            area.addActionListener(e -> events.add("area"));
            // After the first click, a second press and release without a new enter must fire
            // again, so each widget adds two entries.
            for (Component c : new Component[] {label, area}) {
                click(c);
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                    c.dispatchEvent(new MouseEvent(c, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            }
            assertEquals("[label, label, area, area]", events.toString());
        });
    }

    @Test
    void grayFilterGraysIcons() {
        // A one-pixel opaque red image; the grayed icon is drawn into a second ARGB image so the
        // pixel can be read back whatever kind of image the icon holds.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, Color.red.getRGB());
        ImageIcon gray = GrayFilter.createDisabledIcon(new ImageIcon(image));
        BufferedImage out = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(gray.getImage(), 0, 0, null);
        Color c = new Color(out.getRGB(0, 0));
        // The pixel must be gray, with equal red, green and blue, and lighter than 76 in each
        // channel.
        assertTrue(c.getRed() == c.getGreen() && c.getGreen() == c.getBlue() && c.getRed() > 76, c.toString());
    }

    /**
     * Incremented only through count; after two actionPerformed calls, the second one made while
     * disabled, it is expected to be 1.
     */
    public int calls;

    public void count() {
        calls++;
    }

    @Test
    void genericActionInvokesMethodOrFunction() {
        // The name goes to Action.NAME and the Property supplies SHORT_DESCRIPTION, as the
        // getValue checks show.
        Action byMethod = new GenericAction("Count", new Property(Action.SHORT_DESCRIPTION, "hint"),
                                            new MethodInvocation(this, "count"));
        List<Object> events = new ArrayList<>();
        // The one-argument Function receives the ActionEvent itself and records its command.
        Action byFunction = new GenericAction(new Function(1) {
            public Object invoke(Object event) {
                return events.add(((ActionEvent)event).getActionCommand());
            }
        });
        assertEquals("Count", byMethod.getValue(Action.NAME));
        assertEquals("hint", byMethod.getValue(Action.SHORT_DESCRIPTION));
        byMethod.actionPerformed(new ActionEvent(this, 0, "x"));
        byFunction.actionPerformed(new ActionEvent(this, 0, "y"));
        byMethod.setEnabled(false);
        // The action is disabled now, so this call is expected not to reach count.
        byMethod.actionPerformed(new ActionEvent(this, 0, "x"));
        assertEquals(1, calls);
        assertEquals("[y]", events.toString());
    }
}
