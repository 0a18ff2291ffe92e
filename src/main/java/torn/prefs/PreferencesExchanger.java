/*
 * Reads and writes two XML formats: preference metadata, which is a tree of node and entry
 * descriptions carrying properties, types, defaults and constraints, and preference values checked
 * against that metadata. Both loaders stream the input through a SAX handler declared inside the
 * method. The handler keeps the current node in its fields and builds or fills the tree as
 * elements open and close, and any SAX failure is rethrown as FileFormatException. The writers
 * walk the tree depth first, emitting a node's properties and map of entries before its child
 * nodes, and pass keys, values and property text through toXML for escaping. A lazily built parser
 * factory and the lenient flag are shared instance state, and a static global instance can be read
 * or replaced.
 */
package torn.prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import torn.util.FileFormatException;
import torn.util.Property;

/**
 * Instances carry the parser settings used by both loaders; one default instance is kept
 * statically.
 */
public class PreferencesExchanger {
// fields *********************************************************************

    private boolean useValidatingParser = false;
    /**
     * When true, the value loader skips unknown nodes, unknown entries and unparsable values
     * instead of failing; the metadata loader does not read it.
     */
    private boolean lenient;

    /**
     * Built on first use by getSAXParser and cleared when the validation setting changes, so the
     * next parse picks up the new setting.
     */
    private SAXParserFactory parserFactory;

// public methods *************************************************************

