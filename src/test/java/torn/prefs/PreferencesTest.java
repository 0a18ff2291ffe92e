/*
 * Tests preference trees whose shape and types come from metadata XML. PreferencesExchanger reads
 * and writes both the metadata and stored preference values, and NodeDescription.createPreferences
 * builds a tree filled with defaults. DataTypes parses and formats each entry type. META declares
 * a root entry size, a node general with user and color, and general/advanced with a Boolean. The
 * tests go from loading and change events through storing and reloading to refusing bad values and
 * leniently skipping stored nodes the metadata does not know.
 */
package torn.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import torn.util.FileFormatException;

class PreferencesTest {
    /**
     * The hint property is written with XML entities and must come back as the text a <b>; the
     * max-length constraint keeps its declaration 8 as text.
     */
    static final String META = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE preferences-meta-data SYSTEM \"http://obtalor.com.pl/dtd/preferences-meta-data.dtd\">\n"
            + "<preferences-meta-data><root>"
            + "<entry key='size' type='Int' default-value='12'/>"
            + "<node name='general' ui-name='General'>"
            + "<entry key='user' type='String' default-value='guest'><property name='hint' value='a &lt;b&gt;'/>"
            + "<constraint name='max-length' declaration='8'/></entry>"
            + "<entry key='color' type='Color' default-value='#ff0000'/>"
            + "<node name='advanced'><entry key='on' type='Boolean' default-value='false'/></node>"
            + "</node></root></preferences-meta-data>";

    /**
     * Encodes the text as UTF-8 bytes for the exchanger's stream-based loaders.
     */
    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps a body of map and node elements in a stored-preferences document whose root has type
     * user.
     */
    static String prefsXml(String body) {
        return "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
                + "<preferences><root type='user'>" + body + "</root></preferences>";
    }

