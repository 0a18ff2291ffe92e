/*
 * Tests list models: a list kept sorted over a set, lists joined end to end, and a list showing
 * one directory of a tree. Each test attaches a Recorder through listen, then compares the list
 * read index by index with items, together with the events taken since the previous check. The
 * set-based list tests run entirely inside one event-thread task.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.gui.Comparators;
import torn.omea.gui.Recorder;
import torn.omea.gui.functions.AffinityFeature;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.StaticTreeModel;

import static org.junit.jupiter.api.Assertions.*;

/** Ordered lists. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ListsTest {

    /**
     * Reads through getObjectCount and getObject, so the text also checks the indexes the list
     * itself reports.
     */
    static String items(ObjectListModel<?> list) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getObjectCount(); i++)
            items.add(String.valueOf(list.getObject(i)));
        return String.join(" ", items);
    }

    static Recorder listen(ObjectListModel<?> list) {
        Recorder recorder = new Recorder();
        list.addObjectListListener(recorder);
        return recorder;
    }

    @Test
    void setBasedListKeepsItsObjectsSorted() throws Exception {
        Swing.run(() -> {
            StaticSetModel<String> words = new StaticSetModel<String>(Spaces.string(), Arrays.asList("pear", "fig", "banana"));
            SetBasedListModel<String> list = new SetBasedListModel<String>(words, Functions.same(String.class), Comparators.default_ascending);
            Recorder events = listen(list);
            assertEquals("banana fig pear", items(list));
            words.addObject("apple");
            words.removeObject("fig");
            // apple sorts first and is inserted at 0; the list is then apple banana fig pear, so
            // fig is removed from index 2.
            assertEquals("+apple@0 -fig@2", events.take());
            assertEquals(2, list.getIndex("pear"));

            // By length descending: banana has 6, apple and pear both 5; a re-sort is reported as
            // one content event, not as moves.
            list.sortUsingModels(new BeanFunction<String, Integer>(String.class, "length"), Comparators.default_descending);
            assertEquals("content", events.take());
            assertEquals("banana apple pear", items(list));

            // unmarked words first, equal keys ordered by hash code; a word that gets marked moves to the end
            StaticSetModel<String> marked = new StaticSetModel<String>(Spaces.string());
            list.sortUsingModels(new AffinityFeature<String>(marked), Comparators.default_ascending);
            assertEquals("content banana pear apple", events.take() + " " + items(list));
            // Marking banana moves it from index 0 to the end, reported as a removal followed by
            // an insertion at index 2 of three.
            marked.addObject("banana");
            assertEquals("-banana@0 +banana@2", events.take());
            // After banana's move the list is pear apple banana, so apple leaves index 1; both
            // marked words now share a key and the tie puts apple last.
            marked.addObject("apple");
            assertEquals("-apple@1 +apple@2", events.take());
            assertEquals("pear banana apple", items(list));
            // After dispose the list stops following the set, so removing pear from the set
            // produces no event.
            list.dispose();
            words.removeObject("pear");
            assertEquals("", events.take());
        });
    }

    @Test
    void setBasedListKeepsObjectsWithEqualKeysAndHashCodes() throws Exception {
        Swing.run(() -> {
            // "Aa" and "BB" have the same length and the same hash code
            StaticSetModel<String> words = new StaticSetModel<String>(Spaces.string(), Arrays.asList("Aa", "BB"));
            SetBasedListModel<String> list = new SetBasedListModel<String>(words, new BeanFunction<String, Integer>(String.class, "length"), Comparators.default_ascending);
            assertEquals(2, list.getObjectCount());
            // Both words share the key 2 and a hash code; the remaining entry must be BB, so
            // removal cannot pick an entry by key and hash alone.
            words.removeObject("Aa");
            assertEquals("BB", items(list));
        });
    }

    @Test
    void joinedListsShiftIndexes() {
        StaticListModel<String> first = new StaticListModel<String>(Spaces.string(), Arrays.asList("a", "b"));
        WrappedListModel<String> last = new WrappedListModel<String>(Spaces.string(), new ArrayList<String>(Arrays.asList("y")));
        // Indexes in the compound list are offsets: each part's items are shifted by the sizes of
        // the parts before it.
        CompoundListModel<String> all = new CompoundListModel<String>(first, new SingletonList<String>("s"), last);
        Recorder events = listen(all);
        assertEquals("a b s y", items(all));
        assertEquals(3, all.getIndex("y"));
        // x goes to index 0 of last, which is 3 in the whole list (two items of first plus the
        // singleton); a leaves index 0, and c, appended to first, which now holds only b, lands at
        // 1.
        last.addObject(0, "x");
        first.removeObject("a");
        first.addObject("c");
        assertEquals("+x@3 -a@0 +c@1", events.take());
        assertEquals("b c s x y", items(all));

        StaticTreeModel tree = new StaticTreeModel(Comparators.default_ascending);
        tree.addChild(ObjectTreeModel.ROOT, "a");
        tree.addChild(ObjectTreeModel.ROOT, "b");
        tree.addChild("a", "a.b");
        // Only the shown directory's children matter: switching to a reports content, then a.a is
        // inserted at 0 and a.b removed from 1, while the new child of b brings no event.
        DirectoryListModel<String> directory = new DirectoryListModel<String>(tree, Spaces.string());
        Recorder shown = listen(directory);
        directory.setDirectory("a");
        tree.addChild("a", "a.a");
        tree.addChild("b", "b.a");
        tree.remove("a.b");
        assertEquals("content +a.a@0 -a.b@1", shown.take());
        assertEquals("a.a", items(directory));
    }
}
