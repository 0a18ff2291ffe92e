/*
 * Pairs a name with any value; both references are set once in the constructor and read through
 * getters.
 */
package torn.util;

/**
 * A named value.
 */
public class Property {

    private final String name;
    private final Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
