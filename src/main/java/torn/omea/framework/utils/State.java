/*
 * Serializable constants identified by class and code, with a registry that maps each subclass to
 * the instances it constructed. getAll and getState look constants up in that registry.
 * readResolve swaps a deserialized copy for the registered instance, so identity survives
 * serialization. Equality and hashing use only the class and the code. The name is transient and
 * falls back to the code when no registered match exists.
 */
package torn.omea.framework.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class State implements Serializable
{
    private transient String name;
    private final String code;

    public String getName()
    {
        return name;
    }

    public String getCode()
    {
        return code;
    }

    protected State(String name, String code)
    {
        this.name = name;
        this.code = code;
        // Fallback States made by getState stay out of the registry, so getAll never lists them.
        if(getClass() == State.class)
            return; //Do not register generic States

        ArrayList states;
        synchronized(State.states)
        {
            states = (ArrayList) State.states.get(getClass());
            if(states == null)
                State.states.put(getClass(), states = new ArrayList(4));
        }

        states.add(this);
    }

    public String toString()
    {
        return name;
    }

    public int hashCode()
    {
        return getClass().hashCode() + code.hashCode();
    }

    public boolean equals(Object object)
    {
        if(object == null)
            return false;
        if(getClass() != object.getClass())
            return false;

        return code.equals(((State) object).code);
    }

    protected static List getAll(Class stateClass)
    {
        ArrayList states2;
        synchronized(states)
        {
            states2 = (ArrayList) states.get(stateClass);
        }
        // An unknown class gives an empty list; otherwise the result is a read-only view of the
        // live registry list.
        return states2 == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(states2);
    }

    /**
     * Lists keep construction order; each lookup and each list creation synchronizes on this map.
     */
    private static final HashMap states = new HashMap(1);

    protected Object readResolve()
    {
        try
        {
            Class.forName(getClass().getName()); //to make sure that all types are initialized
        }
        catch(ClassNotFoundException e)
        {
        }

        ArrayList instances;
        synchronized(states)
        {
            instances = (ArrayList) states.get(getClass());
        }
        if(instances == null)
        {
            name = code;
            return this;
        }

        // Searches from newest to oldest and returns the first instance whose class and code match
        // this copy.
        for(int i = instances.size() - 1; i >= 0; --i)
        {
            State state = (State) instances.get(i);
            if(state.equals(this))
                return state;
        }

        // No registered match exists, and the transient name was lost in serialization, so the
        // code is used as the name.
        name = code;
        return this;
    }

    public static State getState(Class stateClass, String code)
    {
        try
        {
            Class.forName(stateClass.getName()); //to make sure that all types are initialized
        }
        catch(ClassNotFoundException e)
        {
        }

        ArrayList instances;
        synchronized(states)
        {
            instances = (ArrayList) states.get(stateClass);
        }
        // An unregistered class or an unknown code yields a new plain State with name equal to
        // code; it equals no subclass constant because equals compares classes.
        if(instances == null)
            return new State(code, code); // it does not appear to be registered here

        for(int i = instances.size() - 1; i >= 0; --i)
        {
            State state = (State) instances.get(i);
            if(state.getCode().equals(code))
                return state;
        }
        return new State(code, code);
    }
}
