/*
 * Combines several subforms, registered by subclasses, into one form that answers for all their
 * fields. Field lookups use a lazily rebuilt map from field id to field, merged across subforms;
 * per-field operations are routed to the first subform that reports the id. Whole-form operations
 * such as enabling, import, export, accept, reset and validation run over the subforms in
 * registration order. One shared listener relays subform events: a field addition marks the merged
 * map stale, and data changes are re-fired as this form's own. importData suppresses relayed
 * data-change events during its loop and fires a single event afterwards.
 */
package torn.gui.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.ChangeListener;

import torn.plug.DataSource;
import torn.plug.DataTarget;
import torn.util.ListenerList;

/**
 * Form which consists of several subforms. Field operations are delegated
 * to the subform that contains the field.
<p>
 * Subclasses must use {@link #registerSubform} to add subforms.
 */

public abstract class CompoundForm extends Form {

    /**
     * Subforms in registration order; the position here is the index used by getSubform and passed
     * to focusSubform.
     */
    private final ArrayList subforms = new ArrayList(2);

    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------

    private final HashMap fieldsMap = new HashMap();
    /**
     * Live read-only views over the map's keys and values, so the same objects stay valid after
     * each rebuild of fieldsMap.
     */
    private final Collection fields = Collections.unmodifiableCollection
        (fieldsMap.keySet());
    private final Collection formFields = Collections.unmodifiableCollection
        (fieldsMap.values());
    /**
     * Starts true so the first lookup builds the map; the delegate's fieldAdded handler sets it
     * again to force a rebuild.
     */
    private boolean needsUpdate = true;

