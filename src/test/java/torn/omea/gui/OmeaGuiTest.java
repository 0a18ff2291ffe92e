/*
 * Checks the GUI support layer from six angles. Object spaces report which values they hold and
 * compare by content. Comparators order plain values and function results. An editor given a new
 * pane still forwards its calls. Dispatchers merge requests made within one event-thread task into
 * one run on the event thread. A query monitor hands completion over to that thread. The class
 * timeout runs each test on its own thread, so a wait on the event thread that never returns fails
 * the test instead of hanging the run.
 */
package torn.omea.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.OmeaFixture.Collector;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.util.VetoException;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;

/** Spaces and comparators, the editor contract, hand-over to the event thread. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OmeaGuiTest {

    @Test
    void spacesTellWhatTheyHold() {
        // Asking twice for the same pool space must return one cached instance, yet a freshly
        // built OmeaPoolSpace must still equal it, so both identity and value equality are
        // checked.
        ObjectSpace people = Spaces.omeaPool(PERSON);
        assertSame(people, Spaces.omeaPool(PERSON));
        assertEquals(new OmeaPoolSpace(PERSON), people);
        assertTrue(people.isValid(p(10)));
        assertFalse(people.isValid(c(1)));
        assertFalse(people.isValid(10L));

        // The union of the Integer and Long spaces reports Number, their nearest shared
        // superclass, as its common class, and accepts a value from either side but not a String.
        ObjectSpace numbers = Spaces.union(Spaces.javaClass(Integer.class), Spaces.javaClass(Long.class));
        assertEquals(Number.class, numbers.commonClass());
        assertTrue(numbers.isValid(1L));
        assertFalse(numbers.isValid("1"));
        // The string space is the very object the Java-class space for String returns, so the two
        // can be compared by identity.
        assertSame(Spaces.string(), Spaces.javaClass(String.class));
        // Null is checked from both sides: singleton(null) holds null, existing rejects null, and
        // onlyNull rejects a real value.
        assertTrue(Spaces.singleton(null).isValid(null) && !Spaces.singleton("a").isValid("b"));
        assertFalse(Spaces.existing.isValid(null) || Spaces.onlyNull.isValid("a"));
    }

    @Test
    void comparatorsOrderValuesAndFunctionResults() {
        // Ascending puts null after every value, and descending is its exact reverse, so null
        // leads: [3, null, 1] becomes [1, 3, null] and then [null, 3, 1].
        List<Integer> values = new ArrayList<Integer>(Arrays.asList(3, null, 1));
        values.sort(Comparators.default_ascending);
        assertEquals(Arrays.asList(1, 3, null), values);
        values.sort(Comparators.default_descending);
        assertEquals(Arrays.asList(null, 3, 1), values);

        // by length, then alphabetically; words without a vowel have no length and come last
        StaticFunction<String, Integer> length = new StaticFunction<String, Integer>(Spaces.string()) {
            // Words without a vowel throw UNAVAILABLE instead of returning a length, which
            // exercises how the function comparator places results it cannot compute.
            public Integer getResult(String word) throws ResultUnavailableException {
                if (!word.matches(".*[aeiou].*"))
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                return word.length();
            }
        };
        List<String> words = new ArrayList<String>(Arrays.asList("pear", "fig", "nth", "kiwi", "brr"));
        // Traced against the expected order: fig has length 3; kiwi and pear tie at 4 and fall
        // through to the alphabetical layer, which puts kiwi first; nth and brr have no length and
        // go after every measured word. Between themselves they are reversed, nth before brr, as
        // the last comparator given to function orders them.
        words.sort(Comparators.layers(Comparators.function(length, Comparators.default_ascending, true,
                Comparators.reverse(Comparators.default_ascending)), Comparators.default_ascending));
        assertEquals(Arrays.asList("fig", "kiwi", "pear", "nth", "brr"), words);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void functionComparatorSortsObjectsOutsideItsSpaceAsUnavailable() {
        StaticFunction<String, Integer> length = new StaticFunction<String, Integer>(Spaces.string()) {
            public Integer getResult(String word) { return word.length(); }
        };
        List<Object> mixed = new ArrayList<Object>(Arrays.asList("pear", 7, "fig"));
        // The raw cast lets the integer 7 reach a comparator over a string function; the expected
        // order puts it after both words, so an object outside the function's space is ranked like
        // an unavailable result rather than throwing.
        mixed.sort(Comparators.function((ObjectFunctionModel) length));
        assertEquals(Arrays.asList("fig", "pear", 7), mixed);
    }

    @Test
    void replacedEditorPaneKeepsTheEditor() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        // The editor records every call it receives and vetoes cancellation, so the test can see
        // that the wrapper forwards each call and passes the veto on with its message.
        Editor editor = new Editor() {
            public void startEditing(Object object) { calls.add(object); }
            public void stopEditing() { calls.add("stop"); }
            public void cancelEditing() throws VetoException { throw new VetoException("unsaved"); }
            public Component getPane() { return null; }
        };
        // The label replaces the editor's own pane, which is null here, while startEditing,
        // stopEditing and cancelEditing still reach the original editor.
        JLabel pane = new JLabel();
        Editor replaced = ComponentFactory.replaceEditorPane(editor, pane);
        assertSame(pane, replaced.getPane());
        replaced.startEditing(p(10));
        replaced.stopEditing();
        assertEquals(Arrays.asList(p(10), "stop"), calls);
        assertEquals("unsaved", assertThrows(VetoException.class, replaced::cancelEditing).getMessage());
    }

    @Test
    void dispatchersMergeRequestsOnTheEventThread() throws Exception {
        // Synchronized because the dispatch callbacks add entries on the event thread while the
        // assertions read the list from the test thread.
        final List<Object> runs = Collections.synchronizedList(new ArrayList<Object>());
        SmartSwingDispatcher once = new SmartSwingDispatcher() {
            protected void dispatchEvent() { runs.add(SwingUtilities.isEventDispatchThread()); }
        };
        SetBasedSmartSwingDispatcher<String> batch = new SetBasedSmartSwingDispatcher<String>() {
            protected void dispatchSet(Set<String> elements) { runs.add(elements.size()); }
        };
        Swing.run(() -> { // nothing dispatched can run in between
            once.invokeLater();
            once.invokeLater();
            batch.putElement("a");
            batch.putElement("b");
            batch.putElement("a");
        });
        // The empty task is queued after everything the first task requested, and the assertion
        // relies on those requests having run by the time it returns. Two invokeLater calls give
        // one run on the event thread. Three puts, one of them a duplicate, reach dispatchSet as a
        // single set of two.
        Swing.run(() -> { });
        assertEquals(Arrays.asList(true, 2), runs);
        // A request made after the earlier run has finished is not merged into it and runs again,
        // giving a third entry.
        once.invokeLater();
        Swing.run(() -> { });
        assertEquals(3, runs.size());

        // The collector records whether queryCompleted arrives on the event thread.
        Collector gui = new Collector() {
            public void queryCompleted() {
                got.add(SwingUtilities.isEventDispatchThread() ? "completed on the event thread" : "elsewhere");
            }
        };
        // The monitor is called from the test thread. The expected results show that the error
        // reaches the collector unchanged and before the completion, and that the completion is
        // delivered on the event thread.
        EventDispatcherQueryMonitor monitor = new EventDispatcherQueryMonitor(gui);
        OmeaException error = new OmeaException("lost");
        monitor.queryError(error);
        monitor.queryCompleted();
        assertSame(error, gui.next());
        assertEquals("completed on the event thread", gui.next());
    }
}
