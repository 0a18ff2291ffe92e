package torn.gui.form;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import torn.plug.DataSource;
import torn.plug.DataTarget;

/**
 * <code>Form</code> class defines a standard
 * container for a collection of related components
 * represented by <code>FormField</code> instances.
 *
 * @see         torn.gui.form.FormListener
 * @see         torn.gui.form.FormField
 * @see         torn.gui.form.FormEvent
 * @see         torn.gui.form.StandardForm
 */

public abstract class Form
    implements DataSource, DataTarget {

    /**
     * Adds <code>FormListener</code> to this
     * <code>Form</code>.
     */
    public abstract void addFormListener(FormListener listener);

    /**
     * Removes <code>FormListener</code> from this
     * <code>Form</code>.
     */
    public abstract void removeFormListener(FormListener listener);

    /**
     * Internal.
     * Adds a <code>FieldValidator</code> for the field
     * identified by <code>fieldId</code>.
     */
    public abstract void addFieldValidator(Object fieldId, FieldValidator validator);

    /**
     * Internal.
     * Removes a <code>FieldValidator</code> from the field
     * identified by <code>fieldId</code>.
     */
    public abstract void removeFieldValidator(Object fieldId, FieldValidator validator);

    /**
     * Internal.
     * Validates the contents of all fields
     * belonging to this <code>Form</code>.
     */
    public abstract void validateContents() throws FieldValidationException;

    /**
     * Returns all <code>FormField</code>s belonging
     * to this <code>Form</code>.
     *
     * @return                  list of all field identifiers belonging to the
     *                          <code>Form</code>.
     */
    public abstract java.util.Collection getFields();

    /**
     * Internal.
     * Sets a <code>FieldSetMethod</code> for the specified component.
     * The method is used to set new contents into the target component.
     */
    public abstract void setFieldSetMethod(
                    Object fieldId,
                    FieldSetMethod fieldSetMethod
                );

    /**
     * Internal.
     * Sets a <code>FieldGetMethod</code> for the specified component.
     * The method is used to retrieve the contents of the target component.
     */
    public abstract void setFieldGetMethod(
                    Object fieldId,
                    FieldGetMethod fieldGetMethod
                );

    public abstract void setFieldDescription(Object fieldId, String description);

    public abstract String getFieldDescription(Object fieldId);

    /**
     * Returns the contents of a target component
     * identified by <code>fieldId</code>.
     */
    public abstract Object getField(Object fieldId);

    /**
     * Sets the provided contents to a target
     * component identified by <code>fieldId</code>.
     */
    public abstract void setField(Object fieldId, Object contents);

    /**
     * Same as <code>setField</code>, but the change
     * is treated as a user action.
     */
    public abstract void setFieldAsUser(Object fieldId, Object contents);

    /**
     * Transfers focus on a target component identified
     * by <code>fieldId</code>.
     */
    public abstract void focusField(Object fieldId);

    /**
     * Clears the specified target component identified
     * by <code>fieldId</code>.
     */
    public abstract void clearField(Object fieldId);

    /**
     * Sets the provided tool tip text to a target
     * component identified by <code>fieldId</code>.
     */
    public abstract void setFieldToolTipText(Object fieldId, String tipText);

    /**
     * Enables/disables the specified target component
     * identified by <code>fieldId</code>.
     */
    public abstract void setFieldEnabled(Object fieldId, boolean enable);

    /**
     * Sets the specified target component to
     * editable/non-editable mode identified
     * by <code>fieldId</code>.
     */
    public abstract void setFieldEditable(Object fieldId, boolean editable);

    /**
     * Returns true if the specified component is enabled.
     */
    public abstract boolean isFieldEnabled(Object fieldId);

    /**
     * Returns true if the specified component is editable.
     */
    public abstract boolean isFieldEditable(Object fieldId);

    /**
     * Adds a change listener to a target component
     * identified by <code>fieldId</code>; this listener is
     * notified if a target component changes its state.
     */
    public abstract void addChangeListener(Object fieldId, ChangeListener listener);

    /**
     * Removes a change listener associated
     * with specified target component identified
     * by <code>fieldId</code>.
     */
    public abstract void removeChangeListener(Object fieldId, ChangeListener listener);

    /**
     * Sets all target components to enabled/disabled mode.
     */
    public abstract void setEnabled(boolean enable);

    /**
     * Sets all target components to editable/non-editable mode.
     */
    public abstract void setEditable(boolean editable);

    /**
     * Clears contents of all target components.
     */
    public abstract void clear();

    /**
     * Internal.
     * Imports <code>DataSource</code> into this <code>Form</code>.
     */
    public abstract void importData(DataSource source);

    /**
     * Internal.
     * Exports this <code>Form</code> into specified <code>DataTarget</code>.
     */
    public abstract void exportData(DataTarget target);

    /**
     * Stores the current contents of all fields.
     */
    public abstract void acceptContents();

    /**
     * Restores the contents of all form fields to those defined in previous
     * acceptContents step.
     */
    public abstract void resetToAcceptedContents();

    /**
     * Stores the contents of the given field.
     */
    public abstract void acceptFieldContents(Object fieldId);

    /**
     * Retrieves the accepted contents of the given field.
     */
    public abstract Object getFieldAcceptedContents(Object fieldId);

    /**
     * Returns a high-level pane of this <code>Form</code>.
     * This pane can be used to directly add this
     * <code>Form</code> user interface into <code>Container</code>.
     */
    public abstract JComponent getPane();

    public abstract FormField getFormField(Object fieldId);

    /**
     * Sets a field to be the default field of this form
     */
    public abstract void setDefaultField(Object fieldId);
    /**
     * Returns the current default field of this form
     */
    public abstract Object getDefaultField();

    /**
     * Focuses the default field of this form
     */
    public abstract void focusDefaultField();

}