    /**
     * Rebuilds the map from scratch by asking each subform for its ids and field objects; if two
     * subforms share an id, the later subform's field is the one kept, because put overwrites.
     */
    private void updateFields() {
        fieldsMap.clear();
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform(i);
            final Iterator iterator = subform.getFields().iterator();
            while (iterator.hasNext()) {
                Object id = iterator.next();
                fieldsMap.put (id, subform.getFormField (id));
            }
        }
        needsUpdate = false;
    }

    public FormField getFormField (Object id) {
        if (needsUpdate) updateFields();
        // Returns null for an id no subform has, unlike the delegated field methods, which throw.
        return (FormField)fieldsMap.get (id);
    }

    public Collection getFields() {
        if (needsUpdate) updateFields();
        return fields;
    }

    protected Collection getFormFields() {
        if (needsUpdate) updateFields();
        return formFields;
    }

    /**
     * A single listener attached to every registered subform, forwarding its events as events of
     * this compound form.
     */
    private final FormListener delegate = new FormListener() {
        public void fieldAdded (final FormEvent ev) {
            // The map is marked stale before firing, so a listener that calls getFields or
            // getFormField while handling the event sees the new field.
            CompoundForm.this.needsUpdate = true;
            CompoundForm.this.fireFieldAdded (ev.getFieldId());
        }

        public void dataChanged (final FormEvent ev) {
            // Goes through fireDataChanged, so it is dropped while importData holds the lock.
            CompoundForm.this.fireDataChanged (ev.isUserAction(), ev.getFieldId());
        }
    };

    /**
     * Attaches the relay listener and appends the subform, which makes its fields reachable
     * through the delegating methods.
     */
    protected void registerSubform (Form subform) {
        subform.addFormListener (delegate);
        subforms.add (subform);
    }

    /**
     * Stops at the first subform that fails; focusSubform gets that subform's index before the
     * exception is rethrown, and later subforms are not validated.
     */
    public void validateContents() throws FieldValidationException {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            try {
                subform.validateContents();
            }
            catch (FieldValidationException ex) {
                focusSubform (i);
                throw ex;
            }
        }
    }

    /**
     * Linear scan in registration order returning the first subform whose getFormField is not
     * null; for example, with an id in subforms 1 and 2 the call resolves to subform 1. An unknown
     * id raises IllegalArgumentException, which every delegating method below passes on.
     */
    public Form getSubformWithField (Object id) {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            if (subform.getFormField (id) != null) return subform;
        }
        throw new IllegalArgumentException
          ("No field with id \"" + id + "\" found");
    }

    public void addFieldValidator (Object id, FieldValidator validator) {
        getSubformWithField (id).addFieldValidator (id, validator);
    }

    public void removeFieldValidator (Object id, FieldValidator validator) {
        getSubformWithField (id).removeFieldValidator (id, validator);
    }

    public void setField (Object id, Object value) {
        getSubformWithField (id).setField (id, value);
    }

    public void setFieldAsUser (Object id, Object value) {
        getSubformWithField (id).setFieldAsUser (id, value);
    }

    public void setFieldDescription (Object id, String value) {
        getSubformWithField (id).setFieldDescription (id, value);
    }

    public String getFieldDescription (Object id) {
        return getSubformWithField (id).getFieldDescription (id);
    }

    public Object getField (Object id) {
        return getSubformWithField (id).getField (id);
    }

    public void clearField (Object id) {
        getSubformWithField (id).clearField (id);
    }

    public void setFieldToolTipText (Object id, String text) {
        getSubformWithField (id).setFieldToolTipText (id, text);
    }

    public void setFieldEnabled (Object id, boolean state) {
        getSubformWithField (id).setFieldEnabled (id, state);
    }

    public void setFieldEditable (Object id, boolean state) {
        getSubformWithField (id).setFieldEditable (id, state);
    }

    public boolean isFieldEnabled (Object id) {
        return getSubformWithField (id).isFieldEnabled (id);
    }

    public boolean isFieldEditable (Object id) {
        return getSubformWithField (id).isFieldEditable (id);
    }

    public void addChangeListener (Object id, ChangeListener listener) {
        getSubformWithField (id).addChangeListener (id, listener);
    }

    public void removeChangeListener (Object id, ChangeListener listener) {
        getSubformWithField (id).removeChangeListener (id, listener);
    }

    public void setFieldSetMethod (Object id, FieldSetMethod method) {
        getSubformWithField (id).setFieldSetMethod (id, method);
    }

    public void setFieldGetMethod (Object id, FieldGetMethod method) {
        getSubformWithField (id).setFieldGetMethod (id, method);
    }

    /**
     * Forwards the state to every subform; this form keeps no enabled flag of its own.
     */
    public void setEnabled (boolean state) {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            subform.setEnabled (state);
        }
    }

    public void setEditable (boolean state) {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            subform.setEditable (state);
        }
    }

    /**
     * Does nothing.
     */
    public void clear() {
    }

    public int getSubformCount() {
        return subforms.size();
    }

    public Form getSubform (int index) {
        return (Form)subforms.get (index);
    }

    /**
     * Called by validateContents() whenever a field in the subform with
     * the given index fails validation.
     */
    public void focusSubform (int index) {

    }

    //------------------------------------------------------------------------
    // Data import/export
    //------------------------------------------------------------------------

    public void importData (DataSource dataSource) {
        // The previous value is saved and restored rather than cleared, so an import started while
        // events are already locked leaves them locked.
        final boolean oldDataChangeEventsLocked = dataChangeEventsLocked;
        dataChangeEventsLocked = true;
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            subform.importData (dataSource);
        }
        dataChangeEventsLocked = oldDataChangeEventsLocked;
        // One event with userAction false and no field id stands in for all the per-field data
        // changes suppressed during the loop.
        fireDataChanged (false); // subforms' dataChanged events were locked
    }

    /**
     * Each subform writes its own fields to the same target, in registration order.
     */
    public void exportData (DataTarget dataTarget) {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            subform.exportData (dataTarget);
        }
    }

    //------------------------------------------------------------------------
    // Storing/resetting to saved contents
    //------------------------------------------------------------------------

    public void acceptContents() {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            subform.acceptContents();
        }
    }

    /**
     * Forwards to each subform in registration order.
     */
    public void resetToAcceptedContents() {
        int nforms = getSubformCount();
        for (int i = 0; i < nforms; i++) {
            Form subform = getSubform (i);
            subform.resetToAcceptedContents();
        }
    }

    public void focusField (Object id) {
        getSubformWithField (id).focusField (id);
    }

    public void acceptFieldContents (Object id) {
        getSubformWithField (id).acceptFieldContents (id);
    }

    public Object getFieldAcceptedContents (Object id) {
        return getSubformWithField (id).getFieldAcceptedContents (id);
    }

    //------------------------------------------------------------------------
    // Event handling
    //------------------------------------------------------------------------

    private ListenerList listeners = null;
    /**
     * While true, both fireDataChanged variants do nothing; fireFieldAdded ignores it.
     */
    private boolean dataChangeEventsLocked = false;

    /**
     * Dispatch is skipped while no listener has ever been added, since the list is created lazily.
     */
    protected void fireDataChanged (boolean userAction) {
        if (!dataChangeEventsLocked && listeners != null) {
            listeners.dispatchEvent (FormEvent.dispatcher,
                                     new FormEvent (this, 4, userAction));
        }
    }

    protected void fireDataChanged (boolean userAction,Object fieldId) {
        if (!dataChangeEventsLocked && listeners != null) {
            listeners.dispatchEvent (FormEvent.dispatcher,
                                     new FormEvent (this, 4, userAction, fieldId));
        }
    }

    /**
     * Not subject to dataChangeEventsLocked, so field additions are reported even during
     * importData.
     */
    protected void fireFieldAdded (Object fieldId) {
        if (listeners != null) {
            listeners.dispatchEvent (FormEvent.dispatcher,
                                     new FormEvent (this, 3, false, fieldId));
        }
    }

    public void addFormListener (FormListener listener) {
        // The listener list is created on the first add.
        if (listeners == null) listeners = new ListenerList(true);
        listeners.add (listener);
    }

    public void removeFormListener (FormListener listener) {
        // Removing before any listener was added is a no-op.
        if (listeners != null) listeners.remove (listener);
    }

    //------------------------------------------------------------------------
    // Default field
    //------------------------------------------------------------------------

    private Object defaultField = null;

    /**
     * The id is stored unchecked; it is only resolved when focusDefaultField runs.
     */
    public void setDefaultField (Object newDefaultField) {
        defaultField = newDefaultField;
    }

    public Object getDefaultField() {
        return defaultField;
    }

    /**
     * Does nothing when no default is set; a default id that no subform has makes focusField throw
     * IllegalArgumentException.
     */
    public void focusDefaultField() {
        if (defaultField != null) {
            focusField (defaultField);
        }
    }

}
