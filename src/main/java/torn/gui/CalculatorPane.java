package torn.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import torn.util.Function;
import torn.util.GenericActionListener;
import torn.util.ResourceManager;

//------------------------------------------------------------- CalculatorPane
/**
 *  JPanel providing a simple calculator with configurable decimal precision.
 */
//------------------------------------------------------------- CalculatorPane
public class CalculatorPane extends JPanel
{
	//--------------------------------------------------------- Fields
	private int maxDecimalDigits  = 12;
	private char decimalPointChar = '.';

	private static final BigDecimal ZERO = BigDecimal.valueOf(0);
	private static final BigDecimal ONE  = BigDecimal.valueOf(1);

	private Function lastOperation;
	private BigDecimal previousValue  = null;
	private BigDecimal currentValue   = ZERO;
	/**
	 * 0 means no operator is pending; otherwise it holds the operator character.
	 */
	private int lastArithmeticOperand = 0;
	/**
	 * True once a separator has been typed, even if no fraction digit follows yet.
	 */
	private boolean wasDot         = false;
	/**
	 * When true, the next digit or dot replaces currentValue instead of extending it.
	 */
	private boolean startNewValue  = false;
	private final JTextField display = new Display();
	private final JButton dotButton;

	//--------------------------------------------------------- Constructors
	/**
	 * Creates new CalculatorPane
	 */
	public CalculatorPane()
	{
		super(new GridBagLayout());

		display.setEditable(false);
		display.setBorder(new EtchedBorder());
		display.setBackground(Color.white);
		display.setHorizontalAlignment(SwingConstants.RIGHT);
		displayValue();

		JPanel pane1 = new JPanel(new GridLayout(4, 3, 0, 0));
		pane1.add(createDigitButton(7));
		pane1.add(createDigitButton(8));
		pane1.add(createDigitButton(9));
		pane1.add(createDigitButton(4));
		pane1.add(createDigitButton(5));
		pane1.add(createDigitButton(6));
		pane1.add(createDigitButton(1));
		pane1.add(createDigitButton(2));
		pane1.add(createDigitButton(3));
		pane1.add(createOperationButton("±", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) { negate(); }
		}));
		pane1.add(createDigitButton(0));
		pane1.add(dotButton = createOperationButton(".", '.', new ActionListener() {
			public void actionPerformed(ActionEvent e) { dot(); }
		}));

		JPanel pane2 = new JPanel(new GridLayout(4, 2, 0, 0));
		pane2.add(createOperationButton("/",               '/', arithmeticOperation('/')));
		pane2.add(createOperationButton("calculator/sqrt.gif", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) { sqrt(); }
		}));
		pane2.add(createOperationButton("*",               '*', arithmeticOperation('*')));
		pane2.add(createOperationButton("%",               '%', new ActionListener() {
			public void actionPerformed(ActionEvent e) { percent(); }
		}));
		pane2.add(createOperationButton("-",               '-', arithmeticOperation('-')));
		pane2.add(createOperationButton("1/x", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) { invert(); }
		}));
		pane2.add(createOperationButton("+",               '+',       arithmeticOperation('+')));
		pane2.add(createOperationButton("=",               KeyEvent.VK_EQUALS, new ActionListener() {
			public void actionPerformed(ActionEvent e) { perform(); }
		}));

		JPanel pane3 = new JPanel(new GridLayout(1, 2, 0, 0));
		pane3.add(createSpecialOperationButton("calculator/back.gif", KeyEvent.VK_BACK_SPACE, new ActionListener() {
			public void actionPerformed(ActionEvent e) { backspace(); }
		}));
		pane3.add(createSpecialOperationButton("CE",               KeyEvent.VK_DELETE, new GenericActionListener(this, "clearDisplayedValue")));
		pane3.add(createSpecialOperationButton("C", 0, new GenericActionListener(this, "clear")));

		GridBagConstraints bag = new GridBagConstraints();
		bag.insets = new Insets(2, 2, 2, 2);
		bag.ipady  = 4;
		bag.fill   = GridBagConstraints.BOTH;
		// The display spans both columns. The keypad and operator panels share row 2.
		bag.gridwidth  = 2;
		bag.gridheight = 1;
		bag.gridx = 0;
		bag.gridy = 0;
		add(display, bag);

		bag.ipadx = 0;
		bag.fill  = GridBagConstraints.NONE;
		bag.gridx = 0;
		bag.gridy = 1;
		add(pane3, bag);

		bag.gridwidth = 1;
		bag.gridx = 0;
		bag.gridy = 2;
		add(pane1, bag);

		bag.gridx = 1;
		bag.gridy = 2;
		add(pane2, bag);
	}

	//--------------------------------------------------------- Display area

	//------------------------------------------------------------- Display
	/**
	 * Display area with key bindings intercepted.
	 */
	//------------------------------------------------------------- Display
	final class Display extends JTextField
	{
		Display() { }

		/**
		 * Intercepts all key events and handles resulting key stroke using key bindings defined in
		 * the container panel.
		 */
		protected void processKeyEvent(KeyEvent e)
		{
			KeyStroke ks;

			// Typed events map to character key strokes, matching the bindings built from
			// characters in createButton. Press and release events map to key-code strokes, with
			// onKeyRelease set for releases.
			if (e.getID() == KeyEvent.KEY_TYPED) ks = KeyStroke.getKeyStroke(e.getKeyChar());
			else ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), e.getID() != KeyEvent.KEY_PRESSED);

			// Bindings are looked up in the panel's map, so keys typed while the read-only field
			// has focus still drive the buttons. The event is consumed only when an action is
			// found.
			InputMap inputMap = CalculatorPane.this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			Object key = inputMap.get(ks);
			if (key != null)
			{
				ActionMap actionMap = CalculatorPane.this.getActionMap();
				Action action = actionMap.get(key);
				if (action != null)
				{
					// The bound actions only click a button, so a null event is enough here.
					action.actionPerformed(null);
					e.consume();
				}
			}
			if (!e.isConsumed()) super.processKeyEvent(e);
		}
	}

	//------------------------------------------------------------- SmallButton
	/**
	 * Little button with zeroed margin.
	 */
	//------------------------------------------------------------- SmallButton
	final static class SmallButton extends JButton
	{
		//--------------------------------------------------------- Fields
		final static Insets margin  = new Insets(0, 0, 0, 0);
		final boolean isLong;
		Dimension prefSize = null;

		//--------------------------------------------------------- Constructors
		/**
		 * Creates new SmallButton with specified label.
		 */
		SmallButton(String text)
		{ this(text, false); }

		/**
		 * Creates new SmallButton with specified icon.
		 * @param isLong whether to shape button as if used in a row of several buttons.
		 */
		SmallButton(Icon icon, boolean isLong)
		{
			super(icon);
			this.isLong = isLong;
			setMargin(margin);
			// Clicking does not take focus, so keystrokes keep going to the display.
			setRequestFocusEnabled(false);
			setFocusPainted(false);
		}

		/**
		 * Creates new SmallButton with specified label.
		 * @param isLong whether to shape button as if used in a row of several buttons.
		 */
		SmallButton(String text, boolean isLong)
		{
			super(text);
			this.isLong = isLong;
			setMargin(margin);
			setRequestFocusEnabled(false);
			setFocusPainted(false);
		}

		/**
		 * Returns preferred size.
		 */
		public Dimension getMinimumSize()
		{ return getPreferredSize(); }

		/**
		 * Returns preferred size.
		 */
		public Dimension getMaximumSize()
		{ return getPreferredSize(); }

		/**
		 * Returns preferred size.
		 */
		public Dimension getPreferredSize()
		{
			if (prefSize == null)
			{
				Font font = getFont();
				// Needs the button's graphics context, which is available once the button is
				// displayable.
				int height = getGraphics().getFontMetrics(font).getHeight();
				// Button height is the font line height times 14/8, so 16 gives 28. Long buttons
				// are 3/2 as wide, so 42. The size is cached after the first call.
				height = height * 14 / 8;
				prefSize = new Dimension(isLong ? 3*height/2 : height, height);
			}
			return prefSize;
		}

		/**
		 * Not focus traversable.
		 */
		public boolean isFocusTraversable()
		{ return false; }
	}

	//--------------------------------------------------------- Factory methods

	/**
	 * Creates new button for typing digits.
	 */
	private JButton createDigitButton(int digit)
	{ return createButton(String.valueOf(digit), KeyEvent.VK_0 + digit, pressDigitOperation(digit), false); }

	/**
	 * Creates new button for special calculator operations, like clearing display area or backspace key.
	 */
	private JButton createSpecialOperationButton(String displayStr, int mnemonic, ActionListener operation)
	{ return createButton(displayStr, mnemonic, operation, true); }

	/**
	 * Creates new button for calculator operations, like performing calculations.
	 */
	private JButton createOperationButton(String displayStr, int mnemonic, ActionListener operation)
	{ return createButton(displayStr, mnemonic, operation, false); }

	private JButton createButton(String displayStr, int mnemonic, ActionListener operation, boolean special)
	{
		JButton button;
		if (displayStr.endsWith(".gif"))
		{ button = new SmallButton(ResourceManager.getIcon(displayStr), special); }
		else { button = new SmallButton(displayStr, special); }
		button.addActionListener(operation);

		// A mnemonic of 0 means the button has no keyboard binding.
		if (mnemonic != 0)
		{
			KeyStroke keyStroke;
			switch (mnemonic)
			{
				// Backspace and Delete are bound as key codes, not as typed characters.
				case KeyEvent.VK_BACK_SPACE: keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0); break;
				case KeyEvent.VK_DELETE:     keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);     break;
				// The remaining mnemonics are characters typed by the user. VK_0 + digit equals
				// '0' + digit, and VK_EQUALS equals '='.
				default: keyStroke = KeyStroke.getKeyStroke((char)mnemonic);
			}
			GUIUtils.addKeyBinding(this, doClick(button), keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			GUIUtils.addKeyBinding(display, doClick(button), keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		}

		return button;
	}

	/** Returns an action which simulates click on the specified button. */
	private static AbstractAction doClick(final JButton button)
	{
		return new AbstractAction() {
			public void actionPerformed(ActionEvent e)
			{ button.doClick(30); }
		};
	}

	/** Returns action listener which does the same as pressing arithmetic operation key. */
	private ActionListener arithmeticOperation(final int operand)
	{
		return new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e)
			{ setArithmeticOperand(operand); }
		};
	}
	
	/** Returns action listener which does the same as pressing digit key. */
	private ActionListener pressDigitOperation(final int digit)
	{
		return new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e)
			{ digitPressed(digit); }
		};
	}

	//--------------------------------------------------------- Calculator operations

	/** Equivalent to pressing "unary minus key". */
	private void negate()
	{
		currentValue = currentValue.negate();
		displayValue();
	}

	/** Equivalent to pressing dot key (start entering floating point number). */
	private void dot()
	{
		if (startNewValue)
		{
			currentValue = ZERO;
			startNewValue = false;
		}
		wasDot = true;
		displayValue();
	}

	/** Equivalent to pressing digit key. */
	private void digitPressed(int digit)
	{
		if (startNewValue)
		{
			currentValue = BigDecimal.valueOf(digit);
			startNewValue = false;
		}
		else
		{
			int scale = currentValue.scale();
			// Negative values take a negative digit, so -1 followed by 2 becomes -12 rather than
			// -8.
			int signedDigit = currentValue.signum() < 0 ? -digit : digit;
			// A fractional digit is worth 10^-(scale+1): 1.2 then 5 adds 0.05 giving 1.25, and
			// "1." then 5 adds 0.5. A typed 0 only raises the scale, so "1.0" stays visible.
			if (wasDot || scale > 0)
				currentValue = currentValue.add(BigDecimal.valueOf(signedDigit, scale + 1));
			else currentValue = currentValue.movePointRight(1).add(BigDecimal.valueOf(signedDigit));
		}
		displayValue();
	}

	/** Sets the operand for basic aritmetic operations. */
	private void setArithmeticOperand(int operand)
	{
		// Chained operators first commit the pending one, so 2 + 3 + shows 5. If no second operand
		// has been entered yet, the new operator just replaces the pending one.
		if (lastArithmeticOperand != 0 && !startNewValue) commitLastArithmeticOperation();
		// Runs after the commit, so the left operand becomes the committed result.
		previousValue = currentValue;
		lastArithmeticOperand = operand;
		startNewValue();
	}

	/** Executes the specified calculator operation. */
	private void perform(Function fun, BigDecimal arg)
	{
		try
		{
			// Pending operator and entry state are reset before the call, so on
			// ArithmeticException (division by zero, 1/0, root of a negative) ERROR is shown and
			// the operator is gone.
			lastArithmeticOperand = 0;
			startNewValue();
			previousValue = currentValue;
			currentValue = normalize((BigDecimal) fun.invoke(arg));
			displayValue();
		}
		catch (ArithmeticException ex)
		{ displayError("ERROR"); }
	}

	/** Executes last arithmetic operation. */
	private void commitLastArithmeticOperation()
	{
		lastOperation = new Function(1) {
			// The operator and right operand are captured here, so a later "=" repeats the same
			// step on the new result: 2 + 3 = gives 5, then = again gives 8.
			final int operand = lastArithmeticOperand;
			final BigDecimal value = currentValue;
			public Object invoke(Object input) {
				BigDecimal arg = (BigDecimal) input;
				switch (operand)
				{
					case '+': return arg.add(value);
					case '-': return arg.subtract(value);
					case '*': return arg.multiply(value);
					case '/': return arg.divide(value, maxDecimalDigits, BigDecimal.ROUND_HALF_UP);
					default: throw new RuntimeException();
				}
			}
		};
		// The left operand is previousValue and the captured right one is currentValue, giving
		// left op right.
		perform(lastOperation, previousValue);
	}

	/** Equivalent to pressing percent key. */
	private void percent()
	{
		// Only acts with an operator pending and a second operand already typed.
		if (lastArithmeticOperand != 0 && !startNewValue)
		{
			lastOperation = new Function(1) {
				final int operand = lastArithmeticOperand;
				final BigDecimal value = currentValue;
				public Object invoke(Object input) {
					BigDecimal arg = (BigDecimal) input;
					switch (operand)
					{
						// Percent of the left operand: 200 + 10 % gives 220, 200 - 10 % gives 180,
						// 200 * 10 % gives 20, 200 / 10 % gives 2000.
						case '+': return arg.add(arg.multiply(value).movePointLeft(2));
						case '-': return arg.subtract(arg.multiply(value).movePointLeft(2));
						case '*': return arg.multiply(value.movePointLeft(2));
						case '/': return arg.divide(value.movePointLeft(2), maxDecimalDigits, BigDecimal.ROUND_HALF_UP);
						default: throw new RuntimeException();
					}
				}
			};
			perform(lastOperation, previousValue);
		}
	}

	/** Equivalent to pressing unary sqrt (square root) key. */
	private void sqrt()
	{
		lastOperation = new Function(1) {
			public Object invoke(Object arg) {
				return CalculatorPane.sqrt((BigDecimal) arg, maxDecimalDigits, BigDecimal.ROUND_HALF_UP);
			}
		};
		perform(lastOperation, currentValue);
	}

	/** Equivalent to pressing unary 1/x (invert) key. */
	private void invert()
	{
		lastOperation = new Function(1) {
			public Object invoke(Object arg) {
				return ONE.divide((BigDecimal) arg, maxDecimalDigits, BigDecimal.ROUND_HALF_UP);
			}
		};
		perform(lastOperation, currentValue);
	}

	/** Equivalent to pressing backspace key. */
	private void backspace()
	{
		if (currentValue.equals(ZERO)) return;
		if (startNewValue)
		{
			currentValue = ZERO;
			startNewValue = false;
		}
		else
		{
			// toPlainString keeps exponent notation out of the cut. Cutting "1.2" leaves "1.",
			// which parses as 1; wasDot keeps the separator shown.
			String value = currentValue.toPlainString();
			int len = value.length();
			// A single digit, or a minus sign plus one digit, clears to zero.
			if (len == 1 || (len == 2 && value.charAt(0) == '-'))
				currentValue = ZERO;
			else
			{
				String cutValue = value.substring(0, len - 1);
				wasDot = cutValue.indexOf('.') != -1;
				currentValue = new BigDecimal(cutValue);
			}
			displayValue();
		}
	}

	/** Executes lastOperation or last arithmetic operation (which has higher priority). */
	private void perform()
	{
		// A pending operator takes priority. Otherwise the last operation, unary or binary, is
		// reapplied to the current value.
		if (lastArithmeticOperand != 0) commitLastArithmeticOperation();
		else if (lastOperation != null)
		{ perform(lastOperation, currentValue); }
	}

	/**
	 * Normalizes value specified. If the value has more decimal digits than desired, value
	 * will be rounded and trailing zeros removed. If the value has no digits after the
	 * decimal point, normalize has no effect.
	 */
	private BigDecimal normalize(BigDecimal value)
	{
		int scale = value.scale();
		if (scale <= 0) return value;

		String str = value.toPlainString();
		boolean shouldRemoveTrailingZeros = true;
		int len = str.length();
		int lastSignificant = len - 1;
		// When the first dropped digit is 5 or more, rounding may carry into the kept digits, so
		// trailing zeros are not stripped. With 2 places, "1.2051" keeps index 3 and rounds to
		// 1.21; stripping the '0' first would give 1.2.
		if (scale > maxDecimalDigits)
		{
			lastSignificant -= (scale - maxDecimalDigits);
			if (str.charAt(lastSignificant + 1) >= '5') shouldRemoveTrailingZeros = false;
		}

		if (shouldRemoveTrailingZeros)
			while (lastSignificant > 0 && str.charAt(lastSignificant) == '0') lastSignificant--;

		// Counts the characters after lastSignificant; they are all fraction digits, so the scale
		// drops by that many.
		int redundantDigits = (len-1) - lastSignificant;
		if (redundantDigits > 0)
		{ return value.setScale(scale - redundantDigits, BigDecimal.ROUND_HALF_UP); }

		return value;
	}

	/** Displays the specified error message. */
	private void displayError(String text)
	{
		display.setForeground(Color.red);
		display.setText(text);
	}

	/** Must be called before entering new number. */
	private void startNewValue()
	{
		startNewValue = true;
		wasDot = false;
	}

	/** Displays current number in the display area. */
	private void displayValue()
	{
		display.setForeground(Color.black);
		// While a separator has been typed but no fraction digit yet, it is appended so "1" shows
		// as "1.".
		if (wasDot && currentValue.scale() <= 0)
			display.setText(currentValue.toString() + decimalPointChar);
		else
			display.setText(currentValue.toString().replace('.', decimalPointChar));
	}

	/** Returns square root of the specified value. */
	private static BigDecimal sqrt(BigDecimal value, int scale, int roundMode)
	{
		// Negative input throws, which perform reports as ERROR.
		if (value.compareTo(ZERO) < 0) throw new ArithmeticException();
		// Precision is limited to double. The exact binary expansion from new BigDecimal(double)
		// is then cut to the requested scale.
		BigDecimal result = new BigDecimal(Math.sqrt(value.doubleValue()));
		if (result.scale() > scale) result = result.setScale(scale, roundMode);
		return result;
	}

	//--------------------------------------------------------- Properties

	//-- (Virtual) Displayed value

	/**
	 * Returns the currently displayed value. The result is valid only if number specified in the display
	 * area is correct (does not contain any incorrect characters).
	 * @return displayed value, or null if number in the display area is incorrect.
	 */
	public BigDecimal getDisplayedValue()
	{
		try
		{
			String value = display.getText();
			// Converts the separator back for parsing. Returns null while ERROR is shown.
			if (decimalPointChar != '.') value = value.replace(decimalPointChar, '.');
			return new BigDecimal(value);
		}
		catch (NumberFormatException ex) { return null; }
	}

	/** Sets number currently displayed. */
	public void setDisplayedValue(BigDecimal value)
	{
		this.currentValue  = normalize(value);
		// The separator state follows the given value's scale, so "2.50" is shown with a
		// separator.
		this.wasDot        = value.scale() > 0;
		this.startNewValue = false;
		displayValue();
	}

	/** Clears currently displayed value (which is set to 0). */
	public void clearDisplayedValue()
	{
		// Unlike clear, this keeps the pending operator and left operand.
		this.currentValue  = ZERO;
		this.wasDot        = false;
		this.startNewValue = false;
		displayValue();
	}

	/** Resets all calculator fields. */
	public void clear()
	{
		this.lastOperation          = null;
		this.lastArithmeticOperand  = 0;
		this.wasDot                 = false;
		this.startNewValue          = false;
		this.previousValue          = null;
		this.currentValue           = ZERO;
		displayValue();
	}

	//-- Maximum digits option

	/** Sets the maximum decimal places for division operation. */
	public void setMaxDecimalDigits(int value)
	{
		// Used as the division scale, so a negative value is rejected.
		if (value < 0) throw new IllegalArgumentException();
		if (maxDecimalDigits != value)
		{
			this.maxDecimalDigits = value;
			displayValue();
		}
	}

	/** Returns the maximum decimal places for division operation. */
	public int getMaxDecimalDigits()
	{ return maxDecimalDigits; }

	//-- Decimal point character

	/** Sets decimal separator. */
	public void setDecimalPointCharacter(char c)
	{
		if (decimalPointChar != c)
		{
			// The old key stroke must be read before the field changes.
			KeyStroke oldKeyStroke = KeyStroke.getKeyStroke(decimalPointChar);
			KeyStroke newKeyStroke = KeyStroke.getKeyStroke(c);
			this.decimalPointChar  = c;
			dotButton.setText(String.valueOf(c));
			GUIUtils.removeKeyBinding(this, oldKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			GUIUtils.addKeyBinding   (this, doClick(dotButton), newKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			displayValue();
		}
	}

	/** Returns the character used as decimal separator. */
	public char getDecimalPointCharacter()
	{ return decimalPointChar; }
}
