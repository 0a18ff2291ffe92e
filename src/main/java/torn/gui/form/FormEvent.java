package torn.gui.form;

import java.util.EventObject;

import torn.util.EventDispatcher;

/**
 * <code>FormEvent</code> extends <code>EventObject</code> to indicate
 * events incoming from a <code>Form</code> containing a collection
 * of components called fields.
 *
 * @see         torn.gui.form.FormField
 * @see         torn.gui.form.FormListener
 * @see         torn.gui.form.Form
 * @see         java.util.EventObject
 */

public class FormEvent extends java.util.EventObject {

    /**
     * Value of fieldId argument in cases when
     * the event is related to all fields and not
     * only to a specified one
     */
    public static final Object ALL_FIELDS = "ALL_FIELDS";

    /**
     * Type of event indicating that a new
     * <code>FormField</code> was added to a <code>Form</code>.
     */
    public static final int FIELD_ADDED =3;

    /**
     * Type of event indicating that one or more
     * <code>FormField</code> components of a <code>Form</code>
     * changed their data.
     */
    public static final int DATA_CHANGED = 4;

    /**
     * Event type.
     */
    private final int type;

    /**
     * Indicates if this event was caused by a user action.
     */
    private final boolean userAction;

    /**
     * Field related with this event; ALL_FIELDS if the event applies for
     * all Form's editors.
     */
    private final Object fieldId;

    /**
     * Constructs a new event.
     *
     * @param source                form that is event source
     * @param type                  type of this event
     * @param userAction            true if this event was caused by a user action
     *
     */
    public FormEvent(Object source, int type, boolean userAction) {
        this(source, type, userAction, ALL_FIELDS);
    }

    /**
     * Constructs a new event.
     *
     * @param source                form that is event source
     * @param type                  type of this event
     * @param userAction            true if this event was caused by a user action
     * @param fieldId               identifier of the field (or ALL_FIELDS)
     *
     */
    public FormEvent(Object source, int type, boolean userAction, Object fieldId) {
        super(source);
        this.type = type;
        this.userAction = userAction;
        this.fieldId = fieldId;
    }

    /**
     * Returns the event id (type).
     *
     * @return event type
     *
     * @see #getType
     */
    public int getID()
    { return type; }

    /**
     * Returns the event type.
     *
     * @return event type
     *
     * @see #getID
     */
    public int getType()
    { return type; }

    /**
     * Returns true if this event was caused by a user action.
     */
    public boolean isUserAction()
    { return this.userAction; }

    /**
     * Get identifier of the field (or ALL_FIELDS) this event applies to
     */
    public Object getFieldId()
    { return this.fieldId; }

    /**
     * Dispatches a <code>FormEvent</code> to a <code>FormListener</code>
     */
    public static final EventDispatcher dispatcher = new EventDispatcher() {
        public void dispatchEvent(Object _listener, EventObject _event)
        {
            FormListener listener = (FormListener)_listener;
            FormEvent event = (FormEvent)_event;
            switch (event.getID()) {
                case FormEvent.FIELD_ADDED:
                    listener.fieldAdded(event);
                    break;
                case FormEvent.DATA_CHANGED:
                    listener.dataChanged(event);
                    break;
                default:
                    break;
            }
        }
    };
}