    public NodeDescription loadPreferencesMetaData(InputStream in) throws IOException, FileFormatException {
        // Context objects hold the half-built description of the element being parsed; each
        // collection field starts null and grows through Collecting.append until create turns it
        // into a typed array.
        abstract class Context {

            /**
             * Filled both from attribute shortcuts handled by maybeAppendProperty and from nested
             * property elements, in document order.
             */
            Object properties;
        }

        // One per open node element; its entries and child nodes are attached as their closing
        // tags are seen, so create must run only after the node's own end tag.
        class NodeContext extends Context {

            String name;
            Object entries;
            Object nodes;

            NodeContext(String name) {
                this.name = name;
            }

            NodeDescription create() {
                return new NodeDescription(name,
                        (Property[]) Collecting.toArray(properties, Property.class),
                        (NodeDescription[]) Collecting.toArray(nodes, NodeDescription.class),
                        (EntryDescription[]) Collecting.toArray(entries, EntryDescription.class));
            }
        }

        // Holds one entry while its element is open; property and constraint elements seen in that
        // span go here rather than to the enclosing node.
        class EntryContext extends Context {

            String key;
            DataType type;
            Object defaultValue;
            Object constraints;

            EntryContext(String key, DataType type, Object defaultValue) {
                this.key = key;
                this.type = type;
                this.defaultValue = defaultValue;
            }

            EntryDescription create() {
                return new EntryDescription(key, type, defaultValue,
                        (Property[]) Collecting.toArray(properties, Property.class),
                        (ConstraintDescription[]) Collecting.toArray(constraints, ConstraintDescription.class));
            }
        }

        // Keeps enclosing node contexts on contextStack so that closing a node can hand its
        // finished description to the parent, and tracks the open entry separately because entries
        // do not nest.
        class SAXPreferencesMetaDataHandler extends DefaultHandler {

            NodeDescription root;
            /**
             * Pushed on each node start and popped on each node end, so a well formed document
             * keeps the two balanced.
             */
            Stack contextStack = new Stack();

            NodeContext currentNode;
            /**
             * Non-null only between an entry's start and end tags; the routing of property and
             * constraint elements depends on this.
             */
            EntryContext currentEntry;

            public void startElement(String uri, String localName, String qname, Attributes attr)
                    throws SAXException {
                if ("node".equals(qname)) {
                    // Saves the enclosing context; for a top-level node that is the root context
                    // created by the root element.
                    contextStack.push(currentNode);
                    String name = attr.getValue("name");
                    currentNode = new NodeContext(name);
                    // Attributes such as icon or ui-name on the element become properties in this
                    // fixed order, ahead of any nested property elements.
                    maybeAppendProperty(currentNode, attr, "icon");
                    maybeAppendProperty(currentNode, attr, "ui-name");
                    maybeAppendProperty(currentNode, attr, "short-description");
                    maybeAppendProperty(currentNode, attr, "long-description");
                    maybeAppendProperty(currentNode, attr, "hidden");
                } else if ("entry".equals(qname)) {
                    String key = attr.getValue("key");
                    // The type attribute picks a DataType by name; an unknown name aborts the
                    // parse and reaches the caller as FileFormatException.
                    DataType type = DataTypes.getByName(attr.getValue("type"));
                    if (type == null) {
                        throw new SAXException("No such data type : "
                                + attr.getValue("type") + " (in entry '" + key + "')");
                    }
                    String defaultValueText = attr.getValue("default-value");
                    Object defaultValue;
                    try {
                        // A missing attribute or the literal text null both mean no default; any
                        // other text must parse under the entry's type, and if it does not, the
                        // whole load fails.
                        defaultValue = defaultValueText == null || "null".equals(defaultValueText)
                                ? null : type.parse(defaultValueText);
                    } catch (ParseException ex) {
                        throw new SAXException("Not a valid value of type " + type.getName()
                                + " : " + defaultValueText);
                    }
                    currentEntry = new EntryContext(key, type, defaultValue);
                    maybeAppendProperty(currentEntry, attr, "icon");
                    maybeAppendProperty(currentEntry, attr, "ui-name");
                    maybeAppendProperty(currentEntry, attr, "short-description");
                    maybeAppendProperty(currentEntry, attr, "long-description");
                } else if ("property".equals(qname)) {
                    String name = attr.getValue("name");
                    String value = attr.getValue("value");
                    // A property belongs to the open entry if there is one, otherwise to the
                    // current node.
                    if (currentEntry != null) {
                        currentEntry.properties = Collecting.append(currentEntry.properties,
                                new Property(name, value));
                    } else {
                        currentNode.properties = Collecting.append(currentNode.properties,
                                new Property(name, value));
                    }
                } else if ("root".equals(qname)) {
                    // The root context is never pushed; it gets the fixed placeholder name
                    // "<root>".
                    currentNode = new NodeContext("<root>");
                } else if ("constraint".equals(qname) && currentEntry != null) {
                    // Constraint elements outside an entry match no branch and are dropped; the
                    // declaration text is stored unparsed.
                    String name = attr.getValue("name");
                    String declaration = attr.getValue("declaration");
                    currentEntry.constraints = Collecting.append(currentEntry.constraints,
                            new ConstraintDescription(name, declaration));
                }
            }

            public void endElement(String uri, String localName, String qname) {
                // Elements with no branch here, such as map or property, need no closing work.
                if ("entry".equals(qname)) {
                    // Entries attach to the current node when they close, so the map element that
                    // wraps them on output plays no part in reading.
                    currentNode.entries = Collecting.append(currentNode.entries,
                            currentEntry.create());
                    currentEntry = null;
                } else if ("node".equals(qname)) {
                    NodeDescription node = currentNode.create();
                    // Restores the parent before attaching the finished child, so children land in
                    // the parent's list in document order.
                    currentNode = (NodeContext) contextStack.pop();
                    currentNode.nodes = Collecting.append(currentNode.nodes, node);
                } else if ("root".equals(qname)) {
                    // Root is built when its tag closes, by which time everything below it has
                    // been attached.
                    root = currentNode.create();
                }
            }

            /**
             * Adds a property only when the attribute is present, so absent attributes leave no
             * empty property behind.
             */
            private void maybeAppendProperty(Context context, Attributes attr, String name) {
                String value;
                if ((value = attr.getValue(name)) != null) {
                    context.properties = Collecting.append(context.properties, new Property(name, value));
                }
            }

            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                // The metadata DTD's system identifier is served from a bundled classpath resource
                // instead of being fetched; other identifiers fall back to DefaultHandler's
                // behaviour.
                if ("http://obtalor.com.pl/dtd/preferences-meta-data.dtd".equals(systemId)) {
                    return inputSource("/torn/prefs/dtd/preferences-meta-data.dtd");
                } else {
                    return super.resolveEntity(publicId, systemId);
                }
            }

            public NodeDescription getRoot() {
                // With assertions disabled and no root element in the input, null is returned.
                assert root != null;
                return root;
            }
        }

