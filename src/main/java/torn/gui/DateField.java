package torn.gui;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for entering a date in the given format.
 * An empty field has the value <code>null</code>.
 */

public class DateField extends AbstractControl {


  public DateField() {
    this(DateFormat.getDateInstance());
  }

  public DateField(DateFormat dateFormat) {
    this(dateFormat, Calendar.getInstance());
  }

  /** The date is parsed and shown in the time zone of the calendar.
    */

  public DateField(DateFormat dateFormat, Calendar calendar) {
    this.dateFormat = (DateFormat)dateFormat.clone();
    this.dateFormat.setCalendar((Calendar)calendar.clone());
    this.dateFormat.setLenient(false);
    this.calendar = (Calendar)calendar.clone();
    setLayout(new BorderLayout());
    add(textField, BorderLayout.CENTER);
    textField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { textChanged(); }
      public void removeUpdate(DocumentEvent e) { textChanged(); }
      public void changedUpdate(DocumentEvent e) { }
    });
  }



  /** Returns the date in the field, or <i>null</i> if the field is empty
    * or its text cannot be parsed.
    */

  public Date getValue() {
    return value;
  }



  /** Writes the year, month and day of the date in the field into the calendar.
    * Nothing is written if the field has no date.
    */

  public void getValue(Calendar cal) {
    if (value == null)  return;
    calendar.setTime(value);
    cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    cal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
  }



  public void setValue(Object value) {
    setValue((Date)value);
  }

  public void setValue(Date date) {
    settingValue = true;
    textField.setText(date == null ? "" : dateFormat.format(date));
    settingValue = false;
    textChanged();
  }



  /** Returns <i>true</i> if the field is empty or holds a date that can be parsed.
    */

  public boolean isInputValid() {
    return inputValid;
  }



  public boolean isEditable() {
    return textField.isEditable();
  }

  public void setEditable(boolean state) {
    textField.setEditable(state);
  }

  public JTextField getTextComponent() {
    return textField;
  }

  public void requestFocus() {
    textField.requestFocus();
  }



/////////////////////////////////////////////////////////////////////////////
// Private implementation.


  private void textChanged() {
    if (settingValue)  return;
    String text = textField.getText().trim();
    ParsePosition position = new ParsePosition(0);
    Date date = text.length() == 0 ? null : dateFormat.parse(text, position);
    inputValid = text.length() == 0 || (date != null && position.getIndex() == text.length());
    value = inputValid ? date : null;
    fireStateChanged();
  }


  private final JTextField textField = new JTextField(10);
  private final DateFormat dateFormat;
  private final Calendar calendar;
  private Date value = null;
  private boolean inputValid = true;
  private boolean settingValue = false;

}
