package torn.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Time field accept input in form HH:MM:SS, up and down arrows, time in 24-hour format.
 * 
 */
public class TimeField extends JComponent {
	/**
	 * Bit flag tested with isFlagSet. It can be combined with other bits in flags.
	 */
	public static final int UP_DOWN_BUTTONS = 0x1;

	private Spinner spinner; // up/down button pair 
	private JTextField timeField; // field to enter date
	private TimeDocument document; // document used for time field
	private final static KeyStroke KEY_UP	= KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
	private final static KeyStroke KEY_DOWN	= KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);

	private int flags;

	private boolean isFlagSet(int flag) {
		return (flags & flag) != 0;
	}

	public TimeField() {
		this(Calendar.getInstance(), UP_DOWN_BUTTONS);
	}
	
	public TimeField(int flags) {
		this(Calendar.getInstance(), flags);
	}
	
	/**
	 * @param calendar calendar whose copy holds the time of the field
	 * @param flags options of the field, e.g. <code>UP_DOWN_BUTTONS</code>
	 */
	public TimeField(Calendar calendar, int flags) {
		this.flags = flags;
		// The document keeps its own clone, so the caller's calendar is never changed.
		document = new TimeDocument(calendar);
		timeField = new JTextField();
		timeField.setDocument(document);
        add(timeField);
        if (isFlagSet(UP_DOWN_BUTTONS)) {
			// The Metal look and feel gets its own spinner. updateUI swaps the spinner if the look
			// and feel changes later.
			if ("Metal".equals(UIManager.getLookAndFeel().getID()))
				spinner = new MetalSpinner(timeField, upAction, downAction);
			else
				spinner = new DefaultSpinner(timeField, upAction, downAction);
			add(spinner);
			add(spinner);
        }
        final Dimension size = timeField.getPreferredSize();
		// Extra width leaves room for a square spinner as wide as the field is high, plus 10
		// pixels. For example, a 100x20 field gives 130x20.
		final Dimension preferredSize = new Dimension(10 + size.width + size.height, size.height);
        setMinimumSize(preferredSize);
        setPreferredSize(preferredSize);
        // The arrow keys step the field under the caret while any child of this component has
        // focus.
        GUIUtils.addKeyBinding(this, upAction, KEY_UP, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        GUIUtils.addKeyBinding(this, downAction, KEY_DOWN, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	private static Calendar setNull(java.util.Calendar calendar) {
		calendar.set(Calendar.YEAR, 0);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	/**
	 * After a non-null setDate, the year, month and day are fixed, so only the time of day varies
	 * between values.
	 */
	private static Calendar normalize(java.util.Calendar calendar) {
		 // in time field is important only time, date is not important
		calendar.set(Calendar.YEAR, 70);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	/**
	 * Lays out the text field and, if shown, the spinner.
	 */
	public void doLayout() {
		Dimension size = getSize();
		if (isFlagSet(UP_DOWN_BUTTONS) && editable) {
			// The spinner is square, its width equal to the component height. When the field is
			// not editable, the text field takes the full width.
			int spinnerWidth = size.height;
			timeField.setBounds(0, 0, size.width - spinnerWidth, size.height);
			spinner.setBounds(size.width - spinnerWidth, 0, spinnerWidth, size.height);
		}
		else
			 timeField.setBounds(0, 0, size.width, size.height);
	}

	private boolean enabled = true;
	private boolean editable = true;

	public boolean isEditable() {
		return editable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEditable(boolean state) {
		if (state != editable) {
			timeField.setEditable(state);
			editable = state;
			// setEditable and setEnabled both drive the spinner, so whichever was called last
			// decides its state.
			if (isFlagSet(UP_DOWN_BUTTONS))
				spinner.setEnabled(state);
		}
	}

	public void setEnabled(boolean state) {
		if (state != enabled) {
			timeField.setEnabled(state);
			enabled = state;
			if (isFlagSet(UP_DOWN_BUTTONS))
				spinner.setEnabled(state);
		}
	}
	
	/**
	 * @return currently set time in date field.
	 */
	public Date getValue() {
		// The returned Date includes the date part held by the internal calendar.
		return document.getDate();
	}

	/**
	 * Only hour, minute and second are written into cal. Its date fields are left as they are.
	 */
	public void getValue(Calendar cal) {
		document.getDate(cal);
	}

	public void setValue(Date newValue) {
		document.setDate(newValue);
	}

	private Action upAction = new AbstractAction() {
		
		public void actionPerformed(ActionEvent event) {
			if (!editable) return;
			int caretPos = timeField.getCaretPosition();
			// The field is chosen by caret position. A caret past the text gives -1, and nothing
			// happens.
			int field = document.getFieldAt(caretPos);
			if (field != -1) {
				// Steps that leave the valid range are ignored, with no wrap. For example, 23 + 1
				// stays 23.
				document.incrementValue(field, 1);
				// set old caret position
				timeField.setCaretPosition(caretPos);
			}
		}
	};
	
	private Action downAction = new AbstractAction() {
		
		public void actionPerformed(ActionEvent event) {
			if (!editable) return;
			int caretPos = timeField.getCaretPosition();
			int field = document.getFieldAt(caretPos);
			if (field != -1) {
				document.incrementValue(field, -1);
				// set old caret position
				timeField.setCaretPosition(caretPos);
			}
		}
	};
		
	/**
	 * The text is always 8 characters in the form HH:MM:SS. Field n starts at offset 3 * n.
	 */
	final class TimeDocument extends PlainDocument {

		private static final int HOURS = 0;
		private static final int MINUTES = 1;
		private static final int SECONDS = 2;

		/**
		 * Cloned time initially set to this document
		 */
		Calendar time;
		StringBuffer buf = new StringBuffer();

		public TimeDocument(Calendar cal) {
			this.time = (java.util.Calendar) cal.clone(); // safety copy
			setDate(null);
		}

		/**
		 * Sets value for specified field. <code>field</code> is one of
		 * HOURS, MINUTES and SECONDS. The value is not validated.
		 * If <code>field</code> parameter is invalid, the assertion fails.
		 */
		public void set(int field, int value) {
			// Writes two digits at offset 3 * field. For example, MINUTES 7 becomes "07" at offset
			// 3. super.remove is used because this document's own remove ignores every call.
			assert field
				>= 0
				&& field <= 2;
			try {
				buf.setLength(0);
				buf.append((char)('0' + value / 10));
				buf.append((char)('0' + value % 10));
				super.remove(3 * field, 2);
				super.insertString(3 * field, buf.toString(), null);
				if (field == HOURS)
					time.set(Calendar.HOUR_OF_DAY, value);
				else if (field == MINUTES)
					time.set(Calendar.MINUTE, value);
				else if (field == SECONDS)
					time.set(Calendar.SECOND, value);
				fireStateChanged();
			}
			catch (javax.swing.text.BadLocationException ex) {
				// Offsets always fall inside the fixed 8-character text, so this is not expected.
				throw new InternalError();
			}
		}

		/**
		 * @return wanted field. <code>field</code> is one of
		 * <code>HOURS</code>,<code>MINUTES</code> or <code>SECONDS</code>.
		 */
		public int get(int field) {
			assert field
				>= 0
				&& field <= 2;
			try {
				return Integer.parseInt(getText(3 * field, 2));
			} catch (javax.swing.text.BadLocationException ex) {
				throw new InternalError();
			}
		}

		/**
		 * @return if input value for specified field is valid
		 * (0-23 for hours, 0-59 for minutes and seconds)
		 */
		public boolean isValid(int field, int value) {
			switch (field) {
				case HOURS :
					return value >= 0 && value <= 23;
				case MINUTES :
				case SECONDS :
					return value >= 0 && value <= 59;
				default :
				{
					throw new IllegalArgumentException();
				}
			}
		}

		/* Overrode to allow only number input and to make fixed format of input.
		 */
		public void insertString(int offset, String str, AttributeSet attributes)
			throws javax.swing.text.BadLocationException {
			// A single character comes from typing. A caret on a colon (offset 2 or 5) is moved to
			// the first digit of the next field. Longer text is shortened from the front until one
			// character remains.
			if (str.length() == 1) { // user presses a key 
				// fix mouse position at calendar fields
				if (offset == 2) 
					offset = 3;
				else if (offset == 5)
					offset = 6;
				else if (offset == 8)
					offset = 7;

				char c = str.charAt(0);
				// Non-digits are dropped and the text is left unchanged.
				if (c < '0' || c > '9')
					return;
				if (insertChar(offset, c))
					TimeField.this.fireStateChanged();
			}
			else {
				// longer text (e.g. pasted): leading characters are dropped
				// until only the last one is inserted
				insertString(offset, str.substring(1), attributes);
			}
		}

		/**
		 * Realize changes made in document
		 */
		public boolean insertChar(int offset, char c) throws javax.swing.text.BadLocationException {
			// Overwrites one digit in place instead of inserting. After a first digit the caret
			// moves one place. After a second hours or minutes digit it skips the colon.
			int field = getFieldAt(offset);
			if (field == -1) 
				return false;
			int digit = c - '0';
			boolean firstDigit = offset == 0 || offset == 3 || offset == 6; 
			// The typed digit replaces the tens or units digit. For example, with 45, a first
			// digit '2' gives 25, and a second digit '2' gives 42.
			int value = get(field);

			if (firstDigit) 
				value = digit * 10 + value % 10;
			else
				value = (value - value % 10) + digit;

			// time adjusting
			if (field == HOURS) {
				// A first hours digit that overflows is clamped. For example, '3' over 15 gives
				// 35, which becomes 23. An overflowing second digit, or any minutes or seconds
				// value above 59, is rejected, and the text is left unchanged.
				if (value > 23) 
					if (firstDigit) 
						value = 23;
					else
						return false;
			}
			else if (field == MINUTES) {
				if (value > 59)
					return false;
			}
			else if (field == SECONDS) {
				if (value > 59)
					return false;
			}
			// perform updating
			set(field, value);
			// move caret
			if (firstDigit ||
				field == SECONDS) // last field
				timeField.setCaretPosition(offset + 1);
			else
				timeField.setCaretPosition(offset + 2);
				
			switch (field) {
				case HOURS:
					time.set(Calendar.HOUR_OF_DAY, value);
				break;
				case MINUTES:
					time.set(Calendar.MINUTE, value);
				break;
				case SECONDS:
					time.set(Calendar.SECOND, value);
				break;
			}
			// true tells insertString that the value changed, so listeners are notified.
			return true;
		}

		/* Overrode to ignore removal, so the fixed format is kept.
		 */
		public void remove(int offset, int len)
			throws javax.swing.text.BadLocationException {
		}

		/**
		 * Set time to this document. If paramater is <code>null</code>
		 * time will be set to approx. to the middle of day interval.
		 */
		public void setDate(Date newValue) {
			try {
				if (newValue != null) {
					time.setTime(newValue);
					time = TimeField.normalize(time);
				}
				else {
					// With no date, the time becomes the middle of the day, (23 + 1) / 2 = 12,
					// giving 12:00:00. The date part stays that of the calendar passed to the
					// constructor.
					time.set(Calendar.HOUR_OF_DAY, (time.getMaximum(Calendar.HOUR_OF_DAY) + 1)/ 2);
					time.set(Calendar.MINUTE, 0);
					time.set(Calendar.SECOND, 0);
				}
				// The whole text is replaced through super, bypassing the overrides that keep the
				// fixed format.
				super.remove(0, getLength());
				super.insertString(0, formatTime(time), null);
			} catch (javax.swing.text.BadLocationException ex) {
				throw new InternalError();
			}
		}

		/**
		 * Every field has two digits. For example, 9:05:30 becomes "09:05:30".
		 */
		private String formatTime(java.util.Calendar calendar) {
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);
            buf.setLength(0);
			buf.append((char)('0' + hours / 10));
			buf.append((char)('0' + hours % 10));
			buf.append(':');
			buf.append((char)('0' + minutes / 10));
			buf.append((char)('0' + minutes % 10));
			buf.append(':');
			buf.append((char)('0' + seconds / 10));
			buf.append((char)('0' + seconds % 10));
			return buf.toString(); 
		}

		/**
		 * @return one of the fields <code>HOURS</code>,
		 * <code>MINUTES</code> or <code>SECONDS</code> at specified caret
		 * offset or <code>-1</code> if the caret point is out of the formatted time.
		 */
		public int getFieldAt(int caretPos) {
			// A colon offset (2 or 5) belongs to the field before it. Offset 8, after the last
			// digit, still selects SECONDS.
			switch (caretPos) {
				case 0 : case 1 : case 2 :
				return HOURS;
				case 3 : case 4 : case 5 :
				return MINUTES;
				case 6 : case 7 : case 8 :
				return SECONDS;
				default : return -1;
			}
		}

		public void incrementValue(int field, int increment) {
			int value = get(field);
			value += increment;
			if (isValid(field, value)) 
				set(field, value);
			// else value ignored
		}

		public Date getDate() {
			return time.getTime();
		}

		public void getDate(Calendar cal) {
			cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY)); 
			cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE)); 
			cal.set(Calendar.SECOND, time.get(Calendar.SECOND)); 
		}
	}

	public JTextField getTextComponent() {
		return timeField;
	}

	/**
	 * To register listener notified when the time is changed.
	 */
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	/**
	 * To unregister listener notified when the time is changed.
	 */
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * Notifies listeners when the model is changed.
	 */
	protected void fireStateChanged() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		ChangeEvent e = null;
		// The list holds class and listener pairs, hence the step of 2.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				// Lazily create the event:
				if (e == null)
					e = new ChangeEvent(this);
				((ChangeListener) listeners[i + 1]).stateChanged(e);
			}
		}
	}

	/**
	 * Take a corresponding spinner for actual look and feel.
	 */
	public void updateUI() {
		if (this.isFlagSet(UP_DOWN_BUTTONS)) {
			final boolean metal = "Metal".equals(UIManager.getLookAndFeel().getID());
			// The spinner is replaced only when the look and feel switches between Metal and
			// another one. The same up and down actions are reused.
			if (metal != (this.spinner instanceof MetalSpinner)) {
				this.remove(this.spinner);
				if (metal)
					this.spinner = new MetalSpinner(timeField, upAction, downAction);
				else
					this.spinner = new DefaultSpinner(timeField, upAction, downAction);
				this.add(this.spinner);
				this.revalidate();
			}
		}
	}
}
