/*
 * Implements the form-wide operations of Form on top of the FormField objects the subclass
 * supplies through getFormFields() and getFormField(id). Every per-field method resolves its id
 * through getFormFieldImpl, so an unknown id fails with IllegalArgumentException instead of being
 * ignored. Programmatic changes (setField, clearField, clear, importData, resetToAcceptedContents)
 * raise dataChangeEventsLocked while they run, then restore the earlier value and fire a single
 * data-change event marked as not user-driven. Validators, accepted values and the default field
 * are kept alongside the fields and are created only when first needed.
 */
package torn.gui.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.ChangeListener;

import torn.plug.DataSource;
import torn.plug.DataTarget;
import torn.util.ListenerList;

public abstract class AbstractForm extends Form {
    protected abstract Collection<FormField> getFormFields();
    
    // our implementation of addFormListener()
    private ListenerList listeners = null;
    
    // flag for data change events locking
    private boolean dataChangeEventsLocked = false;

    /**
     * Suppressed while the lock is held, so any change reported while the form itself is setting
     * contents produces no event; also a no-op until a listener has been added.
     */
    protected void fireDataChanged(boolean userAction) {
        if (!dataChangeEventsLocked && listeners != null)
            listeners.dispatchEvent(FormEvent.dispatcher, new FormEvent(this, 4, userAction));
    }

    protected void fireDataChanged(boolean userAction, Object fieldId) {
        if (!dataChangeEventsLocked && listeners != null)
            listeners.dispatchEvent(FormEvent.dispatcher, new FormEvent(this, 4, userAction, fieldId));
    }

    protected void fireFieldAdded(Object fieldId) {
        if(listeners != null)
            listeners.dispatchEvent(FormEvent.dispatcher, new FormEvent(this, 3, false, fieldId));
    }
    
    // FORM events

    public void addFormListener(FormListener formListener) {
        // The listener list is created on the first registration only, so forms with no listeners
        // never allocate one.
        if (listeners == null) listeners = new ListenerList(true);
        listeners.add(formListener);
    }

    public void removeFormListener(FormListener formListener) {
        if (listeners != null) listeners.remove(formListener);
    }



    // FIELD validators

    private static final class ValidationEntry {
        /**
         * The id is kept so that removeFieldValidator can match entries and validateContents can
         * focus the failing field.
         */
        final Object fieldId;
        final FormField field;
        final FieldValidator validator;

        ValidationEntry(Object fieldId, FormField field, FieldValidator validator) {
            this.fieldId = fieldId;
            this.field = field;
            this.validator = validator;
        }
    }


    private ArrayList<ValidationEntry> validatorsList = null;

    public void addFieldValidator(Object id, FieldValidator fieldValidator) {
        if (validatorsList == null) validatorsList = new ArrayList<ValidationEntry>(11);
        // Resolving the field here makes an unknown id fail at registration with
        // IllegalArgumentException, and the entry keeps the FormField itself rather than looking
        // it up again on each validation.
        FormField field = getFormFieldImpl(id);
        validatorsList.add(new ValidationEntry(id, field, fieldValidator));
    }

    public void removeFieldValidator(Object id, FieldValidator fieldValidator) {
        if (validatorsList != null) {
            Iterator it = validatorsList.iterator();

            while (it.hasNext()) {
                ValidationEntry entry = (ValidationEntry) it.next();

                // Every entry matching both id and validator is removed, so a validator registered
                // twice for the same field is dropped in one call.
                if (entry.fieldId.equals(id) && entry.validator.equals(fieldValidator))
                    it.remove();
            }
        }
    }

    /**
     * Validators run in registration order; the first one to throw stops the loop, gets its field
     * focused and has its exception rethrown, so later validators are not run.
     */
    public void validateContents() throws FieldValidationException {
        if (validatorsList != null) {
            for (ValidationEntry entry : validatorsList) {
                FieldValidator validator = entry.validator;
                try {
                    validator.validate(entry.field);
                } catch (FieldValidationException ex) {
                    focusField(entry.fieldId);
                    throw ex;
                }
            }
        }
    }


    private FormField getFormFieldImpl(Object id) {
        FormField field = getFormField(id);
        if (field == null)
            throw new IllegalArgumentException("No field exists in this form with id " + id);

        return field;
    }
    
    public void setFieldSetMethod(Object id, FieldSetMethod setter) {
        getFormFieldImpl(id).setFieldSetMethod(setter);
    }

    public void setFieldGetMethod(Object id, FieldGetMethod setter) {
        getFormFieldImpl(id).setFieldGetMethod(setter);
    }
    
   
    public void setFieldDescription(Object id, String description) {
        getFormFieldImpl(id).setDescription(description);
    }

    public String getFieldDescription(Object id) {
        return getFormFieldImpl(id).getDescription();
    }
    public Object getField(Object id) {
        return getFormFieldImpl(id).getContents();
    }

    public void setField(Object id, Object value) {
        // Saving and restoring the previous lock state lets these calls nest: if an outer
        // operation already holds the lock, the restored value is still true and this call's own
        // fireDataChanged is suppressed too, leaving the outer one to fire once.
        boolean wasLocked = dataChangeEventsLocked;
        dataChangeEventsLocked = true;
        getFormFieldImpl(id).setContents(value);
        dataChangeEventsLocked = wasLocked;
        fireDataChanged(false, id);
    }

