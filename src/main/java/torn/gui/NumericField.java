/*
 * Implements a numeric input component: a text field whose document lets through only edits that
 * still parse as a number of one chosen type, with an optional spinner or calculator button beside
 * it. A NumericContext, picked from the number class, handles parsing, formatting, range checks
 * and stepping. NumericDocument sends each typed insertion or deletion through that context and,
 * on success, commits the text and the parsed number to the shared value field. setValue, the
 * up/down actions and the calculator go the other way: they set value and call updateContent,
 * which rewrites the whole text from it. Each change fires a ChangeEvent to registered listeners.
 */
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import torn.dynamic.MethodInvocation;
import torn.util.NumberRange;
import torn.util.ResourceManager;

/**
 * <code>NumericField</code> is a text field for displaying and entering numeric values.
 * It supports different numeric types. It is possible to specify an allowed range
 * of values and there also is a visual up/down control. Examples :
 *
 * <pre>
 *
 *     JPanel panel = new JPanel( new FlowLayout() );
 *
 *     // integer field with range from 0 to 100
 *
 *     NumericField field = new NumericField( Integer.class, NumericField.ALLOW_EDIT | NumericField.UP_DOWN_BUTTONS );
 *     field.setRange( new NumberRange( new Integer(0), new Integer(100) ) );
 *     field.setValue( new Integer(50) );
 *     panel.add( field );
 *
 *     // now use double type
 *     field = new NumericField( Double.class, NumericField.ALLOW_EDIT | NumericField.UP_DOWN_BUTTONS );
 *     field.setValue( new Double( 123 ) );
 *     panel.add( field );
 *
 *    // now use BigDecimalType
 *     field = new NumericField( BigDecimal.class, NumericField.ALLOW_EDIT | NumericField.UP_DOWN_BUTTONS | NumericField.STRICT_RANGE_CHECKING );
 *     field.setRange( new NumberRange( new BigDecimal(0), new BigDecimal(1) ) );
 *     field.setValue( new BigDecimal(0.5) );
 *     panel.add( field );
 *
 * </pre>
 * <p/>
 * Allowed NumericClasses are :
 * <p/>
 * java.lang.Integer
 * java.lang.Long
 * java.lang.Double
 * java.math.BigInteger
 * java.math.BigDecimal
 *
 * @see torn.util.NumberRange
 */
public class NumericField extends JComponent {

    /**
     * allow to edit numeric value as an ordinary text field
     * In edit mode character is inserted at cursor position without overwriting
     * character under cursor
     *
     * @see #OVERWRITE_EDIT
     */
    public static final int ALLOW_EDIT = 1;

    /**
     * controls for increasing/decreasing the value
     */
    public static final int UP_DOWN_BUTTONS = 2;

    /**
     * allow to edit numeric fields in overwriting mode
     */
    public static final int OVERWRITE_EDIT = 4;

    /**
     * prevent typing values outside allowed range
     */
    public static final int STRICT_RANGE_CHECKING = 8;

    /**
     * button showing calculator to enter value. This option is mutually exclusive with UP_DOWN_BUTTONS
     */
    public static final int CALCULATOR = 16;

    /**
     * Maximal number of digits after decimal point
     * -1 means any number
     * 0 means no digits after decimal point are accepted
     */
    private int maxDecimalDigits = -1;

    /**
     * Should fill decimal places with zeros if # of decimal digits is less than max
     */
    private boolean padWithZeros = false;

    /**
     * Decimal point character
     */
    private char decimalPointChar = '.';

    /**
     * Non-null only when UP_DOWN_BUTTONS is set; calculatorButton below is non-null only when
     * CALCULATOR is set, so any code touching either first checks the matching flag.
     */
    private Spinner spinner;
    private JButton calculatorButton;
    private JTextField textField;
    /**
     * Created by the field initializer, before the constructor body runs; its methods read
     * numericContext, so updateContent may only be called after the context has been assigned.
     */
    private NumericDocument document = new NumericDocument();
    private NumericContext numericContext;
    /**
     * Current number, always an instance of the context's number class or null after
     * setValue(null); NumericDocument and updateContent keep it in step with the text.
     */
    private Number value;

    private static final KeyStroke KEY_UP = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
    private static final KeyStroke KEY_DOWN = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    /**
     * Bit mask of the public option constants, fixed at construction; the layout, edit filtering
     * and key actions all read it.
     */
    private final int flags;

    /**
     * True only when every bit of option is set, so a combined mask such as ALLOW_EDIT |
     * OVERWRITE_EDIT (5) needs both options.
     */
    private boolean isFlagSet(int option) {
        return (flags & option) == option;
    }

    /**
     * Defaults to an editable field with spinner buttons.
     */
    public NumericField(Class NumericClass) {
        this(NumericClass, ALLOW_EDIT | UP_DOWN_BUTTONS);
    }

