package torn.gui.form;

import javax.swing.event.ChangeListener;

/**
 * <code>FormField</code> is an interface that defines
 * common operations for all types of form fields.
 *
 * @see torn.gui.form.StandardFormField
 * @see torn.gui.form.ExternalFormField
 */

public interface FormField {

   /**
    * Sets a <code>FieldSetMethod</code> for this editor.
    * This call is equivalent to <code>setFieldSetMethod()</code>
    * on associated <code>Form</code>.
    */
   public void setFieldSetMethod(FieldSetMethod setMethod);

   /**
    * Sets a <code>FieldGetMethod</code> for this editor.
    * This call is equivalent to <code>setFieldGetMethod()</code>
    * on associated <code>Form</code>.
    */
   public void setFieldGetMethod(FieldGetMethod getMethod);
    
   /**
    * Internal. returns true if the contents are valid at invocation time
    */
   public boolean areContentsValid();

   /**
    * Returns the current state of contained components
    * as an object.
    *
    * @return          current contents
    *
    * @see             #setContents
    */
   public Object getContents();
   
   /**
    * Internal method, must return current component contents, ignoring
    * the calculation function
    */
   public Object getContentsImpl();

   /**
    * Sets the contents of this field.  This method is equivalent to
    * <code>setField()</code> on associated <code>Form</code>.
    *
    * @param contents  contents to set
    *
    * @see             #getContents
    */
   public void setContents(Object contents);
   
   /**
    * Internal method, sets the contents directly into the underlying
    * component. Clients should use <code>setContents</code> instead.
    */
   public void setContentsImpl(Object value);

   /**
    * Returns a description of this field.
    * This call is equivalent to getFieldDescription(field.getFieldId())
    * for a field belonging to the container <code>Form</code>.
    *
    * @return          description of this <code>FormField</code>
    *
    * @see             #setDescription
    */
   public String getDescription();


   /**
    * Sets a description for this field.
    * This call is equivalent to setFieldDescription(field.getFieldId(), description)
    * for a field belonging to the container <code>Form</code>.
    *
    * @param description   description to set
    *
    * @see                 #getDescription
    */
   public void setDescription(String description);


   /**
    * Clears the contents of this field. This method is equivalent
    * to <code>clearField()</code> on associated <code>Form</code>.
    */
   public void clear();

   /**
    * Transfers focus into underlying component.
    */
   public void focusField();

   /**
    * Enables/disables this field. This method is
    * equivalent to <code>setFieldEnabled()</code>
    * on associated <code>Form</code>.
    */
   public void setEnabled(boolean setEnabled);

   /**
    * Returns true if this field is enabled.
    * This method is equivalent to <code>isFieldEnabled()</code>
    * of associated <code>Form</code>.
    */
   public boolean isEnabled();

   /**
    * Enables/disables the editable mode for this field. This method
    * is equivalent to <code>setFieldEditable()</code> on associated
    * <code>Form</code>.
    */
   public void setEditable(boolean setEditable);

   /**
    * Returns true if this field is editable. This method is equivalent
    * to <code>isFieldEditable()</code> of associated <code>Form</code>.
    */
   public boolean isEditable();

   /**
    * Sets the provided tool tip text to this field. This
    * method is equivalent to <code>setFieldToolTipText()</code>
    * on associated <code>Form</code>.
    */
   public void setToolTipText(String toolTipText);

   /**
    * Adds specified change listener to underlying component.
    * This method is equivalent to <code>addChangeListener()</code>
    * on associated <code>Form</code>.
    */
   public void addChangeListener(ChangeListener listener);

   /**
    * Removes specified change listener from underlying component.
    * This method is equivalent to <code>removeChangeListener()</code>
    * on associated <code>Form</code>.
    */
   public void removeChangeListener(ChangeListener listener);

   /**
    * Returns a generic <code>FieldValidator</code> for this form field.
    */
   public FieldValidator createGenericValidator();
}
