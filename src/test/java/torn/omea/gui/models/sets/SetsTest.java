/*
 * Tests set models. Unions, differences, filters and compounds follow their sources through
 * events. Derived sets map or climb objects through a parent function and must keep a value while
 * any source still leads to it. Other sets are loaded from a served remote. The query test builds
 * its models on the event thread, waits with Swing.waitFor until each set is READY with the
 * expected objects, then commits a transaction and waits for the sets to follow it. Letters, a
 * RemoteSetModel reading one letter per call, checks that a remote set loads once, in batches, and
 * reports a failing start as a transfer error.
 */
package torn.omea.gui.models.sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.framework.OmeaFixture.Remote;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.Comparators;
import torn.omea.gui.Recorder;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.UniqueIndex;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.StaticTreeModel;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.functions.OmeaFunctions.attribute;
import static torn.omea.framework.functions.OmeaFunctions.fixed;
import static torn.omea.framework.queries.Queries.is;
import static torn.omea.framework.queries.Queries.isEqual;

/** In-memory and derived sets, sets loaded by query, sets loaded in the background. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class SetsTest {

    /** The parent of a dotted path: "a" for "a.b", none for "a". */
    public static final StaticFunction<String, String> PARENT = new StaticFunction<String, String>(Spaces.string()) {
        public String getResult(String path) {
            int dot = path.lastIndexOf('.');
            return dot < 0 ? null : path.substring(0, dot);
        }
    };

    /**
     * A HashSet, so assertEquals compares content regardless of order against whatever Set
     * getObjects returns.
     */
    static HashSet<Object> set(Object... objects) {
        return new HashSet<Object>(Arrays.asList(objects));
    }

    static <O> Recorder listen(ObjectSetModel<O> model) {
        Recorder recorder = new Recorder();
        model.addObjectSetListener(recorder);
        return recorder;
    }

    @Test
    void combinedSetsFollowTheirSources() {
        StaticSetModel<String> a = new StaticSetModel<String>(Spaces.string(), Arrays.asList("x", "y"));
        StaticSetModel<String> b = new StaticSetModel<String>(Spaces.string(), Arrays.asList("y"));
        UnionSetModel<String> union = new UnionSetModel<String>(a, b);
        DifferenceSetModel<String> difference = new DifferenceSetModel<String>(a, b);
        CachedObjectSet<String> cached = new CachedObjectSet<String>(union);
        FilteredSetModel<String> notY = new FilteredSetModel<String>(Spaces.string(), union) {
            protected boolean isAccepted(String s) { return !s.equals("y"); }
        };
        CompoundSetModel<String> compound = new CompoundSetModel<String>(true, a);
        // Built with no model; it is pointed at the union later.
        RedirectedSetModel<String> redirected = new RedirectedSetModel<String>(Spaces.string());
        Recorder u = listen(union), d = listen(difference), c = listen(cached), f = listen(notY), s = listen(compound), r = listen(redirected);
        assertEquals(set("x", "y"), union.getObjects());
        assertEquals(set("x"), difference.getObjects());
        assertEquals(set("x"), notY.getObjects());

        b.addObject("x");       // already in the union, now excluded from the difference
        a.removeObject("x");    // still in b
        b.addObject("z");
        // The union reports only z: x was already present and is still held by b when a drops it.
        assertEquals("+z", u.take());
        // The difference, a without b, loses x as soon as b holds it; a's later removal of x
        // changes nothing more.
        assertEquals("-x", d.take());
        assertEquals("+z", c.take());
        // The filter passes on the union's changes only for objects it accepts.
        assertEquals("+z", f.take());
        b.removeObject("y");    // still in a, so back in the difference
        assertEquals("+y", d.take());
        // x is now in neither source, so it leaves the union and the filter, and the cached copy
        // ends as y and z.
        b.removeObject("x");
        assertEquals("-x", u.take());
        assertEquals("-x", f.take());
        assertEquals(set("y", "z"), cached.getObjects());

        // The compound's recorder still holds -x from a's earlier removal; adding b, now only z,
        // reports +z, and dropping a, now only y, reports -y.
        compound.addModel(b);
        compound.removeModel(a);
        assertEquals("-x +z -y", s.take());
        assertEquals(set("z"), compound.getObjects());
        // Redirecting announces content instead of per-object events, then forwards the union's
        // later removal of z.
        redirected.setModel(union);
        b.removeObject("z");
        assertEquals("content -z", r.take());
        assertEquals(set("y"), redirected.getObjects());
    }

    @Test
    void derivedSetsCountTheirValues() {
        StaticSetModel<String> paths = new StaticSetModel<String>(Spaces.string(), Arrays.asList("a.b.c", "a.d"));
        // parents maps each path through PARENT (a.b.c to a.b, a.d to a), while ancestors climbs
        // all the way (a.b.c to a.b and a, a.d to a); neither contains the paths themselves.
        AccessedSetModel<String, String> parents = new AccessedSetModel<String, String>(paths, PARENT, Spaces.string());
        RecursiveAccessedSetModel<String> ancestors = new RecursiveAccessedSetModel<String>(paths, PARENT, Spaces.string());
        // Indexes the paths by length, 5 for a.b.c and 3 for a.d, and maps each length back to its
        // path.
        UniqueIndex<String, Integer> byLength = new UniqueIndex<String, Integer>(paths,
                new BeanFunction<String, Integer>(String.class, "length"), Spaces.javaClass(Integer.class));
        assertEquals(set("a.b", "a"), parents.getObjects());
        assertEquals(set("a.b", "a"), ancestors.getObjects());
        assertEquals(set(5, 3), byLength.getObjects());
        assertEquals("a.d", byLength.getObjectForValue(3));

        Recorder p = listen(parents), r = listen(ancestors), i = listen(byLength);
        paths.removeObject("a.d");   // "a" is still the grandparent of "a.b.c"
        // parents drops a, which only a.d led to, while ancestors keeps a through a.b.c and fires
        // nothing; the index drops the length 3.
        assertEquals("-a", p.take());
        assertEquals("", r.take());
        assertEquals("-3", i.take());
        // e.f adds the new top-level parent e to both derived sets.
        paths.addObject("e.f");
        assertEquals("+e", p.take());
        assertEquals("+e", r.take());
        // With a.b.c gone nothing leads to a.b or a any more, leaving only e.
        paths.removeObject("a.b.c");
        assertEquals(set("e"), ancestors.getObjects());

        StaticTreeModel tree = new StaticTreeModel(Comparators.default_ascending);
        tree.addChild(ObjectTreeModel.ROOT, "a");
        tree.addChild("a", "a.b");
        tree.addChild("a", "a.c");
        // Takes objects of the static tree below the chosen parents and admits only all-lowercase
        // names.
        TreeLeafSetModel<String> leaves = new TreeLeafSetModel<String>(Spaces.string(), tree) {
            protected boolean mayBeIncluded(String object) { return object.equals(object.toLowerCase()); }
        };
        leaves.setParents(Collections.<Object>singleton("a"));
        assertEquals(set("a.b", "a.c"), leaves.getObjects());
        Recorder l = listen(leaves);
        // Expected events: a.b.x, added under a.b, brings nothing; a.d is added; a.Zed is refused
        // by mayBeIncluded for its capital letter; removing a.b reports -a.b.
        tree.addChild("a.b", "a.b.x");
        tree.addChild("a", "a.d");
        tree.addChild("a", "a.Zed");
        tree.remove("a.b");
        assertEquals("+a.d -a.b", l.take());
    }

    @Test
    void ancestorsStayWhileTheirDescendantIsShown() {
        // a.b is both a listed path and the parent of a.b.c, so it is reached as an ancestor of
        // a.b.c.
        StaticSetModel<String> paths = new StaticSetModel<String>(Spaces.string(), Arrays.asList("a.b.c", "a.b"));
        RecursiveAccessedSetModel<String> ancestors = new RecursiveAccessedSetModel<String>(paths, PARENT, Spaces.string());
        assertEquals(set("a.b", "a"), ancestors.getObjects());
        paths.removeObject("a.b");   // still the parent of "a.b.c"
        assertEquals(set("a.b", "a"), ancestors.getObjects());
        // A change event for a.b re-evaluates it without dropping it while a.b.c still leads to
        // it.
        ancestors.objectChanged("a.b");
        assertEquals(set("a.b", "a"), ancestors.getObjects());
        paths.addObject("a.b");
        paths.removeObject("a.b.c");  // "a" is still the parent of "a.b"
        // a.b is back among the paths but is no one's parent now, so it leaves the ancestors; only
        // a remains.
        assertEquals(set("a"), ancestors.getObjects());
    }

    /**
     * True only when every object is present and loading has ended in READY, so waitFor keeps
     * polling through partial batches; with no objects only the state counts.
     */
    static boolean holds(ObjectSetModel<?> set, Object... objects) {
        for (Object object : objects)
            if (!set.contains(object))
                return false;
        return set.getObjectTransferState() == ObjectTransferState.READY;
    }

    @Test
    void querySetsLoadInTheBackgroundAndFollowCommits() throws Exception {
        try (Remote remote = new Remote().serve(filledMemory())) {
            final OmeaServiceClient client = remote.context("ann");
            final Query active = isEqual(attribute(PERSON, "active"), fixed(Boolean.TRUE));
            // An array, because a lambda cannot assign a local variable; the event-thread task
            // fills the slots and the test thread reads them later.
            final ObjectSetModel<?>[] sets = new ObjectSetModel<?>[4];
            Swing.run(() -> {
                sets[0] = new SimpleSetModel(client, active, null);
                sets[1] = new SimpleSetModel2(client, active, null);
                StaticOmeaSetModel people = new StaticOmeaSetModel(new ObjectCacheContext(client), PERSON);
                people.setContent(Arrays.asList(p(10), p(11), p(13)));
                sets[2] = people;
                sets[3] = new AccessedSetModel2(people, "company");
                // Each set's content is asked for before any waiting; right afterwards the first
                // query set is still empty, as its answer comes in the background.
                for (ObjectSetModel<?> set : sets)
                    set.getObjects().iterator();
                assertTrue(sets[0].getObjects().isEmpty());
            });
            Swing.waitFor(() -> holds(sets[0], p(10), p(13)) && holds(sets[1], p(10), p(13)) && holds(sets[3], c(1), c(2)));

            TransactionContext transaction = new TransactionContext(client);
            // The commit makes p(12) active and p(13) transitory; the sets must follow, with p(12)
            // entering both query sets and p(13) leaving them and the static set.
            transaction.getEditable(p(12)).setAttribute("active", true);
            transaction.getEditable(p(13)).makeTransitory();
            commit(transaction);
            Swing.waitFor(() -> holds(sets[0], p(12)) && holds(sets[1], p(12)) && !sets[0].contains(p(13))
                    && !sets[1].contains(p(13)) && !sets[2].contains(p(13)));
            Swing.run(() -> {
                assertEquals(set(p(10), p(12)), new HashSet<Object>(sets[0].getObjects()));
                assertEquals(set(c(1), c(2)), new HashSet<Object>(sets[3].getObjects()));
                ((SimpleSetModel)sets[0]).setFilter(is(p(11)));
                assertFalse(sets[0].contains(p(10)));
                assertEquals(0, sets[0].getObjectCount());
            });
            Swing.waitFor(() -> holds(sets[0], p(11)));
        }
    }

    /** Letters read one by one by the background loader; an error when there are none. */
    static class Letters extends RemoteSetModel<String> {
        /**
         * Atomic because startQuery runs on the loader's thread while the test reads the count
         * from its own.
         */
        final AtomicInteger queries = new AtomicInteger();
        private final String letters;
        /**
         * Position of the next letter, reset by startQuery so each query reads from the start.
         */
        private int next;

        Letters(String letters) {
            super(Spaces.string(), false);
            this.letters = letters;
        }

        protected void startQuery() throws OmeaException {
            queries.incrementAndGet();
            // With no letters startQuery throws an OmeaException with the message offline, which
            // the test expects back as a failed transfer.
            if (letters == null)
                throw new OmeaException("offline");
            next = 0;
        }

        protected boolean hasNext() { return next < letters.length(); }
        /**
         * next is advanced inside the call, so abc yields a, b and c, after which hasNext is
         * false.
         */
        protected String readNext() { return letters.substring(next, ++next); }
    }

    @Test
    void remoteSetLoadsOnceInGrowingBatches() throws Exception {
        final Letters letters = new Letters("abcdef");
        final Letters offline = new Letters(null);
        final Recorder events = new Recorder(), transfers = new Recorder();
        Swing.run(() -> {
            letters.addObjectSetListener(events);
            letters.addObjectTransferListener(transfers);
            // Right after the listeners are attached the set is still empty.
            assertEquals(0, letters.getObjectCount());
        });
        Swing.waitFor(() -> holds(letters, "f"));
        Swing.run(() -> {
            // The tokens show batches of 1, 2 and 3 letters (a; c b; f e d), each batch reported
            // out of reading order.
            assertEquals("+a +c +b +f +e +d", events.take());
            assertEquals("started completed", transfers.take());
            assertEquals(6, letters.getObjectCount());
            offline.addObjectTransferListener(transfers);
            offline.getObjects().iterator();
        });
        // Reading the content again after the full load did not start a second query.
        assertEquals(1, letters.queries.get());
        Swing.waitFor(() -> offline.getObjectTransferState() == ObjectTransferState.FAILED);
        // A failing start reports started, then failed, then the error carrying its message.
        Swing.run(() -> assertEquals("started failed error offline", transfers.take()));
    }
}