    /**
     * @param flags combination of ALLOW_EDIT, UP_DOWN_BUTTONS, OVERWRITE_EDIT, STRICT_RANGE_CHECKING, CALCULATOR
     */
    public NumericField(Class NumericClass, int flags) {
        // Assigned first because isFlagSet is used on the next line.
        this.flags = flags;
        // Both side controls at once are rejected, because layoutContainer and setEditable each
        // place or toggle only one of them.
        if (isFlagSet(CALCULATOR) && isFlagSet(UP_DOWN_BUTTONS))
            throw new IllegalArgumentException();
        // Goes through the overridden setLayout, which accepts only the shared defaultLayout
        // instance.
        setLayout(defaultLayout);
        // Matches the exact class, so any class not listed in createContext, such as Short, gives
        // null and the exception below.
        numericContext = createContext(NumericClass);
        if (numericContext == null)
            throw new IllegalArgumentException("Class " + NumericClass.getName() + " not supported");

        // Starts at the context's zero and writes it into the document before the text field uses
        // it, so a new Integer field shows "0" and a Double field "0.0".
        value = numericContext.getDefault();
        document.updateContent();
        textField = new JTextField();
        textField.setDocument(document);
        add(textField);

        if (isFlagSet(UP_DOWN_BUTTONS)) {
            // Spinner look follows the current look-and-feel ID; updateUI swaps it if the
            // look-and-feel changes later.
            if ("Metal".equals(UIManager.getLookAndFeel().getID()))
                spinner = new MetalSpinner(textField, upAction, downAction);
            else
                spinner = new DefaultSpinner(textField, upAction, downAction);
            add(spinner);
        } else if (isFlagSet(CALCULATOR)) {
            // Icon is loaded through ResourceManager; clicking opens the modal calculator dialog.
            calculatorButton = new AuxiliaryButton(textField, ResourceManager.getIcon("calculator.gif"));
            calculatorButton.setMargin(new Insets(0, 4, 0, 4));
            calculatorButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showCalculator();
                }
            });
            add(calculatorButton);
        }

        // Up and Down arrows step the value while any child has focus, even without spinner
        // buttons; the actions themselves do nothing when the field is not editable.
        GUIUtils.addKeyBinding(this, upAction, KEY_UP, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        GUIUtils.addKeyBinding(this, downAction, KEY_DOWN, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * One calculator pane is shared by every NumericField; getCalendarPane creates it lazily on
     * first use.
     */
    private static CalculatorPane __calculatorPane = null;

    private static CalculatorPane getCalendarPane() {
        if (__calculatorPane == null) {
            __calculatorPane = new CalculatorPane();
        }
        return __calculatorPane;
    }

    private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    private void showCalculator() {

        // Modal dialog owner is the enclosing Frame, or null when the field is not inside one.
        Frame owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);

        final CalculatorPane calculatorPane = getCalendarPane();
        // getValue(false) returns the stored value even when the text is empty or a lone minus; it
        // can still be null after setValue(null).
        final Number value = getValue(false);
        // The pane is shared, so it is cleared before the display is loaded with this field's
        // value.
        calculatorPane.clear();

        // An unlimited setting (-1) is passed to the calculator as 12 digits.
        calculatorPane.setMaxDecimalDigits(maxDecimalDigits != -1 ? maxDecimalDigits : 12);
        calculatorPane.setDecimalPointCharacter(decimalPointChar);
        if (value != null) {
            calculatorPane.setDisplayedValue(numericContext.toBigDecimal(value));
        }

        final JDialog dialog = new JDialog(owner, "", true);
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // OK closes the dialog only when the displayed number converts to this field's type and,
        // under strict checking, lies in range; otherwise the dialog stays open. An Integer field
        // rejects 3000000000 this way, because fromBigDecimal returns null past 31 bits.
        Action okAction = new ExtendedAction("ok") {
            public void actionPerformed(ActionEvent e) {
                BigDecimal value = calculatorPane.getDisplayedValue();
                if (value != null) {
                    Number newValue = numericContext.fromBigDecimal(value);
                    if (newValue == null || (isFlagSet(STRICT_RANGE_CHECKING) && !numericContext.isWithinRange(newValue)))
                        return;
                    NumericField.this.setValue(newValue);
                    dialog.dispose();
                }
            }
        };

        // Cancel disposes the dialog through a reflective call, leaving the field's value
        // unchanged.
        Action cancelAction = new GenericAction("cancel", new MethodInvocation(dialog, "dispose", null));

        // Button labels come from the "ok" and "cancel" keys of the torn/text/dialogs bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("torn/text/dialogs");
        JButton okButton = GUIUtils.createButton(bundle.getString("ok"));
        okButton.addActionListener(okAction);
        JButton cancelButton = GUIUtils.createButton(bundle.getString("cancel"));
        cancelButton.addActionListener(cancelAction);

        JPanel buttonPane = GUIUtils.createButtonPanel(0, 0, 2);
        buttonPane.add(okButton);
        buttonPane.add(cancelButton);
        buttonPane.setBorder(new EmptyBorder(4, 0, 0, 0));

        // Enter reaches okAction both as the default button and through the explicit binding;
        // Escape triggers cancel.
        dialog.getRootPane().setDefaultButton(okButton);
        GUIUtils.addKeyBinding(dialog.getRootPane(), cancelAction, ESCAPE, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        GUIUtils.addKeyBinding(dialog.getRootPane(), okAction, ENTER, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        JPanel pane = new JPanel(new BorderLayout());
        pane.add(calculatorPane, BorderLayout.CENTER);
        pane.add(buttonPane, BorderLayout.SOUTH);
        pane.setBorder(new EmptyBorder(6, 6, 6, 6));
        dialog.setContentPane(pane);

        // Packed before it is centred on the calculator button; show blocks until the dialog is
        // disposed, since it is modal.
        dialog.pack();
        GUIUtils.centerOn(dialog, calculatorButton);
        dialog.show();
    }

    /**
     * Maps exactly five classes to their contexts; any other class returns null, which the
     * constructor turns into an exception.
     */
    private NumericContext createContext(Class NumericClass) {
        if (NumericClass == Integer.class)
            return new IntegerContext();
        if (NumericClass == BigDecimal.class)
            return new BigDecimalContext();
        if (NumericClass == BigInteger.class)
            return new BigIntegerContext();
        if (NumericClass == Double.class)
            return new DoubleContext();
        if (NumericClass == Long.class)
            return new LongContext();
        return null;
    }

    /**
     * Sizes come only from the text field's preferred size, leaving a square of field height for
     * the side control plus 20 pixels. With a 100x20 text field, preferred is 140x20, minimum
     * 40x20, and maximum is unbounded in width but 20 high.
     */
    static final class Layout implements LayoutManager2 {

        public void addLayoutComponent(Component comp, Object constraints) {
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension minimumLayoutSize(Container parent) {
            Dimension size = ((NumericField) parent).textField.getPreferredSize();
            return new Dimension(20 + size.height, size.height);
        }

        public Dimension preferredLayoutSize(Container parent) {
            Dimension size = ((NumericField) parent).textField.getPreferredSize();
            return new Dimension(20 + size.width + size.height, size.height);
        }

        public Dimension maximumLayoutSize(Container parent) {
            Dimension size = ((NumericField) parent).textField.getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, size.height);
        }

        /**
         * Placement is done by NumericField itself, which knows which side control exists and
         * whether the field is editable.
         */
        public void layoutContainer(Container parent) {
            ((NumericField) parent).layoutContainer();
        }

        public void invalidateLayout(Container parent) {
        }

        public float getLayoutAlignmentX(Container parent) {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container parent) {
            return 0.5f;
        }
    }

    /**
     * One stateless instance serves every field; setLayout compares against it by identity.
     */
    private static final LayoutManager defaultLayout = new Layout();

    /**
     * Any other layout throws, because Layout casts its container to NumericField and positions
     * the private children.
     */
    public void setLayout(LayoutManager layout) {
        if (layout != defaultLayout)
            throw new IllegalArgumentException("Custom layouts not allowed");
        super.setLayout(layout);
    }

    /**
     * With a 150x22 component and a spinner, the spinner is a 22x22 square at x=128 and the text
     * field is 128 wide. The calculator button takes its minimum width instead. When not editable,
     * only the text field is positioned, over the full width.
     */
    void layoutContainer() {
        Dimension size = getSize();
        if (isFlagSet(UP_DOWN_BUTTONS) && editable) {
            int spinnerWidth = size.height;
            textField.setBounds(0, 0, size.width - spinnerWidth, size.height);
            spinner.setBounds(size.width - spinnerWidth, 0, spinnerWidth, size.height);
        } else if (isFlagSet(CALCULATOR) && editable) {
            Dimension buttonSize = calculatorButton.getMinimumSize();
            textField.setBounds(0, 0, size.width - buttonSize.width, size.height);
            calculatorButton.setBounds(size.width - buttonSize.width, 0, buttonSize.width, size.height);
        } else
            textField.setBounds(0, 0, size.width, size.height);
    }

    /**
     * Own copies of the two states, returned by the overridden getters below instead of the
     * inherited JComponent state.
     */
    private boolean enabled = true;
    private boolean editable = true;

    public boolean isEditable() {
        return editable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Calls revalidate because layoutContainer decides from editable whether the side control gets
     * space.
     */
    public void setEditable(boolean state) {
        if (state == editable)
            return;
        textField.setEditable(state);
        editable = state;
        if (isFlagSet(UP_DOWN_BUTTONS)) {
            spinner.setEnabled(state);
            revalidate();
        } else if (isFlagSet(CALCULATOR)) {
            calculatorButton.setEnabled(state);
            revalidate();
        }
    }

    /**
     * Returns early when nothing changes; the spinner follows the enabled state only when
     * UP_DOWN_BUTTONS is set.
     */
    public void setEnabled(boolean state) {
        if (state == enabled)
            return;
        textField.setEnabled(state);
        enabled = state;
        if (isFlagSet(UP_DOWN_BUTTONS))
            spinner.setEnabled(state);
    }

    /**
     * Bounds must be of the field's number class, because each context casts them; a null bound
     * means unbounded. The current value and text are left as they are.
     */
    public void setRange(NumberRange range) {
        numericContext.setRange(range);
    }

    /**
     * Amount must be of the field's number class and positive, which the contexts assert; the
     * spinner and arrow keys step by it.
     */
    public void setIncrementAmount(Number amount) {
        numericContext.setIncrementAmount(amount);
    }


    /**
     * @return null if field is empty or clear text contents in the field contains beginning of negative number
     */
    public final Number getValue() {
        return getValue(true);
    }

    /**
     * Returns parsed value or <code>null</code>
     *
     * @param allowNull if true then null will be returned for incomplete content (sole minus sign or empty field)
     *                  if false then current value is always returned.
     */
    public Number getValue(boolean allowNull) {
        // An empty text or a lone "-" still leaves value at the zero that parse returned for it.
        // With an Integer field that allows negatives, typing "-" gives getValue() null but
        // getValue(false) 0.
        return allowNull && incompleteContent() ? null : value;
    }

    /**
     * @return raw text from the text field
     */
    public String getTypedText() {
        try {
            // Whole document text as typed, which may differ from the formatted value, for example
            // "" or "-".
            return document.getText(0, document.getLength());
        } catch (BadLocationException ex) {
            throw new InternalError();
        }
    }

    public boolean isContentValid() {
        try {
            // False only for a lone "-"; unlike incompleteContent, an empty field counts as valid
            // here.
            return document.getLength() != 1 || !document.getText(0, 1).equals("-");
        } catch (BadLocationException ex) {
            throw new InternalError();
        }
    }

    private boolean incompleteContent() {
        try {
            return document.getLength() == 0 || (document.getLength() == 1 && document.getText(0, 1).equals("-"));
        } catch (BadLocationException ex) {
            throw new InternalError();
        }
    }

    /**
     * Focus goes to the inner text field, the only part that takes typing.
     */
    public void requestFocus() {
        textField.requestFocus();
    }

    /**
     * Null clears the text. Any other value must be an instance of the context's class but is not
     * range checked; it is formatted through updateContent, which may cut decimal digits, so
     * listeners are notified by updateContent and again here.
     */
    public void setValue(Number newValue) {
        if (newValue == null) {
            value = newValue;
            document.updateContent();
            fireStateChanged();
        } else {
            // For example, passing an Integer to a Double field throws here, before any state
            // changes.
            if (!numericContext.getNumberClass().isInstance(newValue))
                throw new IllegalArgumentException("Bad type of argument : " + newValue.getClass().getName() + ", should be instance of " + numericContext.getNumberClass().getName() + " class");
            value = newValue;
            document.updateContent();
            fireStateChanged();
        }
    }

    /**
     * With no value, steps to the context default only when that default is in range; with a range
     * of 5..10 and no value nothing happens. Otherwise it increments with clamping: an Integer at
     * 90 with step 30 and max 100 becomes 100.
     */
    private Action upAction = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            if (!editable) return;
            // Moves focus to the text so further arrow keys and typing go to this field.
            textField.requestFocus();
            if (value == null && numericContext.isWithinRange(numericContext.getDefault())) {
                value = numericContext.getDefault();
                document.updateContent();
                fireStateChanged();
                return;
            }
            if (value == null) return;
            value = numericContext.increment(value);
            document.updateContent();
            fireStateChanged();
        }
    };
    /**
     * Mirrors upAction: decrements instead, clamping at the range minimum.
     */
    private Action downAction = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            if (!editable) return;
            textField.requestFocus();
            if (value == null && numericContext.isWithinRange(numericContext.getDefault())) {
                value = numericContext.getDefault();
                document.updateContent();
                fireStateChanged();
                return;
            }
            if (value == null) return;
            value = numericContext.decrement(value);
            document.updateContent();
            fireStateChanged();
        }
    };

    //---------------------------------------------------
    //	 N u m e r i c D o c u m e n t
    //---------------------------------------------------
    final class NumericDocument extends PlainDocument {

        /**
         * Scratch buffer reused by insertString and remove to build the text an edit would
         * produce, before anything is changed.
         */
        final StringBuffer buf = new StringBuffer();

        /**
         * Rejects the whole insertion if any character fails; offset + i is each character's final
         * position, so a minus passes only when it would land at index 0.
         */
        public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
            // editing not allowed
            if (!isFlagSet(ALLOW_EDIT))
                return;
            // check all added characters
            int n = str.length();
            for (int i = 0; i < n; i++) {
                if (!numericContext.isCharAllowed(offset + i, str.charAt(i)))
                    return;
            }

            // strlen may shrink below if decimal digits must be cut from the inserted text.
            int strlen = str.length();
            // Overwrite mode replaces as many characters as were inserted: inserting "9" at offset
            // 1 of "123" gives "193", while insert mode gives "1923".
            if (isFlagSet(OVERWRITE_EDIT)) {
                // prepare current doc content and check what it will contain
                buf.setLength(0);
                buf.append(getText(0, offset)).append(str);
                if (getLength() > offset + strlen)
                    buf.append(getText(offset + strlen, getLength() - strlen - offset));
            } else {   // insertion doc content
                buf.setLength(0);
                buf.append(getText(0, offset)).append(str).append(getText(offset, getLength() - offset));
            }

            // check max decimal digits
            if (maxDecimalDigits != -1) {
                int decimalDigits = countDecimalDigits(buf);
                if (decimalDigits > maxDecimalDigits) {
                    int remove = decimalDigits - maxDecimalDigits;
                    if (remove > strlen)
                        return;
                    strlen -= remove;
                    str = str.substring(0, strlen);
                    buf.setLength(0);
                    if (isFlagSet(OVERWRITE_EDIT)) {
                        buf.append(getText(0, offset)).append(str);
                        if (getLength() > offset + strlen)
                            buf.append(getText(offset + strlen, getLength() - strlen - offset));
                    } else
                        buf.append(getText(0, offset)).append(str).append(getText(offset, getLength() - offset));
                    if (countDecimalDigits(buf) > maxDecimalDigits)
                        return;
                }
            }
            // check if result is not out of allowed range
            Number newValue = numericContext.parse(buf.toString());
            if (newValue == null || (isFlagSet(STRICT_RANGE_CHECKING) && !numericContext.isWithinRange(newValue)))
                return;

            // Replaced characters are removed through super, bypassing this class's remove, which
            // does nothing in overwrite mode; near the end only the characters that exist are
            // removed.
            if (isFlagSet(OVERWRITE_EDIT)) {
                if (getLength() > offset + strlen)
                    super.remove(offset, strlen);
                else
                    super.remove(offset, getLength() - offset);
            }
            super.insertString(offset, str, attributes);
            // Value is the parsed candidate, so deleting to "" or "-" leaves it at zero.
            value = newValue;
            fireStateChanged();
        }

        /**
         * Deletion does nothing when editing is off or in overwrite mode. Otherwise the text left
         * after it must still parse and, under strict checking, stay in range: with range 10..99,
         * deleting the 5 from "15" would leave "1" and is refused.
         */
        public void remove(int offset, int len) throws BadLocationException {
            if (!isFlagSet(ALLOW_EDIT) || isFlagSet(OVERWRITE_EDIT))
                return;
            buf.setLength(0);
            buf.append(getText(0, offset)).append(getText(offset + len, getLength() - (offset + len)));
            Number newValue = numericContext.parse(buf.toString());
            if (newValue == null || (isFlagSet(STRICT_RANGE_CHECKING) && !numericContext.isWithinRange(newValue)))
                return;

            super.remove(offset, len);
            value = newValue;
            fireStateChanged();
        }

        /**
         * Rewrites the text from value through super methods, so the edit filter and ALLOW_EDIT do
         * not apply and any value set in code appears; null leaves the text empty.
         */
        public void updateContent() {
            try {

                if (getLength() > 0)
                    super.remove(0, getLength());
                if (value != null) {
                    String str = numericContext.format(value);
                    // check decimal digits
                    if (maxDecimalDigits != -1 && str.indexOf('E') == -1) {
                        int decimalDigits = countDecimalDigits(str);
                        if (decimalDigits > maxDecimalDigits) {
                            str = str.substring(0, str.length() - (decimalDigits - maxDecimalDigits));
                            value = numericContext.parse(str);
                        } else {
                            if (padWithZeros && decimalDigits < maxDecimalDigits) {
                                str = appendZeros(str, maxDecimalDigits - decimalDigits);
                            }
                        }

                    }
                    super.insertString(0, str, null);
                }

                // Fires on every refresh, including the one in the constructor, before any
                // listener can be registered.
                fireStateChanged();
            } catch (BadLocationException ex) {
                throw new InternalError();
            }
        }
    }

    /**
     * Adds the decimal point when absent, then n zeros: "7" with n = 2 gives "7.00".
     */
    private String appendZeros(String str, int n) {
        StringBuffer buf = new StringBuffer(str.length() + n + 1);
        buf.append(str);
        if (str.indexOf(decimalPointChar) == -1)
            buf.append(decimalPointChar);
        while (--n >= 0)
            buf.append('0');
        return buf.toString();
    }

    /**
     * Counts every character after the first decimal point: "1.25" gives 2, "12" gives 0.
     */
    private int countDecimalDigits(StringBuffer buf) {
        int decimalPointIndex = indexOf(buf, decimalPointChar);
        if (decimalPointIndex != -1)
            return buf.length() - 1 - decimalPointIndex;
        return 0;
    }

    /**
     * Same count for a String, used when formatting in updateContent.
     */
    private int countDecimalDigits(String str) {
        int decimalPointIndex = str.indexOf(decimalPointChar);
        if (decimalPointIndex != -1)
            return str.length() - 1 - decimalPointIndex;
        return 0;
    }

    /**
     * Linear search for a character, used for the StringBuffer form of the count.
     */
    private static int indexOf(StringBuffer buf, int c) {
        int len = buf.length();
        for (int i = 0; i < len; i++) {
            if (buf.charAt(i) == c) return i;
        }
        return -1;
    }

    //------------------------------------
    //	 N u m e r i c C o n t e x t
    //------------------------------------
    static abstract class NumericContext {

        public abstract Class getNumberClass();

        public abstract Number getDefault();

        public abstract void setRange(NumberRange range);

        public abstract void setIncrementAmount(Number amount);

        public abstract boolean isCharAllowed(int atPos, char c);

        public abstract Number parse(String str);

        public abstract String format(Number number);

        public abstract boolean isWithinRange(Number number);

        public abstract Number increment(Number number);

        public abstract Number decrement(Number number);

        public abstract BigDecimal toBigDecimal(Number value);

        public abstract Number fromBigDecimal(BigDecimal value);
    }

    //-------------------------------
    //	 I n t e g e r C o n t e x t
    //------------------------------
    static final class IntegerContext extends NumericContext {

        int min = Integer.MIN_VALUE;
        int max = Integer.MAX_VALUE;
        int increment = 1;

        public Class getNumberClass() {
            return Integer.class;
        }

        public Number getDefault() {
            return new Integer(0);
        }

        public void setRange(NumberRange range) {
            min = range.getMin() == null ? Integer.MIN_VALUE : ((Integer) range.getMin()).intValue();
            max = range.getMax() == null ? Integer.MAX_VALUE : ((Integer) range.getMax()).intValue();
            assert min <= max : "min > max";
        }

        public void setIncrementAmount(Number amount) {
            increment = ((Integer) amount).intValue();
            assert increment > 0;
        }

        /**
         * Minus is allowed only at index 0 and only when the minimum is negative; no decimal point
         * is accepted.
         */
        public boolean isCharAllowed(int atPos, char c) {
            if (c == '-')
                return min < 0 && atPos == 0;
            else
                return (c >= '0' && c <= '9');
        }

        /**
         * When the minimum is not negative, "-" reaches parseInt and gives null; "3000000000" also
         * gives null, through NumberFormatException.
         */
        public Number parse(String str) {
            if ((min < 0 && str.equals("-")) || str.equals("")) return new Integer(0);
            try {
                return new Integer(Integer.parseInt(str));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public boolean isWithinRange(Number number) {
            int value = ((Integer) number).intValue();
            return value >= min && value <= max;
        }

        /**
         * Result is clamped to max; decrement below clamps to min.
         */
        public Number increment(Number number) {
            int value = ((Integer) number).intValue();
            value += increment;
            if (value > max) value = max;
            return new Integer(value);
        }

        public Number decrement(Number number) {
            int value = ((Integer) number).intValue();
            value -= increment;
            if (value < min) value = min;
            return new Integer(value);
        }

        public String format(Number val) {
            return val.toString();
        }

        public BigDecimal toBigDecimal(Number value) {
            return BigDecimal.valueOf(((Integer) value).intValue());
        }

        /**
         * toBigInteger drops the fraction toward zero (3.9 gives 3, -3.9 gives -3). bitLength
         * excludes the sign, so the limit of 31 admits -2147483648 but rejects 2147483648, which
         * has 32.
         */
        public Number fromBigDecimal(BigDecimal value) {
            BigInteger i = value.toBigInteger();
            if (i.bitLength() > 31) return null;
            return new Integer(i.intValue());
        }
    }

    //-------------------------------
    //	 L o n g C o n t e x t
    //-------------------------------
    static final class LongContext extends NumericContext {
        long min = Long.MIN_VALUE;
        long max = Long.MAX_VALUE;
        long increment = 1;

        public Class getNumberClass() {
            return Long.class;
        }

        public Number getDefault() {
            return new Long(0);
        }

        public void setRange(NumberRange range) {
            min = range.getMin() == null ? Long.MIN_VALUE : ((Long) range.getMin()).longValue();
            max = range.getMax() == null ? Long.MAX_VALUE : ((Long) range.getMax()).longValue();
            assert min <= max : "min > max";
        }

        public void setIncrementAmount(Number amount) {
            increment = ((Long) amount).longValue();
            assert increment > 0;
        }

        public boolean isCharAllowed(int atPos, char c) {
            if (c == '-')
                return min < 0 && atPos == 0;
            else
                return (c >= '0' && c <= '9');
        }

        public Number parse(String str) {
            if ((min < 0 && str.equals("-")) || str.equals("")) return new Long(0);
            try {
                return new Long(Long.parseLong(str));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public boolean isWithinRange(Number number) {
            long value = ((Long) number).longValue();
            return value >= min && value <= max;
        }

        public Number increment(Number number) {
            long value = ((Long) number).longValue();
            value += increment;
            if (value > max) value = max;
            return new Long(value);
        }

        public Number decrement(Number number) {
            long value = ((Long) number).longValue();
            value -= increment;
            if (value < min) value = min;
            return new Long(value);
        }

        public String format(Number val) {
            return val.toString();
        }

        public BigDecimal toBigDecimal(Number value) {
            return BigDecimal.valueOf(((Long) value).longValue());
        }

        public Number fromBigDecimal(BigDecimal value) {
            BigInteger i = value.toBigInteger();
            if (i.bitLength() > 63) return null;
            return new Long(i.longValue());
        }
    }

    //-------------------------------
    //	 D o u b l e C o n t e x t
    //------------------------------
    final class DoubleContext extends NumericContext {
        /**
         * Lowest default is -Double.MAX_VALUE, the most negative finite double.
         */
        double min = -Double.MAX_VALUE;
        double max = Double.MAX_VALUE;
        double increment = 1;

        public Class getNumberClass() {
            return Double.class;
        }

        public Number getDefault() {
            return new Double(0);
        }

        public void setRange(NumberRange range) {
            min = range.getMin() == null ? -Double.MAX_VALUE : ((Double) range.getMin()).doubleValue();
            max = range.getMax() == null ? Double.MAX_VALUE : ((Double) range.getMax()).doubleValue();
            assert min <= max : "min > max";
        }

        public void setIncrementAmount(Number amount) {
            increment = ((Double) amount).doubleValue();
            assert increment > 0;
        }

        public boolean isCharAllowed(int atPos, char c) {
            if (c == '-')
                return min < 0 && atPos == 0;
            else
                return (c >= '0' && c <= '9') || (c == decimalPointChar);
        }

        /**
         * Double.toString uses '.', which is swapped for the configured character: 1.5 with ','
         * shows as "1,5".
         */
        public String format(Number val) {
            String str = val.toString();
            if (decimalPointChar != '.')
                str = str.replace('.', decimalPointChar);
            return str;
        }

        /**
         * Reverses the swap so Double can parse "1,5" as 1.5.
         */
        public Number parse(String str) {
            if ((min < 0 && str.equals("-")) || str.equals("")) return new Double(0);
            try {
                if (decimalPointChar != '.') {
                    str = str.replace(decimalPointChar, '.');
                }
                return new Double(str);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public boolean isWithinRange(Number number) {
            double value = ((Double) number).doubleValue();
            return value >= min && value <= max;
        }

        public Number increment(Number number) {
            double value = ((Double) number).doubleValue();
            value += increment;
            if (value > max) value = max;
            return new Double(value);
        }

        public Number decrement(Number number) {
            double value = ((Double) number).doubleValue();
            value -= increment;
            if (value < min) value = min;
            return new Double(value);
        }

        /**
         * Builds the exact binary value of the double, so 0.1 becomes a long expansion before the
         * calculator shows it.
         */
        public BigDecimal toBigDecimal(Number value) {
            return new BigDecimal(((Double) value).doubleValue());
        }

        /**
         * Never returns null, so the calculator's OK only checks the range for Double fields.
         */
        public Number fromBigDecimal(BigDecimal value) {
            return new Double(value.doubleValue());
        }
    }

    //---------------------------------------
    //	 B i g D e c i m a l C o n t e x t
    //---------------------------------------
    private static final BigDecimal ZERO = new BigDecimal(0);
    private static final BigDecimal ONE = new BigDecimal(1);

    /**
     * Not static, for the same decimalPointChar reason as DoubleContext; null bounds mean
     * unbounded.
     */
    final class BigDecimalContext extends NumericContext {
        BigDecimal min = null;
        BigDecimal max = null;
        BigDecimal increment = ONE;

        public Class getNumberClass() {
            return BigDecimal.class;
        }

        public Number getDefault() {
            return ZERO;
        }

        public void setRange(NumberRange range) {
            min = (BigDecimal) range.getMin();
            max = (BigDecimal) range.getMax();
            assert min == null || max == null || min.compareTo(max) <= 0 : "min > max";
        }

        public void setIncrementAmount(Number amount) {
            increment = (BigDecimal) amount;
            assert increment.compareTo(ZERO) > 0;
        }

        /**
         * Minus is allowed at index 0 when there is no minimum or it is negative; the exponent
         * letter can never be typed.
         */
        public boolean isCharAllowed(int atPos, char c) {
            if (c == '-')
                return atPos == 0 && (min == null || min.compareTo(ZERO) < 0);
            else {
                return (c >= '0' && c <= '9') || (c == decimalPointChar);
            }
        }

        public String format(Number val) {
            String str = val.toString();
            if (decimalPointChar != '.')
                str = str.replace('.', decimalPointChar);
            return str;
        }

        /**
         * With a non-negative minimum, "-" reaches the BigDecimal constructor and gives null.
         */
        public Number parse(String str) {
            if ((min == null || min.compareTo(ZERO) < 0) && str.equals("-") || str.equals(""))
                return ZERO;
            try {
                if (decimalPointChar != '.')
                    str = str.replace(decimalPointChar, '.');
                return new BigDecimal(str);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public boolean isWithinRange(Number number) {
            BigDecimal value = (BigDecimal) number;
            return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
        }

        /**
         * add and subtract return new objects; results are clamped to a bound when it exists.
         */
        public Number increment(Number number) {
            BigDecimal value = ((BigDecimal) number).add(increment);
            if (max != null && value.compareTo(max) > 0) value = max;
            return value;
        }

        public Number decrement(Number number) {
            BigDecimal value = ((BigDecimal) number).subtract(increment);
            if (min != null && value.compareTo(min) < 0) value = min;
            return value;
        }

        public BigDecimal toBigDecimal(Number value) {
            return (BigDecimal) value;
        }

        public Number fromBigDecimal(BigDecimal value) {
            return value;
        }
    }

    //---------------------------------------
    //	 B i g I n t e g e r C o n t e x t
    //---------------------------------------
    static final class BigIntegerContext extends NumericContext {
        BigInteger min = null;
        BigInteger max = null;
        BigInteger increment = BigInteger.ONE;

        public Class getNumberClass() {
            return BigInteger.class;
        }

        public Number getDefault() {
            return BigInteger.ZERO;
        }

        public void setRange(NumberRange range) {
            min = (BigInteger) range.getMin();
            max = (BigInteger) range.getMax();
            assert min == null || max == null || min.compareTo(max) <= 0 : "min > max";
        }

        public void setIncrementAmount(Number amount) {
            increment = (BigInteger) amount;
            assert increment.compareTo(BigInteger.ZERO) > 0;
        }

        public boolean isCharAllowed(int atPos, char c) {
            if (c == '-')
                return atPos == 0 && (min == null || min.compareTo(BigInteger.ZERO) < 0);
            else
                return (c >= '0' && c <= '9');
        }

        public String format(Number val) {
            return val.toString();
        }

        public Number parse(String str) {
            if ((min == null || min.compareTo(BigInteger.ZERO) < 0) && str.equals("-") || str.equals(""))
                return BigInteger.ZERO;
            try {
                return new BigInteger(str);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public boolean isWithinRange(Number number) {
            BigInteger value = (BigInteger) number;
            return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
        }

        public Number increment(Number number) {
            BigInteger value = ((BigInteger) number).add(increment);
            if (max != null && value.compareTo(max) > 0) value = max;
            return value;
        }

        public Number decrement(Number number) {
            BigInteger value = ((BigInteger) number).subtract(increment);
            if (min != null && value.compareTo(min) < 0) value = min;
            return value;
        }

        public BigDecimal toBigDecimal(Number value) {
            return new BigDecimal((BigInteger) value);
        }

        /**
         * toBigInteger drops any fraction, so 2.7 from the calculator becomes 2.
         */
        public Number fromBigDecimal(BigDecimal value) {
            return value.toBigInteger();
        }
    }

    /**
     * Returns internal text field
     */
    public JTextField getTextComponent() {
        // Gives direct access to the inner text field; its document is the filtering
        // NumericDocument.
        return textField;
    }

    /**
     * Sets whether decimal places are filled with zeros up to the maximal number of decimal digits
     */
    public void setPadWithZeros(boolean value) {
        // Takes effect at the next updateContent; the current text is not reformatted.
        padWithZeros = value;
    }

    /**
     * Returns whether decimal places are filled with zeros up to the maximal number of decimal digits
     */
    public boolean getPadWithZeros() {
        return padWithZeros;
    }

    /**
     * Maximal number of digits after decimal point. Default value is -1 which means any number of digits is allowed.
     * if 0 is specified then no digits after decimal point are allowed.
     */
    public void setMaxDecimalDigits(int value) {
        // Values below -1 are rejected; the new limit applies to later edits and refreshes, and
        // the current text is kept.
        if (value < -1)
            throw new IllegalArgumentException();
        if (maxDecimalDigits != value) {
            maxDecimalDigits = value;
        }
    }

    /**
     * Max number of allowed decimal digits. -1 means any number.
     */
    public int getMaxDecimalDigits() {
        return maxDecimalDigits;
    }

    /**
     * Set decimal point character
     */
    public void setDecimalPointCharacter(char c) {
        // Read by the Double and BigDecimal contexts and by the digit counting; existing text is
        // not converted.
        decimalPointChar = c;
    }

    /**
     * Returns decimal point character
     */
    public char getDecimalPointCharacter() {
        return decimalPointChar;
    }

    public void setHorizontalAlignment(int alignment) {
        textField.setHorizontalAlignment(alignment);
    }

    public int getHorizontalAlignment() {
        return textField.getHorizontalAlignment();
    }

    /**
     * Select all contents
     */
    public void selectAll() {
        textField.selectAll();
    }

    public void addChangeListener(ChangeListener l) {
        // Stored in JComponent's inherited listenerList, keyed by ChangeListener.class.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent e = null;
        // The list holds class/listener pairs, walked from the end; one event is created lazily
        // and shared by every listener.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (e == null)
                    e = new ChangeEvent(this);
                ((ChangeListener) listeners[i + 1]).stateChanged(e);
            }
        }
    }

    /**
     * Replaces the spinner only when its type no longer matches the look-and-feel, keeping the
     * same text field and actions.
     */
    public void updateUI() {
        if (isFlagSet(UP_DOWN_BUTTONS)) {
            boolean metal = "Metal".equals(UIManager.getLookAndFeel().getID());
            if (metal != spinner instanceof MetalSpinner) {   // mixed types
                remove(spinner);
                if (metal)
                    spinner = new MetalSpinner(textField, upAction, downAction);
                else
                    spinner = new DefaultSpinner(textField, upAction, downAction);
                add(spinner);
                revalidate();
            }
        }
    }

}
