/*
 * Tests the object tree models. SetBasedTreeModel hangs each object of a set under its parent and
 * sorts siblings by a key function; StaticTreeModel is filled by hand; FlatTreeModel,
 * FilterableTreeModel, SwitchableTreeModel and ListBasedTreeModel are built over a list. dump
 * renders a subtree as text while checking each node's index and parent. A Recorder registered as
 * a listener collects events, and take returns them as one string of +parent/child@index,
 * -parent/child@index and content entries. Where changes are made inside Swing.run, some events
 * are read only in the next block, and the class-wide timeout stops a test that hangs.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.gui.Comparators;
import torn.omea.gui.Recorder;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.StaticListModel;
import torn.omea.gui.models.sets.SetsTest;
import torn.omea.gui.models.sets.StaticSetModel;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.gui.models.trees.ObjectTreeModel.ROOT;

/** Trees. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TreesTest {

    /** The nodes under the parent, with their children in brackets; checks each node's index and parent. */
    static String dump(ObjectTreeModel tree, Object parent) {
        // Recurses into every non-leaf child; a leaf adds just its name, so a non-leaf with no
        // children shows as name[].
        ArrayList<String> nodes = new ArrayList<String>();
        for (int i = 0; i < tree.getChildCount(parent); i++) {
            Object child = tree.getChild(parent, i);
            // getChildIndex and getParent must agree with getChild for every node, so each dump
            // also checks the model's bookkeeping.
            assertEquals(i, tree.getChildIndex(parent, child));
            assertEquals(parent, tree.getParent(child));
            nodes.add(child + (tree.isLeaf(child) ? "" : "[" + dump(tree, child) + "]"));
        }
        return String.join(" ", nodes);
    }

    static Recorder listen(ObjectTreeModel tree) {
        Recorder recorder = new Recorder();
        tree.addObjectTreeListener(recorder);
        return recorder;
    }

    @Test
    void setBasedTreeHangsObjectsUnderTheirParents() throws Exception {
        // The set lists "a.b.c" before its ancestors, yet the tree nests it as a[a.b[a.b.c]], so
        // set order does not matter.
        final StaticSetModel<String> paths = new StaticSetModel<String>(Spaces.string(), Arrays.asList("a.b.c", "d", "a.b", "a"));
        // Swing.call builds the model and hands it back to the test thread.
        final SetBasedTreeModel tree = Swing.call(() ->
                new SetBasedTreeModel(paths, SetsTest.PARENT, Functions.same(String.class), Comparators.default_ascending));
        final Recorder events = new Recorder();
        Swing.run(() -> {
            assertEquals("a[a.b[a.b.c]] d", dump(tree, ROOT));
            tree.addObjectTreeListener(events);
            // Adding a.a puts it at index 0 under a; removing a.b from index 1 orphans a.b.c,
            // which moves to the root at index 1, between a and d.
            paths.addObject("a.a");
            paths.removeObject("a.b");
            assertEquals("+a/a.a@0 -a/a.b@1 +ROOT/a.b.c@1", events.take());
            assertEquals("a[a.a] a.b.c d", dump(tree, ROOT));
            // a.b is added back at the end of this block, and its events are read in the next one.
            paths.addObject("a.b");
        });
        Swing.run(() -> {
            // Restoring a.b pulls a.b.c back: a.b is added under a at 1, then a.b.c leaves the
            // root and goes under a.b at 0.
            assertEquals("+a/a.b@1 -ROOT/a.b.c@1 +a.b/a.b.c@0", events.take());
            assertEquals("a[a.a a.b[a.b.c]] d", dump(tree, ROOT));
            // Re-sorting in descending order reports a single content event instead of moves, and
            // the new order is checked in a later block.
            tree.sortUsingModels(Functions.same(String.class), Comparators.default_descending);
            assertEquals("content", events.take());
        });
        Swing.run(() -> assertEquals("d a[a.b[a.b.c] a.a]", dump(tree, ROOT)));
    }

    @Test
    void setBasedTreeResortsNodesUnderADetachedParent() throws Exception {
        final HashMap<String, String> keys = new HashMap<String, String>();
        // The key comes from the map when it holds the path and is otherwise the path itself, so
        // mapping "a.b.x" to "z" moves it after a.b.y.
        final StaticFunction<String, String> key = new StaticFunction<String, String>(Spaces.string()) {
            public String getResult(String path) { return keys.containsKey(path) ? keys.get(path) : path; }
        };
        final StaticSetModel<String> paths = new StaticSetModel<String>(Spaces.string(), Arrays.asList("a", "a.b", "a.b.x", "a.b.y"));
        final SetBasedTreeModel tree = Swing.call(() -> new SetBasedTreeModel(paths, SetsTest.PARENT, key, Comparators.default_ascending));
        Swing.run(() -> {
            key.transferStarted();           // the keys are loading
            paths.removeObject("a");         // "a.b" waits for its new place
            keys.put("a.b.x", "z");
            // While the transfer is open, a.b.x gets a new key just after its parent a.b lost its
            // own parent a.
            tree.objectChanged("a.b.x");
            key.transferCompleted();
        });
        // After transferCompleted, a.b sits at the root with a.b.y before a.b.x, because key "z"
        // sorts after "a.b.y".
        Swing.run(() -> assertEquals("a.b[a.b.y a.b.x]", dump(tree, ROOT)));
    }

    @Test
    void treesKeepObjectsWithEqualKeysAndHashCodes() throws Exception {
        // "Aa" and "BB" have the same length and the same hash code
        BeanFunction<String, Integer> length = new BeanFunction<String, Integer>(String.class, "length");
        final StaticSetModel<String> words = new StaticSetModel<String>(Spaces.string(), Arrays.asList("Aa", "BB"));
        Swing.run(() -> assertEquals(2, new SetBasedTreeModel(words, SetsTest.PARENT, length, Comparators.default_ascending).getChildCount(ROOT)));
        StaticTreeModel tree = new StaticTreeModel(Comparators.function(length));
        tree.addChild(ROOT, "Aa");
        tree.addChild(ROOT, "BB");
        // Removing BB must take out that object and not its key-equal sibling Aa.
        tree.remove("BB");
        assertEquals("Aa", dump(tree, ROOT));
    }

    @Test
    void staticTreeSortsItsChildren() {
        // Children are kept in comparator order whatever order they arrive in: adding b then a
        // gives a, b.
        StaticTreeModel tree = new StaticTreeModel(Comparators.default_ascending);
        Recorder events = listen(tree);
        tree.addChild(ROOT, "b");
        tree.addChild(ROOT, "a");
        tree.addChild("a", "a.y");
        tree.addChild("a", "a.x");
        assertEquals("a[a.x a.y] b", dump(tree, ROOT));
        // removeChildren empties a but keeps a itself; its children leave one by one from index 0,
        // a.x and then a.y, and b then leaves from index 1.
        tree.removeChildren("a");
        tree.remove("b");
        assertEquals("+ROOT/b@0 +ROOT/a@0 +a/a.y@0 +a/a.x@0 -a/a.x@0 -a/a.y@0 -ROOT/b@1", events.take());
        assertEquals("a", dump(tree, ROOT));
        // A removed node no longer has a parent.
        assertNull(tree.getParent("a.x"));

        StringBuilder first = new StringBuilder("a");
        // Here the keys are the mutable text of StringBuilder nodes.
        StaticTreeModel keyed = new StaticTreeModel((Comparator<Object>) (x, y) -> x.toString().compareTo(y.toString()));
        keyed.addChild(ROOT, first);
        keyed.addChild(ROOT, new StringBuilder("b"));
        keyed.addChild(ROOT, new StringBuilder("c"));
        first.replace(0, 1, "d");                  // its key changed, and it is not refreshed yet
        // getChildIndex still finds the node at index 0, the place its old key gave it.
        assertEquals(0, keyed.getChildIndex(ROOT, first));
    }

    @Test
    void wrappedTreesTranslateIndexes() {
        StaticListModel<String> list = new StaticListModel<String>(Spaces.string(), Arrays.asList("a", "a.b", "c"));
        // FlatTreeModel puts each list element directly under ROOT in list order; topLevel hides
        // any element whose text contains a dot.
        FlatTreeModel flat = new FlatTreeModel(list);
        FilterableTreeModel topLevel = new FilterableTreeModel(flat) {
            protected boolean mayBeIncluded(Object object) { return !object.toString().contains("."); }
        };
        SwitchableTreeModel switchable = new SwitchableTreeModel();
        Recorder f = listen(flat), t = listen(topLevel), s = listen(switchable);
        // setWrapped is called after the recorders are attached, which is why s begins with a
        // content event.
        switchable.setWrapped(topLevel);
        assertEquals("a a.b c", dump(flat, ROOT));
        assertEquals("a c", dump(switchable, ROOT));
        // c is not a child of a, so its index under a is -1.
        assertEquals(-1, topLevel.getChildIndex("a", "c"));
        list.addObject("d");
        list.removeObject("a.b");
        // The flat model reports d at 3 and a.b at 1; the filtered model never showed a.b, so it
        // reports only d, at index 2 after a and c.
        assertEquals("+ROOT/d@3 -ROOT/a.b@1", f.take());
        assertEquals("+ROOT/d@2", t.take());
        assertEquals("content +ROOT/d@2", s.take());

        // ListBasedTreeModel nests list elements under their parents and follows later list
        // changes.
        ListBasedTreeModel nested = new ListBasedTreeModel(list, SetsTest.PARENT);
        Recorder n = listen(nested);
        // c.x is inserted at list position 1, before its parent c, yet it still lands under c at
        // index 0.
        list.addObject(1, "c.x");
        assertEquals("+c/c.x@0", n.take());
        assertEquals("a c[c.x] d", dump(nested, ROOT));
        list.removeObject("c.x");
        assertEquals("-c/c.x@0", n.take());
        assertEquals("a c d", dump(nested, ROOT));
        list.addObject("c.x");
        list.removeObject("c");   // its child stays in the list: it moves to the root
        // The list is now a, c, d, c.x; removing c sends c.x to the root at index 2, after a and d
        // in list order.
        assertEquals("+c/c.x@0 -ROOT/c@1 +ROOT/c.x@2", n.take());
        assertEquals("a d c.x", dump(nested, ROOT));
        list.addObject(1, "c");
        // Reinserting c at list position 1 puts it at root index 1, pushing c.x to root index 3,
        // from which it moves back under c.
        assertEquals("+ROOT/c@1 -ROOT/c.x@3 +c/c.x@0", n.take());
        assertEquals("a c[c.x] d", dump(nested, ROOT));
    }
}
