/*
 * Describes one preference entry: its key, data type, optional default value, metadata properties
 * passed on to MetaData, and its constraints. The constructor copies the constraints once and
 * builds a name-to-constraint map from that copy, so later changes to the caller's array cannot
 * reach this entry.
 */
package torn.prefs;

import java.util.HashMap;

import torn.dynamic.MethodInvocation2;
import torn.util.Function;
import torn.util.Property;

public final class EntryDescription extends MetaData {

    public EntryDescription(String key, DataType type, Object defaultValue, Property[] properties,
                            ConstraintDescription[] constraints) {

        super(properties);

        if (key == null || type == null)
            throw new IllegalArgumentException();

        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        // Null or empty input shares one static empty array; otherwise the array is cloned, which
        // copies the references but not the constraint objects.
        this.constraints = (constraints == null || constraints.length == 0) ? EMPTY_CONSTRAINT_ARRAY : (ConstraintDescription[])constraints.clone();

        // The map is built from the copy, not the argument. If two constraints share a name,
        // getConstraint(String) returns the later one, while getConstraintNames still lists both.
        constraintLookup = PackageUtils.buildLookupMap(this.constraints, CONSTRAINT_KEY);
    }

    public String getKey() {
        return key;
    }

    public DataType getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public int getConstraintCount() {
        return constraints.length;
    }

    public ConstraintDescription getConstraint(int index) {
        return constraints[index];
    }

    public String[] getConstraintNames() {
        return PackageUtils.buildKeyList(constraints, CONSTRAINT_KEY);
    }

    public ConstraintDescription getConstraint(String constraintName) {
        // Returns null when no constraint has that name.
        return (ConstraintDescription)constraintLookup.get(constraintName);
    }

    /// ----  Implementation  ----------------------------------------------------------


    private final String key;
    private final Object defaultValue;
    private final DataType type;
    private final ConstraintDescription[] constraints;

    private final HashMap constraintLookup;

    private final static ConstraintDescription[] EMPTY_CONSTRAINT_ARRAY = new ConstraintDescription[0];
    private final static Function CONSTRAINT_KEY = new MethodInvocation2("torn.prefs.ConstraintDescription", "getName");

}
