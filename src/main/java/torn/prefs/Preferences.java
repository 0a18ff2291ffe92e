/*
 * Keeps a tree of typed preference nodes whose shape comes from a NodeDescription: each node holds
 * one value per described entry, starting at that entry's default, and creates its child nodes
 * only when they are first looked up. Reads find an entry's index by key and check its type;
 * writes lock the root node, convert or check the value against the entry's DataType, and fire
 * events only when the value really changes. A change first notifies the node's own preference
 * listeners, then hierarchy listeners on that node and on every ancestor. putTree copies values
 * between trees built from the same metadata, and clone deep-copies the nodes created so far.
 */
package torn.prefs;

import java.text.ParseException;
import java.util.Iterator;

import torn.util.ListenerList;

public class Preferences implements Cloneable {
	/**
	 * These shared zero-length arrays are used by every node with no entries or no child
	 * descriptions, so such nodes allocate nothing; a zero-length array has no slot that could be
	 * written.
	 */
	private static final Object[]      EMTPY_VALUE_ARRAY = new Object[0];
	private static final Preferences[] EMTPY_PREFERENCES_ARRAY = new Preferences[0];
	
	private final NodeDescription metaData;
	private final Preferences     parent; // null if this node is the root node
	private final Preferences     root;   // this node if this node is the root node
	private final String          path;   // can be obtained programmatically, but is stored here
	
	
	/**
	 * Index i matches metaData.getEntry(i), so a key is resolved once to an index and then used
	 * for both the value and its DataType.
	 */
	private final Object[] values;   // stores value for each entry
	private final Preferences[] nodes; // stores in the i'th entry the node corresponding to metaData.getNode(i)
	                                 // the i'th entry is null as long as the node was not queried for
	
	private ListenerList preferenceChangeListenerList;
	/**
	 * Both listener lists stay null until the first listener is added, and readers copy the field
	 * to a local before testing it.
	 */
	private ListenerList hierarchyChangeListenerList;

	
	
	/**
	 * Builds a root node whose values are all set to the entry defaults.
	 */
	Preferences(NodeDescription metaData) {
		this(null, metaData);
	}
	
	Preferences(Preferences parent, NodeDescription metaData) {
		this.parent = parent;
		this.metaData = metaData;
		root = parent == null ? this : parent.root;
		// The root's path is "/", and each child appends "/" plus its description's name to its
		// parent's path.
		path = (parent == null) ? "/" : parent.path + "/" + metaData.getName();
		
		this.values = initValues(metaData);
		this.nodes  = initNodes(metaData);
	}
	
	/**
	 * Used only by clone: the array is copied, but the value objects inside it are shared with the
	 * source node.
	 */
	Preferences(Preferences parent, NodeDescription metaData, Object[] values) {
		this.parent = parent;
		this.metaData = metaData;
		root = parent == null ? this : parent.root;
		path = (parent == null) ? "/" : parent.path + "/" + metaData.getName();
		this.values = (Object[])values.clone();
		this.nodes = initNodes(metaData);
	}
	
	private static Object[] initValues(NodeDescription metaData) {
		int count = metaData.getEntryCount();
		if (count == 0)
			return EMTPY_VALUE_ARRAY;
		Object[] values = new Object[count];
		for (int i = 0; i < values.length; i++)
			values[i] = metaData.getEntry(i).getDefaultValue();
		return values;
	}
	
	private static Preferences[] initNodes(NodeDescription metaData) {
		int count = metaData.getNodeCount();
		return (count == 0) ? EMTPY_PREFERENCES_ARRAY : new Preferences[metaData.getNodeCount()];
	}
	
	
	
	public Preferences root() {
		return root;
	}
	
	public boolean isRoot() {
		return (this == root);
	}
	
	public Preferences parent() {
		return parent;
	}
	
	public NodeDescription getMetaData() {
		return metaData;
	}
	
