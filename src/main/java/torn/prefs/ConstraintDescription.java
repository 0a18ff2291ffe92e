/*
 * Immutable value pairing a data constraint's name with its declaration text.
 */
package torn.prefs;

public final class ConstraintDescription {

    private final String name;
    private final String declaration;

    /**
     *  Create a new data-constraint description.
     *  <p/>
     */
    public ConstraintDescription(String name, String declaration) {
        // Rejecting null here means neither getter can ever return null.
        if (name == null || declaration == null)
            throw new IllegalArgumentException();

        this.name = name;
        this.declaration = declaration;
    }

    public String getName() {
        return name;
    }

    public String getDeclaration() {
        return declaration;
    }

}
