package torn.gui;

import java.awt.event.ActionEvent;

import torn.dynamic.MethodInvocation;
import torn.util.Function;
import torn.util.Property;

/**
 * Action which performs the given invocation when it is invoked.<P>
 * The invocation can be given either as a <code>MethodInvocation</code> or as
 * a <code>Function</code>. If the invocation takes no parameters it is invoked
 * without arguments, otherwise it is invoked with the action event.
 */
public class GenericAction extends ExtendedAction
{
    // --- Content private variables --------------------------------------
    
    private final Function invocation;
    
    // --- Public interface -----------------------------------------------
    
    /**
     * Constructs a new action with given name, without other properties
     * specified and with the given invocation.
     */
    public GenericAction(String name, MethodInvocation invocation) {
        super(name);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given name, the only property specified
     * by the given property object and the given invocation.
     */
    public GenericAction(String name, Property prop, MethodInvocation invocation) {
        super(name, prop);
        this.invocation = invocation;
    }

    /**
     * Constructs a new action with given name, 2 properties specified
     * by the given property objects and the given invocation.
     */
    public GenericAction(String name, Property prop1, Property prop2, MethodInvocation invocation) {
        super(name, prop1, prop2);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given name, 3 properties specified
     * by the given property objects and the given invocation.
     */
    public GenericAction(String name, Property prop1, Property prop2, Property prop3, MethodInvocation invocation) {
        super(name, prop1, prop2, prop3);
        this.invocation = invocation;
    }

    /**
     * Constructs a new action with given name, 4 properties specified
     * by the given property objects and the given invocation.
     */
    public GenericAction(String name, Property prop1, Property prop2, Property prop3, Property prop4, MethodInvocation invocation) {
        super(name, prop1, prop2, prop3, prop4);
        this.invocation = invocation;
    }

    /**
     * Constructs a new action with given name, without other properties
     * specified and with the given invocation.
     */
    public GenericAction(String name, Function invocation) {
        super(name);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given name, the only property specified
     * by the given property object and the given invocation.
     */
    public GenericAction(String name, Property prop, Function invocation) {
        super(name, prop);
        this.invocation = invocation;
    }

    /**
     * Constructs a new action with given name, 2 properties specified
     * by the given property objects and the given invocation.
     */
    public GenericAction(String name, Property prop1, Property prop2, Function invocation) {
        super(name, prop1, prop2);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given name, 3 properties specified
     * by the given property objects and the given invocation.
     */
    public GenericAction(String name, Property prop1, Property prop2, Property prop3, Function invocation) {
        super(name, prop1, prop2, prop3);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given name, 4 properties specified
     * by the given property objects and the given invocation.
     */
    public GenericAction(String name, Property prop1, Property prop2, Property prop3, Property prop4, Function invocation) {
        super(name, prop1, prop2, prop3, prop4);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action without properties and without a name.
     */
    public GenericAction(Function invocation) {
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given 1 property and without a name.
     */
    public GenericAction(Property prop, Function invocation) {
        super(prop);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given 2 property and without a name.
     */
    public GenericAction(Property prop1, Property prop2, Function invocation) {
        super(prop1, prop2);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given 3 property and without a name.
     */
    public GenericAction(Property prop1, Property prop2, Property prop3, Function invocation) {
        super(prop1, prop2, prop3);
        this.invocation = invocation;
    }
    
    /**
     * Constructs a new action with given 4 property and without a name.
     */
    public GenericAction(Property prop1, Property prop2, Property prop3, Property prop4, Function invocation) {
        super(prop1, prop2, prop3, prop4);
        this.invocation = invocation;
    }
    
    public void actionPerformed(ActionEvent e) {
        if (isEnabled()) {
            if (invocation.getParameterCount() == 0) {
                invocation.invoke();
            }
            else {
                invocation.invoke(e);
            }
        }
    }
}