        try {
            SAXPreferencesMetaDataHandler handler = new SAXPreferencesMetaDataHandler();
            // Any SAXException, including those the handler throws for bad types or defaults,
            // becomes FileFormatException with the same message.
            getSAXParser().parse(in, handler, "");
            return handler.getRoot();
        } catch (SAXException ex) {
            throw new FileFormatException("Invalid file format : "
                    + ex.getMessage(), ex);
        }
    }

    /**
     * Applies the values in a preferences document to an existing tree, using each node's metadata
     * to accept or reject child nodes and entries; put is called only for entries present in the
     * document.
     */
    public void loadPreferences(Preferences root, InputStream in)
            throws IOException, FileFormatException {
        class SAXPreferencesHandler extends DefaultHandler {

            Preferences currentNode;
            /**
             * Depth of unknown nodes being skipped in lenient mode; zero means the handler is
             * tracking the tree. For example, an unknown node A holding node B takes it through 1,
             * 2, 1, 0 across their tags while currentNode stays put.
             */
            int ignored = 0;

            public void startElement(String uri, String localName, String qname, Attributes attr)
                    throws SAXException {
                if ("root".equals(qname)) {
                    // The root element's type attribute is not read; values always go into the
                    // root passed in.
                    currentNode = root;
                } else if ("node".equals(qname)) {
                    if (ignored > 0) {
                        ignored++;
                        return;
                    }
                    String name = attr.getValue("name");
                    // A child name is checked against the current node's metadata before the node
                    // is fetched through node(name).
                    NodeDescription node = currentNode.getMetaData().getNode(name);
                    if (node == null) {
                        if (lenient) {
                            ignored = 1;
                            return;
                        }
                        throw new SAXException("Invalid node : " + name);
                    }
                    currentNode = currentNode.node(name);
                } else if ("entry".equals(qname)) {
                    String key = attr.getValue("key");
                    String value = attr.getValue("value");
                    // Entries inside a skipped node are dropped before any lookup.
                    if (ignored > 0) {
                        return;
                    }
                    EntryDescription entry = currentNode.getMetaData().getEntry(key);
                    if (entry == null) {
                        if (lenient) {
                            return;
                        }
                        throw new SAXException("Invalid entry : " + key);
                    }

                    // The literal text null stores a null value instead of being parsed; any other
                    // text must parse under the entry's declared type.
                    if ("null".equals(value)) {
                        currentNode.put(key, null);
                    } else {
                        try {
                            currentNode.put(key, entry.getType().parse(value));
                        } catch (ParseException ex) {
                            // In lenient mode a bad value leaves the entry untouched and parsing
                            // continues.
                            if (lenient) {
                                return;
                            }
                            throw new SAXException("Invalid value for entry : " + key);
                        }
                    }
                }
            }

            public void endElement(String uri, String localName, String qname) {
                // Only node tags move the cursor; while skipping, the counter unwinds instead, so
                // the real current node stays in place.
                if ("node".equals(qname)) {
                    if (ignored > 0) {
                        ignored--;
                        return;
                    }
                    currentNode = currentNode.parent();
                }
            }

            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                // Same local resolution as for metadata, here for the preferences DTD identifier.
                if ("http://java.sun.com/dtd/preferences.dtd".equals(systemId)) {
                    return inputSource("/torn/prefs/dtd/preferences.dtd");
                } else {
                    return super.resolveEntity(publicId, systemId);
                }
            }
        }

        try {
            SAXPreferencesHandler handler = new SAXPreferencesHandler();
            getSAXParser().parse(in, handler, "");
        } catch (SAXException ex) {
            throw new FileFormatException("Invalid file format : "
                    + ex.getMessage(), ex);
        }
    }

    /**
     * Writes the metadata tree as UTF-8 XML under a root element; the writer is flushed, but the
     * stream is not closed and stays with the caller.
     */
    public void storePreferencesMetaData(NodeDescription prefs, OutputStream out)
            throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        writer.write("<!DOCTYPE preferences-meta-data"
                + " SYSTEM \"http://obtalor.com.pl/dtd/preferences-meta-data.dtd\">\n\n");
        writer.write("<preferences-meta-data>\n");
        writer.write("<root>\n");
        storeNode(prefs, writer);
        writer.write("</root>\n");
        writer.write("</preferences-meta-data>\n");
        writer.flush();
    }

    /**
     * Recursion order is properties, then a map of entries that is omitted when there are none,
     * then child nodes; the metadata loader reads these back by nesting, not by the map wrapper.
     */
    private static void storeNode(NodeDescription prefs, Writer writer) throws IOException {
        storeProperties(prefs.getProperties(), writer);
        if (prefs.getEntryCount() > 0) {
            writer.write("<map>\n");
            int n = prefs.getEntryCount();
            for (int i = 0; i < n; i++) {
                EntryDescription entry = prefs.getEntry(i);
                writer.write("<entry key=\"");
                toXML(writer, entry.getKey());
                writer.write("\" type=\"");
                toXML(writer, entry.getType().getName());
                // Null defaults are left out, and the loader reads an absent default back as null;
                // a non-null default is written through the type's format so that it can be parsed
                // again.
                if (entry.getDefaultValue() != null) {
                    writer.write("\" default-value=\"");
                    toXML(writer, entry.getType().format(entry.getDefaultValue()));
                }
                writer.write("\" >\n");
                storeProperties(entry.getProperties(), writer);
                for (int c = 0; c < entry.getConstraintCount(); c++) {
                    writer.write("<constraint name=\"");
                    toXML(writer, entry.getConstraint(c).getName());
                    writer.write("\" declaration=\"");
                    toXML(writer, entry.getConstraint(c).getDeclaration());
                    writer.write("\" />");
                }
                writer.write("</entry>\n");
            }
            writer.write("</map>\n");
        }

        int n = prefs.getNodeCount();
        for (int i = 0; i < n; i++) {
            NodeDescription node = prefs.getNode(i);
            writer.write("<node name=\"");
            writer.write(node.getName());
            writer.write("\" >\n");
            storeNode(node, writer);
            writer.write("</node>\n");
        }
    }

    /**
     * Values are cast to String, matching properties built by the loader from attribute strings.
     */
    private static void storeProperties(Property[] properties, Writer writer)
            throws IOException {

        for (int i = 0; i < properties.length; i++) {
            Property property = properties[i];
            writer.write("<property name=\"");
            toXML(writer, property.getName());
            writer.write("\" value=\"");
            toXML(writer, (String) property.getValue());
            writer.write("\" />");
        }
    }

    /**
     * Writes the current values of a preferences tree in the layout loadPreferences reads, always
     * labelling the root as user type.
     */
    public void storePreferences(Preferences prefs, OutputStream out)
            throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        writer.write("<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n\n");
        writer.write("<preferences>\n");
        writer.write("<root type=\"user\">\n");
        storeNode(prefs, writer);
        writer.write("</root>\n");
        writer.write("</preferences>\n");
        writer.flush();
    }

    /**
     * Walks the metadata rather than stored keys, so only declared entries and nodes are written;
     * entries whose getString is null are left out, and the map element is still written when
     * every entry is skipped.
     */
    private static void storeNode(Preferences prefs, Writer writer) throws IOException {
        NodeDescription metaData = prefs.getMetaData();
        if (metaData.getEntryCount() > 0) {
            writer.write("<map>\n");
            int n = metaData.getEntryCount();
            for (int i = 0; i < n; i++) {
                String key = metaData.getEntry(i).getKey();
                String value = prefs.getString(key);
                if (value != null) {
                    writer.write("<entry key=\"");
                    toXML(writer, key);
                    writer.write("\" value=\"");
                    toXML(writer, value);
                    writer.write("\" />\n");
                }
            }
            writer.write("</map>\n");
        }

        int n = metaData.getNodeCount();
        for (int i = 0; i < n; i++) {
            String name = metaData.getNode(i).getName();
            writer.write("<node name=\"");
            writer.write(name);
            writer.write("\" >\n");
            // Each declared child is visited through prefs.node(name) and written even when it
            // holds no values.
            storeNode(prefs.node(name), writer);
            writer.write("</node>\n");
        }
    }

