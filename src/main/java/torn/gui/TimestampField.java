package torn.gui;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A date field and a time field packed together in one component.
 */

public class TimestampField extends JComponent {


  public TimestampField() {
    this(DateFormat.getInstance(), Calendar.getInstance(), UP_DOWN_BUTTONS);
  }

  public TimestampField(DateFormat dateFormat, Calendar calendar) {
    this(dateFormat, calendar, UP_DOWN_BUTTONS);
  }

  /** Value of <i>flags</i> is passed on to the time field.
   */

  public TimestampField(DateFormat dateFormat, Calendar calendar, int flags) {
    this.calendar = (Calendar)calendar.clone();
    this.calendar.set(Calendar.MILLISECOND, 0); // the fields show whole seconds
    dateField = new DateField(dateFormat, (Calendar)calendar.clone());
    timeField = new TimeField((Calendar)calendar.clone(), flags);
    dateField.addChangeListener(changeDelegate);
    timeField.addChangeListener(changeDelegate);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(dateField);
    add(Box.createHorizontalStrut(2));
    add(timeField);
  }



  /** Sets value of the component.
   */

  public void setValue(Date value) {
    eventsLocked = true; // To prevent generating events from dateField and timeField.
    dateField.setValue(value);
    timeField.setValue(value);
    eventsLocked = false;
    fireStateChanged();
  }



  /** Returns value of the component. <i>null</i> is returned if the date field
    * has no value.
    */

  public Date getValue() {
    if (dateField.getValue() == null)  return null;
    dateField.getValue(calendar);
    timeField.getValue(calendar);
    return calendar.getTime();
  }



  /** Returns <i>true</i> if date in the date field can be actually parsed.
    * Does not tell anything concerning the time field.
    */

  public boolean isInputValid() {
    return dateField.isInputValid();
  }



  /** Returns whether the timestamp field is editable.
    * Default is <i>true</i>.
    */

  public boolean isEditable() { return editable; }



  /** Sets whether the timestamp field is editable.
    */

  public void setEditable(boolean state) {
    if (editable != state) {
      editable = state;
      timeField.setEditable(state);
      dateField.setEditable(state);
    }
  }



  /** Registers an object interested in notification when something in
    * the component is changed.
    */

  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }



  /** Unregister the ChangeListener.
    */

  public void removeChangeListener(ChangeListener l) {
    listenerList.remove(ChangeListener.class, l);
  }



  /** Fires a state changed event.
    */

  protected void fireStateChanged() {
    if (eventsLocked)  return;
    Object[] listeners = listenerList.getListenerList();
    ChangeEvent e = null;
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ChangeListener.class) {
        if (e == null)
          e = new ChangeEvent(this);
        ((ChangeListener)listeners[i+1]).stateChanged(e);
      }
    }
  }




/////////////////////////////////////////////////////////////////////////////
// Private implementation.


  public static final int UP_DOWN_BUTTONS = 1;

  private final DateField dateField;
  private final TimeField timeField;
  private final Calendar calendar;


  private ChangeListener changeDelegate = new ChangeListener(){
    public void stateChanged(ChangeEvent e) {
      fireStateChanged();
    }
  };




  private boolean editable = true;

  private boolean eventsLocked = false;

}