	/**
	 * A null stored value stays null; any other value is turned into text by the entry's own
	 * DataType.
	 */
	public String getString(String key) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		Object value = values[index];
		if (value == null)
			return null;
		else {
			DataType type = metaData.getEntry(index).getType();
			return type.format(value);
		}
	}
	
	
	public Object get(String key) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		return values[index];
	}
	
	/**
	 * The default is returned only when the stored value is null, and it is not checked against
	 * the entry type.
	 */
	public Object get(String key, Object defaultValue) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		Object value = values[index];
		if (value != null)
			return value;
		else {
			return defaultValue;
		}
	}
	
	/**
	 * Only on a null stored value is the text default parsed through the entry's type; a STRING
	 * entry returns the text unchanged. The parsed value is returned but never stored.
	 */
	public Object get(String key, String defaultValue) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		Object value = values[index];
		if (value != null)
			return value;
		else {
			value = parse(defaultValue, metaData.getEntry(index).getType());
			return value;
		}
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		
		// The type is checked before the stored value is read, so a wrongly typed key fails even
		// when its value is null.
		if (metaData.getEntry(index).getType() != DataTypes.BOOLEAN)
			throw new IllegalArgumentException("Entry is not of type BOOLEAN : " + key);
		
		Object value = values[index];
		return (value != null) ? ((Boolean)value).booleanValue() : defaultValue;
	}
	
	public int getInt(String key, int defaultValue) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		
		if (metaData.getEntry(index).getType() != DataTypes.INT)
			throw new IllegalArgumentException("Entry is not of type INT : " + key);
		
		Object value = values[index];
		return (value != null) ? ((Integer)value).intValue() : defaultValue;
	}
	
	public float getFloat(String key, float defaultValue) {
		int index = metaData.getIndexOfEntry(key);
		if (index == -1)
			throw new IllegalArgumentException("No such entry : " + key);
		
		if (metaData.getEntry(index).getType() != DataTypes.FLOAT)
			throw new IllegalArgumentException("Entry is not of type FLOAT : " + key);
		
		Object value = values[index];
		return (value != null) ? ((Float)value).floatValue() : defaultValue;
	}
	
	
	
	public void putString(String key, String value) {
		// Every write anywhere in the tree holds the same root monitor, so writes to different
		// nodes are serialized; the getters take no lock.
		synchronized (root) {
			int index = metaData.getIndexOfEntry(key);
			if (index == -1)
				throw new IllegalArgumentException("No such entry : " + key);
			
			DataType type = metaData.getEntry(index).getType();
			maybeChangeValue(index, parse(value, type));
		}
	}
	
	
	public void put(String key, Object value) {
		synchronized (root) {
			int index = metaData.getIndexOfEntry(key);
			if (index == -1)
				throw new IllegalArgumentException("No such entry : " + key);
			// A null value skips the type check and clears the entry.
			if (value != null) {
				DataType type = metaData.getEntry(index).getType();
				if (!type.isInstance(value))
					throw new InvalidDataTypeException("Value is not an instance of type " + type.getName() + " : " + value);
			}
			maybeChangeValue(index, value);
		}
	}
		
	private void maybeChangeValue(int index, Object newValue) {
		Object oldValue = values[index];
		// Compares with equals, so putting Integer 5 over Integer 5, or null over null, changes
		// nothing and fires no event.
		if ((oldValue == null) ? (newValue != null) : !oldValue.equals(newValue)) {
			values[index] = newValue;
			firePreferenceChanged(metaData.getEntry(index).getKey());
		}
	}
	
	
	public void putAll(Preferences prefs) {
		// Metadata is compared by identity, so two equal but distinct descriptions still count as
		// incompatible.
		if (prefs.getMetaData() != metaData)
			throw new IllegalArgumentException("Incompatible nodes");
		synchronized (root) {
			putAll_noLock(prefs);
		}
	}
	
	public void putTree(Preferences prefs) {
		if (prefs.getMetaData() != metaData)
			throw new IllegalArgumentException("Incompatible nodes");
		synchronized (root) {
			putTree_noLock(prefs);
		}
	}
	
	private void putAll_noLock(Preferences prefs) {
		// With the same metadata both arrays have the same length and layout, so values are copied
		// index by index, firing one event per entry that differs.
		Object[] newValues = prefs.values;
		for (int i = 0; i < values.length; i++)
			maybeChangeValue(i, newValues[i]);
	}
	
	private void putTree_noLock(Preferences prefs) {
		putAll_noLock(prefs);
		
		int n = metaData.getNodeCount();
		for (int i = 0; i < n; i++) {
			String childName = metaData.getNode(i).getName();
			// Calls child on both trees, so every described child node is created in the source
			// and in the target, even if neither had used it before.
			child(childName).putTree_noLock(prefs.child(childName));
		}
	}
	
	
	/**
	 * Not locked here; node() and putTree_noLock call it while holding the root lock.
	 */
	protected Preferences child(String name) {
		int index = metaData.getIndexOfNode(name);
		if (index == -1)
			throw new IllegalArgumentException("No such node : " + name);
		Preferences node = nodes[index];
		if (node == null) {
			node = new Preferences(this, metaData.getNode(index));
			nodes[index] = node;
		}
		return node;
	}
	
	
	/**
	 * Resolves paths one segment at a time: "a/b" becomes child("a").node("b"), "/" returns the
	 * root, "a/" returns child a, and "a//b" skips the extra slash. The recursive calls lock the
	 * same root again, which Java allows because the monitor is reentrant.
	 */
	public Preferences node(String path) {	
		synchronized (root) {
		
		int slash =  path.indexOf('/');
		if (slash == -1)
			return child(path);
		else if (slash == 0) {
			// an absolute path
			Preferences root = root();
			// For "//x" the first slash is dropped here, and the remaining "/x" is treated as
			// absolute again by the recursive call.
			path = path.substring(1, path.length());
			if (path.length() == 0)
				return root;
			else
				return root.node(path);
		}
		else {
			Preferences subnode = child(path.substring(0, slash));
			path = path.substring(slash+1,path.length());
			while (path.length() > 0 && path.charAt(0) == '/')
				path = path.substring(1,path.length());
			if (path.length() == 0)
				return subnode;
			else
				return subnode.node(path);
		}
		
		}
	}
	
	
	public String[] nodeNames() {
		return metaData.getNodeNames();
	}
	
	public String[] entryKeys() {
		return metaData.getEntryKeys();
	}
	
	public String getName() {
		return metaData.getName();
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * The copy becomes a new root because it gets a null parent; listener lists are not copied.
	 */
	public Object clone() {
		return clone(null);
	}
	
	private Preferences clone(Preferences parent) {
		Preferences copy = new Preferences(parent, metaData, values);
		// Only the children created so far are copied, each with the new copy as its parent.
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i] != null) {
				copy.nodes[i] = nodes[i].clone(copy);
				
			}
		return copy;
	}
	
	
	private static Object parse(String value, DataType type) {
		if (type == DataTypes.STRING)
			return value;
		try {
			return type.parse(value);
		}
		catch (ParseException ex) {
			// The checked ParseException becomes an InvalidDataFormatException carrying the type
			// name and the rejected text.
			throw new InvalidDataFormatException("Not a valid value for type " + type.getName() + " : " + value);
		}
	}
	
	
	/**
	 * Wraps a listener so that it sees only events for one key; removal by key relies on the
	 * listener and key fields.
	 */
	static final class EntryChangeListener implements PreferenceChangeListener {
		
		EntryChangeListener(String key, PreferenceChangeListener listener) {
			this.listener = listener;
			this.key = key;
		}
		
		public void preferenceChange(PreferenceChangeEvent e) {
			if (e.getKey().equals(key))
				listener.preferenceChange(e);
		}
		
		final PreferenceChangeListener listener;
		final String key;
	}
	
	public void addPreferenceChangeListener(String key, PreferenceChangeListener l) {
		if (metaData.getEntry(key) == null)
			throw new IllegalArgumentException("No such entry : " + key);
		addPreferenceChangeListener(new EntryChangeListener(key, l));
	}
	
	
	/**
	 * Removes only the first wrapper whose listener is the same object and whose key matches;
	 * wrappers with other keys are left in place.
	 */
	public void removePreferenceChangeListener(String key, PreferenceChangeListener l) {
		if (metaData.getEntry(key) == null)
			throw new IllegalArgumentException("No such entry : " + key);
		ListenerList preferenceChangeListenerList = this.preferenceChangeListenerList;
		if (preferenceChangeListenerList != null) {
			Object ith_listener;
			for (Iterator i = preferenceChangeListenerList.iterator(); i.hasNext();) {
				ith_listener = i.next();
				if (ith_listener instanceof EntryChangeListener) {
					EntryChangeListener entryChangeListener = (EntryChangeListener)ith_listener;
					if (entryChangeListener.listener == l && key.equals(entryChangeListener.key)) {
						preferenceChangeListenerList.remove(entryChangeListener);
						return;
					}
				}
			}
		}
	}
	
	
	public void addPreferenceChangeListener(PreferenceChangeListener l) {
		// The list is created lazily with a double check that locks this node rather than the
		// root, so concurrent first adds end up sharing one list.
		if (preferenceChangeListenerList == null)
			synchronized (this) {
				if (preferenceChangeListenerList == null) 
					preferenceChangeListenerList = new ListenerList();
			}
		preferenceChangeListenerList.add(l);
	}
	
	
	public void removePreferenceChangeListener(PreferenceChangeListener l) {
		ListenerList preferenceChangeListenerList = this.preferenceChangeListenerList;
		if (preferenceChangeListenerList != null)
			preferenceChangeListenerList.remove(l);
	}
	
	
	public void addHierarchyChangeListener(HierarchyChangeListener l) {
		if (hierarchyChangeListenerList == null)
			synchronized (this) {
				if (hierarchyChangeListenerList == null)
					hierarchyChangeListenerList = new ListenerList();
			}
		hierarchyChangeListenerList.add(l);
	}
	
	
	public void removeHierarchyChangeListener(HierarchyChangeListener l) {
		ListenerList hierarchyChangeListenerList = this.hierarchyChangeListenerList;
		if (hierarchyChangeListenerList != null)
			hierarchyChangeListenerList.remove(l);
	}
	
	
	
	
	
	
	
	/**
	 * Called after the value is stored: this node's own listeners run first, then hierarchy
	 * listeners from this node up to the root.
	 */
	protected void firePreferenceChanged(String key) {
		ListenerList preferenceChangeListenerList = this.preferenceChangeListenerList;
		if (preferenceChangeListenerList != null)
			preferenceChangeListenerList.dispatchEvent(PreferenceChangeEvent.DISPATCHER, new PreferenceChangeEvent(this, key));
		fireHierarchyChanged(this, key);
	}
	
	/**
	 * node stays the node where the change happened, while each ancestor sends the event with
	 * itself as source; a change in /a/b reaches b, then a, then the root.
	 */
	private void fireHierarchyChanged(Preferences node, String key) {
		ListenerList hierarchyChangeListenerList = this.hierarchyChangeListenerList;
		if (hierarchyChangeListenerList != null)
			hierarchyChangeListenerList.dispatchEvent(HierarchyChangeEvent.DISPATCHER, new HierarchyChangeEvent(this, node, key));
		if (parent != null)
			parent.fireHierarchyChanged(node, key);
	}
	
	
	/**
	 * Stays null until setGlobalInstance is called.
	 */
	private static Preferences globalPreferences;
		
	public static Preferences getGlobalInstance() {
			return globalPreferences;
	}
	
	public static void setGlobalInstance(Preferences prefs) {
		globalPreferences = prefs;
	}
	
	
}