// private methods ************************************************************

    private SAXParser getSAXParser() {
        // The factory is built once and reused, but each call returns a new parser because
        // SAXParser instances are not meant to be shared across concurrent parses.
        try {
            if (parserFactory == null) {
                parserFactory = SAXParserFactory.newInstance();
                parserFactory.setNamespaceAware(false);
                parserFactory.setValidating(useValidatingParser);
                // external entities are never needed by the preference formats
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            return parserFactory.newSAXParser();
        } catch (ParserConfigurationException ex) {
            // Configuration errors are reported as an environment failure rather than as a bad
            // input file.
            throw new InternalError("XML engine error : " + ex);
        } catch (SAXException ex) {
            throw new InternalError("XML engine error : " + ex);
        }
    }

    /**
     * A missing bundled DTD raises InternalError rather than an I/O error, since it means the
     * classpath lacks the resource.
     */
    private static InputSource inputSource(String fileName) {
        InputStream stream = PreferencesExchanger.class.getResourceAsStream(fileName);
        if (stream == null) {
            throw new InternalError("Resource missing : " + fileName);
        }
        return new InputSource(stream);
    }

// getters & setters **********************************************************

    public synchronized void setUseValidatingParser(boolean value) {
        // The cached factory is dropped only on an actual change, so repeating the same setting
        // keeps it.
        if (useValidatingParser != value) {
            useValidatingParser = value;
            parserFactory = null;
        }
    }

    public boolean getUseValidatingParser() {
        return useValidatingParser;
    }

    public synchronized void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public boolean getLenient() {
        return lenient;
    }

// global instance ************************************************************

    private static PreferencesExchanger instance = new PreferencesExchanger();

    /**
     * Returns the shared instance; it starts as a default one with validation and leniency off.
     */
    public static PreferencesExchanger getGlobalInstance() {
        return instance;
    }

    /**
     * Replaces what later getGlobalInstance calls return; references already handed out keep the
     * old instance.
     */
    public static void setGlobalInstance(PreferencesExchanger instance) {
        PreferencesExchanger.instance = instance;
    }

    /**
     * Escapes quote, ampersand, less-than and greater-than, so a<b"c becomes a&lt;b&quot;c; text
     * without any of them is written in a single call once needsEscapeHandling has scanned it.
     */
    private static void toXML(Writer out, String text) throws IOException {
        if (needsEscapeHandling(text)) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '"':
                        out.write("&quot;");
                        break;
                    case '&':
                        out.write("&amp;");
                        break;
                    case '<':
                        out.write("&lt;");
                        break;
                    case '>':
                        out.write("&gt;");
                        break;
                    default:
                        out.write(c);
                }
            }
        } else {
            out.write(text);
        }
    }

    /**
     * Returns at the first of the four special characters, so the character loop in toXML runs
     * only for text that needs it.
     */
    private static boolean needsEscapeHandling(String text) {
        int i = 0, len = text.length();
        while (i < len) {
            switch (text.charAt(i)) {
                case '"':
                case '&':
                case '<':
                case '>':
                    return true;
                default:
                    i++;
            }
        }
        return false;
    }
}