    public void setFieldAsUser(Object id, Object value) {
        // No lock is taken here, so any data-change event raised while the field sets its contents
        // reaches listeners unchanged.
        getFormFieldImpl(id).setContents(value);
    }

    public void clearField(Object id) {
        boolean wasLocked = dataChangeEventsLocked;
        dataChangeEventsLocked = true;
        getFormFieldImpl(id).clear();
        dataChangeEventsLocked = wasLocked;
        fireDataChanged(false, id);
    }

    public void focusField(Object id) {
        getFormFieldImpl(id).focusField();
    }

    public void setFieldToolTipText(Object id, String text) {
        getFormFieldImpl(id).setToolTipText(text);
    }

    public void setFieldEnabled(Object id, boolean enabled) {
        getFormFieldImpl(id).setEnabled(enabled);
    }
    
    public void setFieldEditable(Object id, boolean isEditable) {
        getFormFieldImpl(id).setEditable(isEditable);
    }
    
    public boolean isFieldEnabled(Object id) {
        return getFormFieldImpl(id).isEnabled();
    }

    public boolean isFieldEditable(Object id) {
        return getFormFieldImpl(id).isEditable();
    }
    
    public void addChangeListener(Object id, ChangeListener listener) {
        getFormFieldImpl(id).addChangeListener(listener);
    }

    public void removeChangeListener(Object id, ChangeListener listener) {
        getFormFieldImpl(id).removeChangeListener(listener);
    }

    
    // operations affecting whole contents

    public void setEnabled(boolean state) {
        // Enabling or making editable the whole form changes each field and fires no form event.
        for (Iterator it = getFormFields().iterator(); it.hasNext(); )
            ((FormField) it.next()).setEnabled(state);
    }

    public void setEditable(boolean isEditable) {
        for (FormField field: getFormFields())
            field.setEditable(isEditable);
    }

    public void clear() {
        boolean wasLocked = dataChangeEventsLocked;
        dataChangeEventsLocked = true;
        for (FormField field: getFormFields())
            field.clear();
        dataChangeEventsLocked = wasLocked;
        fireDataChanged(false);
    }

    public void importData(DataSource dataSource) {
        boolean wasLocked = dataChangeEventsLocked;
        dataChangeEventsLocked = true;
        // Only ids the source offers are visited, and ids without a matching field are skipped
        // silently through getFormField, unlike the per-field methods that throw.
        for (Object id: dataSource.getFields()) {
            FormField field = getFormField(id);
            if (field != null)
                field.setContents(dataSource.getField(id));
        }
        dataChangeEventsLocked = wasLocked;
        fireDataChanged(false);
    }

    public void exportData(DataTarget dataTarget) {
        // The target's ids drive the export; ids the form does not have are left untouched in the
        // target.
        for (Object id: dataTarget.getFields()) {
            FormField field = getFormField(id);
            if (field != null)
                dataTarget.setField(id, field.getContents());
        }
    }

    // Contents acceptance

    private HashMap<Object, Object> acceptedValues = null;

    /**
     * Accepts current contents. Any following call to resetToAcceptedContents()
     * will set the field contents to current ones. This method invocation
     * does not fire any event.
     */
    public void acceptContents() {
        // Sized from the current field count, for example 5 fields give an initial capacity of
        // 2*5+3 = 13; the map is reused later, so values accepted earlier for ids no longer listed
        // stay in it.
        if (acceptedValues == null)
            acceptedValues = new HashMap<Object, Object>(2 * getFields().size() + 3);

        for (Object id: getFields())
            acceptedValues.put(id, getFormField(id).getContents());
    }

    /**
     * Sets the field contents to the last accepted one.
     * If no contents have been accepted yet, this method does
     * nothing.
     */
    public void resetToAcceptedContents() {
        if (acceptedValues == null) return;
        boolean wasLocked = dataChangeEventsLocked;
        dataChangeEventsLocked = true;
        // Only ids that are both current fields and present in the map are restored, so fields
        // accepted individually leave the others unchanged; one event is fired after all of them
        // are set.
        for (Object id: getFields())
            if (acceptedValues.containsKey(id))
                getFormFieldImpl(id).setContents(acceptedValues.get(id));
        dataChangeEventsLocked = wasLocked;
        fireDataChanged(false);
    }

    /**
     * Accepts current contents for the given field.
     */
    public void acceptFieldContents(Object id) {
        if (acceptedValues == null)
            acceptedValues = new HashMap<Object, Object>(2 * getFields().size() + 3);
        // Unlike acceptContents, an unknown id throws here because getFormFieldImpl is used.
        acceptedValues.put(id, getFormFieldImpl(id).getContents());
    }

    /**
     * Returns last accepted field value, or null if no value
     * has been accepted for the field.
     */
    public Object getFieldAcceptedContents(Object id) {
        // A null result cannot tell a field never accepted from one whose accepted value was null.
        if(acceptedValues == null) return null;
        return acceptedValues.get(id);
    }

    // Functionality to set the "default" field

    private Object defaultField = null;


    public void setDefaultField(Object newDefaultField) {
        defaultField = newDefaultField;
    }


    public Object getDefaultField() {
        return defaultField;
    }


    public void focusDefaultField() {
        // The stored id is checked only at focus time, so a default id that names no field throws
        // IllegalArgumentException here rather than in setDefaultField.
        if (defaultField != null) focusField(defaultField);
    }
}
