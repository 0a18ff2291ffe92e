/*
 * Shows a modal dialog with one InputElement's component above OK and Cancel buttons, and optional
 * text lines on top. Accept runs the optional InputValidator and, only if it passes, marks the
 * input accepted and disposes the dialog; cancel clears the flag and disposes. The static
 * getUserInput methods build the dialog, pack it, center it and block in show(), then return the
 * element's value, or null when the input was not accepted. Button icons are static and read in
 * setup, so they must be set before a dialog is constructed.
 */
package torn.gui.input;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.util.Property;
import torn.util.TextUtils;

public class InputDialog extends JDialog {
  /**
   * Both strokes are bound in setup with WHEN_IN_FOCUSED_WINDOW, so Enter accepts and Escape
   * cancels whichever child holds focus.
   */
  private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

  private final InputElement input;
  private InputValidator validator;
  /**
   * Set only by accept once validation passes; closing the window from its frame runs neither
   * accept nor cancel, so the flag stays false.
   */
  private boolean inputAccepted = false;
  private final JPanel pane = GUIUtils.createVerticalPanel();
  private JPanel textPane = null;

  public InputDialog(Frame owner, String title) {
    this(owner, title, InputElements.createStringInput());
  }
  public InputDialog(Dialog owner, String title) {
    this(owner, title, InputElements.createStringInput());
  }
  public InputDialog(Dialog owner, String title, InputElement input) {
    super(owner, title, true);
    this.input = input;
    setup();
  }
  public InputDialog(Frame owner, String title, InputElement input) {
    super(owner, title, true);
    this.input = input;
    setup();
  }

  private void setup() {
    ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
    // The action names this dialog's accept method by string, so renaming accept or cancel
    // requires changing these strings too.
    Action accept = new GenericAction(
      bundle.getString("ok"),
      new Property("SmallIcon", okIcon), new MethodInvocation(this, "accept")
    );
    Action cancel = new GenericAction(
      bundle.getString("cancel"),
      new Property("SmallIcon", cancelIcon),  new MethodInvocation(this, "cancel")
    );

    // Buttons
    JPanel buttonBar = GUIUtils.createButtonPanel(0, 0, 2);
    JButton okButton = GUIUtils.createButton(accept, true);
    JButton cancelButton = GUIUtils.createButton(cancel, true);
    buttonBar.add(okButton);
    buttonBar.add(cancelButton);
    buttonBar.setBorder(new EmptyBorder(2, 2, 2, 2));
    getRootPane().setDefaultButton(okButton);

    // The strut, input and strut order matters, because setText later inserts its text panel at
    // index 0, above the first strut.
    pane.add(Box.createVerticalStrut(6));
    pane.add(input.getComponent());
    pane.add(Box.createVerticalStrut(10));

    JPanel contentPane = new JPanel(new BorderLayout());
    contentPane.add(pane, BorderLayout.CENTER);
    contentPane.add(buttonBar, BorderLayout.SOUTH);
    contentPane.setBorder(new EmptyBorder(4, 4, 4, 4));
    setContentPane(contentPane);

    GUIUtils.addKeyBinding(pane, accept, ENTER, JComponent.WHEN_IN_FOCUSED_WINDOW);
    GUIUtils.addKeyBinding(pane, cancel, ESCAPE, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // Width is at least 220 pixels and height is unchanged: a preferred width of 150 becomes 220,
    // while 300 stays 300.
    return new Dimension(Math.max(size.width, 220), size.height);
  }

  /**
   * Each '\n'-separated line becomes one black label in a one-column grid, so "a\nb" shows two
   * rows; a later call replaces the labels in the same panel instead of adding a second one.
   */
  public void setText(String text) {
    boolean isAdded = textPane != null;
    if (!isAdded) {
      textPane = new JPanel(new GridLayout(0, 1, 0, 0)) {
        // Capping the maximum at the preferred size keeps the enclosing layout from stretching the
        // grid beyond its rows.
        public Dimension getMaximumSize() {
          return getPreferredSize();
        }
      };
    } else {
      textPane.removeAll();
    }
    String[] lines = TextUtils.split(text, '\n');
    for (int i = 0; i < lines.length; i++) {
      JLabel label = new JLabel(lines[i]);
      label.setForeground(Color.black);
      textPane.add(label);
    }
    if (!isAdded) {
      // The panel is added only on the first call; index 0 places it above the input component.
      pane.add(GUIUtils.centerHorizontally(textPane), 0);
    }
  }

  public void setInputValidator(InputValidator v) {
    this.validator = v;
  }

  /**
   * A failing validator returns early, leaving the dialog open and the flag unchanged so the user
   * can correct the input.
   */
  public void accept() {
    if (validator != null) {
      if (!validator.validate(input))
        return;
    }
    this.inputAccepted = true;
    dispose();
  }

  public void cancel() {
    this.inputAccepted = false;
    dispose();
  }

  public Object getValue() {
    return input.getValue();
  }

  public void setValue(Object object) {
    input.setValue(object);
  }

  public boolean isAccepted() {
    return inputAccepted;
  }

  public InputElement getInputElement() {
    return input;
  }

  /**
   * These icons are shared by every dialog constructed after they are set, since setup reads them
   * once per construction.
   */
  private static Icon okIcon = null;
  private static Icon cancelIcon = null;

  public static void setOkButtonIcon(Icon icon) {
    okIcon = icon;
  }

  public static void setCancelButtonIcon(Icon icon) {
    cancelIcon = icon;
  }

  public static String getUserInput(Component owner, String title) {
    return (String) getUserInput(owner, title, null, InputElements.createStringInput(), null);
  }

  public static String getUserInput(Component owner, String title, String text) {
    return (String) getUserInput(owner, title, text, InputElements.createStringInput(), null);
  }

  public static Object getUserInput(Component owner, String title, InputElement input) {
    return getUserInput(owner, title, null, input, null);
  }

  public static Object getUserInput(Component owner, String title, String text,
                                              InputElement input) {
    return getUserInput(owner, title, text, input, null);
  }

  public static Object getUserInput(Component owner, String title, InputElement input,
                                    InputValidator validator) {
    return getUserInput(owner, title, null, input, validator);
  }

  public static Object getUserInput(
    Component owner,
    String title,
    String text,
    InputElement input,
    InputValidator validator)
  {
    // A component that is not a window is resolved to its ancestor window; without a Frame or
    // Dialog owner the dialog gets no owner.
    Window parent = (owner instanceof Window)
      ? (Window)owner : SwingUtilities.windowForComponent(owner);
    InputDialog dialog;
    if (parent instanceof Frame)
      dialog = new InputDialog((Frame) parent, title, input);
    else if (parent instanceof Dialog)
      dialog = new InputDialog((Dialog) parent, title, input);
    else
      dialog = new InputDialog((Frame) null, title, input);

    if (validator != null) {
      dialog.setInputValidator(validator);
    }
    if (text != null) {
      dialog.setText(text);
    }
    dialog.pack();
    GUIUtils.centerOn(dialog, owner);
    dialog.show();
    // Null is returned both on cancel and when the element's own value is null, so callers cannot
    // tell the two apart.
    if (!dialog.isAccepted()) {
      return null;
    }
    return input.getValue();
  }
}
