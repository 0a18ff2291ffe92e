/*
 * Each constructor chains to the one with one fewer Property and then adds the last one, so
 * properties are stored in argument order and a later one with the same name replaces an earlier
 * one. Subclasses supply actionPerformed.
 */
package torn.gui;

import javax.swing.AbstractAction;

import torn.util.Property;

/**
 * An action whose name and other values (icon, hint, accelerator key...)
 * are given to its constructor. Each <code>Property</code> is put into
 * the action under its name.
 */
public abstract class ExtendedAction extends AbstractAction
{
    public ExtendedAction() {
    }

    public ExtendedAction(String name) {
        super(name);
    }

    /**
     * The name is stored as Action.NAME by super first, so a Property carrying that same key would
     * overwrite it.
     */
    public ExtendedAction(String name, Property prop) {
        super(name);
        put(prop);
    }

    public ExtendedAction(String name, Property prop1, Property prop2) {
        this(name, prop1);
        put(prop2);
    }

    public ExtendedAction(String name, Property prop1, Property prop2, Property prop3) {
        this(name, prop1, prop2);
        put(prop3);
    }

    public ExtendedAction(String name, Property prop1, Property prop2, Property prop3, Property prop4) {
        this(name, prop1, prop2, prop3);
        put(prop4);
    }

    public ExtendedAction(Property prop) {
        put(prop);
    }

    public ExtendedAction(Property prop1, Property prop2) {
        this(prop1);
        put(prop2);
    }

    public ExtendedAction(Property prop1, Property prop2, Property prop3) {
        this(prop1, prop2);
        put(prop3);
    }

    public ExtendedAction(Property prop1, Property prop2, Property prop3, Property prop4) {
        this(prop1, prop2, prop3);
        put(prop4);
    }

    /**
     * Stores the property's value under its name through AbstractAction.putValue, the same map
     * that getValue reads.
     */
    private void put(Property prop) {
        putValue(prop.getName(), prop.getValue());
    }
}
