/*
 * Provides default behaviour for form fields: reading and writing contents goes through an
 * optional getter or setter object installed from outside, and otherwise falls back to the
 * overridable Impl methods, which throw unless a subclass overrides them. The description and tool
 * tip methods also throw by default, while the focus, enable and editable hooks do nothing and
 * contents always count as valid. Change listeners sit in a list created on first registration,
 * and subclasses call fireStateChanged to send them a ChangeEvent whose source is this field.
 */
package torn.gui.form;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.util.ListenerList;

abstract public class AbstractFormField implements FormField {

    private FieldSetMethod setter = null;
    private FieldGetMethod getter = null;

    final public void setFieldSetMethod(FieldSetMethod setter) {
        this.setter = setter;
    }

    final public void setFieldGetMethod(FieldGetMethod getter) {
        this.getter = getter;
    }

    /**
     * An installed getter takes precedence, so getContentsImpl is not consulted; passing null to
     * setFieldGetMethod restores the fallback.
     */
    final public Object getContents() {
        if(getter != null)
            return getter.get(this);
        else
            return getContentsImpl();
    }

    public Object getContentsImpl() {
        throw new RuntimeException("Cannot get contents of field of class "+getClass().getName());
    }

    /**
     * An installed setter takes precedence over setContentsImpl in the same way as the getter does
     * for reading.
     */
    final public void setContents(Object contents) {
        if(setter != null)
            setter.set(this, contents);
        else
            setContentsImpl(contents);
    }
    
    public void setContentsImpl(Object contents) {
        throw new RuntimeException("Cannot set contents in fields of class "+getClass().getName());        
    }


    public void setDescription(String description) {
        throw new RuntimeException("Cannot set description in fields of class "+getClass().getName());                
    }

    public String getDescription() {
        throw new RuntimeException("Cannot get description in fields of class "+getClass().getName());                
    }

    /**
     * Helper for subclasses to reject an unsupported value; it always throws, naming either null
     * or the value's runtime class.
     */
    protected void illegalContentType(Object contents) {
        if(contents == null) 
            throw new RuntimeException("Fields of class "+getClass().getName()+" do not handle null values");
        throw new RuntimeException("Fields of class "+getClass().getName()+" do not handle values of type "+contents.getClass().getName());
        
    }
            
    
    public void setToolTipText(String text) {
        throw new RuntimeException("Cannot set tool tip text in fields of class "+getClass().getName());        
    }

    public void focusField() {}

    public void setEnabled(boolean enabled) {}

    public void setEditable(boolean editable) {}

    public boolean areContentsValid() {
        return true;
    }

    /**
     * Clearing goes through setContents, so an installed setter receives null, and a field whose
     * implementation rejects null throws here.
     */
    public void clear() {
        setContents(null);
    }
    
    /**
     * Stays null until the first addChangeListener, so removing or firing before any registration
     * does nothing.
     */
    private ListenerList listeners = null;

    public void addChangeListener(ChangeListener listener) {
        if(listeners == null) listeners = new ListenerList(true);
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        if(listeners != null) listeners.remove(listener);
    }

    protected void fireStateChanged() {
        if(listeners != null) 
            listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
    }

    
    /**
     * Returns null by default; subclasses that can validate their own contents override this.
     */
    public FieldValidator createGenericValidator() {
        return null;
    }
    

}
