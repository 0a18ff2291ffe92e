/*
 * Describes a preferences node as a tree: a name, metadata properties, child node descriptions and
 * entry descriptions. The constructor copies both arrays and builds two maps from each copy, one
 * from name to object and one from name to position. As a result, the name lookups agree with
 * getEntry(int) and getNode(int). createPreferences hands this description to a new Preferences
 * container.
 */
package torn.prefs;

import java.util.HashMap;

import torn.dynamic.MethodInvocation2;
import torn.util.Function;
import torn.util.Property;

public final class NodeDescription extends MetaData {

    public NodeDescription(String name, Property[] properties,
                           NodeDescription[] nodes, EntryDescription[] entries) {

        super(properties);
        if (name == null)
            throw new IllegalArgumentException();

        this.name = name;
        // Only null maps to the shared empty array. Any other array, even an empty one, is cloned
        // so the caller cannot later change this node's entries.
        this.entries = (entries == null) ? EMPTY_ENTRY_ARRAY : (EntryDescription[])entries.clone();
        this.entryLookup = PackageUtils.buildLookupMap(this.entries, ENTRY_KEY);
        // For entries keyed "a" and "b", this map holds a=0 and b=1. If a key repeats, both this
        // map and entryLookup keep the later entry.
        this.entryIndex = PackageUtils.buildIndexMap(this.entries, ENTRY_KEY);

        // Child nodes follow the same copy and map rules as the entries.
        this.nodes = (nodes == null) ? EMPTY_NODE_ARRAY : (NodeDescription[])nodes.clone();
        this.nodeLookup = PackageUtils.buildLookupMap(this.nodes, NODE_KEY);
        this.nodeIndex = PackageUtils.buildIndexMap(this.nodes, NODE_KEY);
    }

    public int getEntryCount() {
        return entries.length;
    }

    public EntryDescription getEntry(int index) {
        return entries[index];
    }

    public EntryDescription getEntry(String key) {
        return (EntryDescription)entryLookup.get(key);
    }

    public int getIndexOfEntry(String key) {
        Object index = entryIndex.get(key);
        // A key with no mapping gives -1; for example, "c" with the entries above.
        return (index == null) ? -1 : ((Integer)index).intValue();
    }

    public String[] getEntryKeys() {
        // Returns a new array on each call, in entry order, with duplicates kept.
        return PackageUtils.buildKeyList(entries, ENTRY_KEY);
    }

    public int getNodeCount() {
        return nodes.length;
    }

    public NodeDescription getNode(int index) {
        return nodes[index];
    }

    public NodeDescription getNode(String key) {
        return (NodeDescription)nodeLookup.get(key);
    }

    public int getIndexOfNode(String nodeName) {
        Object index = nodeIndex.get(nodeName);
        return (index == null) ? -1 : ((Integer)index).intValue();
    }

    public String[] getNodeNames() {
        return PackageUtils.buildKeyList(nodes, NODE_KEY);
    }

    public String getName() {
        return name;
    }

    /**
     * Create a new <code>Preferences</code> container using this description
     * object. This is equivalent to calling the constructor for the preferences
     * container with this node's description.
     */    
    public Preferences createPreferences() {
        return new Preferences(this);
    }

    /// ----  Implementation  ----------------------------------------------------------

    private final String name;
    private final NodeDescription[] nodes;
    private final HashMap nodeLookup;
    private final HashMap nodeIndex;

    private final EntryDescription[] entries;
    private final HashMap entryLookup;
    private final HashMap entryIndex;

    private final static EntryDescription[] EMPTY_ENTRY_ARRAY = new EntryDescription[0];
    private final static NodeDescription[] EMPTY_NODE_ARRAY = new NodeDescription[0];

    private final static Function ENTRY_KEY = new MethodInvocation2("torn.prefs.EntryDescription", "getKey");
    private final static Function NODE_KEY = new MethodInvocation2("torn.prefs.NodeDescription", "getName");
}