    @Test
    void loadsUsesStoresAndReloadsPreferencesAndMetaData() throws Exception {
        PreferencesExchanger exchanger = new PreferencesExchanger();
        // Each createPreferences call yields a new tree carrying the declared defaults: 12, guest
        // and red.
        NodeDescription meta = exchanger.loadPreferencesMetaData(in(META));
        Preferences prefs = meta.createPreferences();
        Preferences general = prefs.node("general");
        assertEquals("guest", general.get("user"));
        assertEquals(12, prefs.getInt("size", 0));
        assertEquals(Color.red, general.get("color"));

        List heard = new ArrayList();
        // The root's hierarchy listener hears changes anywhere below as node.key, with the root
        // named <root>; the key listener on general hears only user and is notified before the
        // hierarchy listener, as the expected order shows.
        prefs.addHierarchyChangeListener(e -> heard.add(e.getNode().getName() + "." + e.getKey()));
        general.addPreferenceChangeListener("user", e -> heard.add("user"));
        // putString parses text by the entry type, while put takes an already typed value.
        general.putString("user", "ann");
        prefs.node("general/advanced").put("on", Boolean.TRUE);
        prefs.put("size", 14);
        assertEquals("[user, general.user, advanced.on, <root>.size]", heard.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stored values are loaded into a fresh tree built from the same metadata, which must then
        // show the changed values rather than the defaults.
        exchanger.storePreferences(prefs, out);
        Preferences reloaded = meta.createPreferences();
        exchanger.loadPreferences(reloaded, new ByteArrayInputStream(out.toByteArray()));
        assertEquals("ann", reloaded.node("general").get("user"));
        assertEquals(Boolean.TRUE, reloaded.node("general/advanced").get("on"));
        assertEquals(14, reloaded.getInt("size", 0));

        // The stream is reset and reused for the metadata itself; reading it back must keep types,
        // defaults, properties, constraints and the node's ui-name.
        out.reset();
        exchanger.storePreferencesMetaData(meta, out);
        NodeDescription meta2 = exchanger.loadPreferencesMetaData(new ByteArrayInputStream(out.toByteArray()));
        EntryDescription user = meta2.getNode("general").getEntry("user");
        assertEquals(DataTypes.STRING, user.getType());
        assertEquals("guest", user.getDefaultValue());
        assertEquals("a <b>", user.getProperty("hint"));
        assertEquals("8", user.getConstraint("max-length").getDeclaration());
        assertEquals("General", meta2.getNode("general").getProperty("ui-name"));
        // The Boolean default comes back as Boolean.FALSE, not as text.
        assertEquals(Boolean.FALSE, meta2.getNode("general").getNode("advanced").getEntry("on").getDefaultValue());
        assertEquals(12, meta2.createPreferences().getInt("size", 0));
    }

    @Test
    void eachDataTypeParsesWhatItFormats() throws Exception {
        // Each text is parsed and then formatted, and the result must equal the input exactly;
        // 12.50 keeps its trailing zero and the 21-digit Integer exceeds the long range.
        String[][] texts = { { "String", "x y" }, { "Decimal", "12.50" }, { "Integer", "123456789012345678901" },
                { "Color", "#0a0b0c" }, { "Boolean", "true" }, { "Int", "-7" }, { "Float", "1.5" } };
        for (int i = 0; i < texts.length; i++) {
            DataType type = DataTypes.getByName(texts[i][0]);
            Object value = type.parse(texts[i][1]);
            assertEquals(true, type.isInstance(value), texts[i][0]);
            assertEquals(texts[i][1], type.format(value), texts[i][0]);
        }
        // The date-time type is checked by round trip on an instant, on a date-only text read as
        // local midnight, and on a full text formatted back unchanged; GregorianCalendar months
        // start at 0, so month 4 matches 05.
        DataType dateTime = DataTypes.getByName("DateTime/ISO:8601");
        Date date = new Date(1700000000000L);
        assertEquals(date, dateTime.parse(dateTime.format(date)));
        assertEquals(new GregorianCalendar(2024, 4, 6).getTime(), dateTime.parse("2024-05-06"));
        Date iso = new GregorianCalendar(2024, 4, 6, 7, 8, 9).getTime();
        assertEquals(iso, dateTime.parse("2024-05-06T07:08:09"));
        assertEquals("2024-05-06T07:08:09", dateTime.format(iso));
    }

    @Test
    void refusesValuesOutsideTheEntryType() throws Exception {
        Preferences prefs = new PreferencesExchanger().loadPreferencesMetaData(in(META)).createPreferences();
        // A String passed to put for the Int entry fails on type, unparsable text passed to
        // putString fails on format, and an undeclared key gives IllegalArgumentException; none of
        // them changes the stored 12.
        assertThrows(InvalidDataTypeException.class, () -> prefs.put("size", "14"));
        assertThrows(InvalidDataFormatException.class, () -> prefs.putString("size", "big"));
        assertThrows(IllegalArgumentException.class, () -> prefs.put("nothing", 1));
        assertEquals(12, prefs.getInt("size", 0));
        // A default value its own type cannot parse makes the whole metadata load fail.
        assertThrows(FileFormatException.class, () -> new PreferencesExchanger().loadPreferencesMetaData(
                in(META.replace("default-value='12'", "default-value='twelve'"))));
    }

    @Test
    void unknownNodesAreSkippedOnLenientLoad() throws Exception {
        PreferencesExchanger exchanger = new PreferencesExchanger();
        NodeDescription meta = exchanger.loadPreferencesMetaData(in(META));
        // The stored document mixes known values with an unknown root key gone and an unknown node
        // old that holds a nested older.
        String stored = prefsXml("<map><entry key='size' value='20'/><entry key='gone' value='1'/></map>"
                + "<node name='old'><map><entry key='size' value='99'/></map>"
                + "<node name='older'><map/></node></node>"
                + "<node name='general'><map><entry key='user' value='bob'/></map></node>");
        // A strict load refuses the document.
        assertThrows(FileFormatException.class, () -> exchanger.loadPreferences(meta.createPreferences(), in(stored)));

        // In lenient mode the same document loads, and the known values, size 20 and user bob, are
        // still applied.
        exchanger.setLenient(true);
        Preferences prefs = meta.createPreferences();
        exchanger.loadPreferences(prefs, in(stored));
        assertEquals(20, prefs.getInt("size", 0));
        assertEquals("bob", prefs.node("general").get("user"));
    }
}
