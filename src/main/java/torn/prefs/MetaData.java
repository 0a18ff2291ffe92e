package torn.prefs;

import java.util.HashMap;

import torn.util.Property;

public abstract class MetaData {

    /** Name to be displayed in dialogs */
    public static final String UI_NAME = "ui-name";

    /** Short description for tool-tips */
    public static final String SHORT_DESCRIPTION = "short-description";

    /** Longer description */
    public static final String LONG_DESCRIPTION = "long-description";

    /** Name of icon to use with node/entry */
    public static final String ICON = "icon";

    /** Should we show this in dialog box */
    public static final String HIDDEN = "hidden";

    public String getProperty(String name) {
        return (String)propertyLookup.get(name);
    }

    public Property[] getProperties() {
        return (Property[])properties.clone();
    }

    /// ----  Implementation  ----------------------------------------------------------

    MetaData(Property[] properties) {
        this.properties = (properties == null) ? EMPTY_PROPERTY_ARRAY : (Property[])properties.clone();
        this.propertyLookup = PackageUtils.buildLookupMap(properties);
    }

    private final Property[] properties;
    private final HashMap propertyLookup;

    private final static Property[] EMPTY_PROPERTY_ARRAY = new Property[0];

}
