package torn.prefs;

import java.io.ObjectStreamException;
import java.io.Serializable;

import torn.util.FormatHandler;

/**
 *  Specifies an abstract data-type which can be saved in an XML database.
 */
public abstract class DataType implements FormatHandler, Serializable {

    private final String name;

    /** Derived classes should provide a name for their handler  */
    protected DataType(String name) {
        if (name == null)
            throw new IllegalArgumentException();

        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Return true if the given object is of the native type. */
    public abstract boolean isInstance(Object obj);

    static final class SerializedForm implements Serializable {

        private final String name;

        SerializedForm(String _name) {
            name = _name;
        }

        public Object readResolve() throws ObjectStreamException {
            return DataTypes.getByName(name);
        }

        private static final long serialVersionUID = 3442423408961799134L;

    }

    Object writeReplace() throws ObjectStreamException {
        return new SerializedForm(name);
    }
}
