/*
 * Tests the caching, batching and connectable contexts against a remote service that is started
 * once for the whole class and serves a filled memory store. Every test shares one client for
 * "ann" and a counting wrapper around that client, which tallies getLater calls and records each
 * query passed to select. Each test layers one context over the wrapper or the client and then
 * measures how much reaches the remote side. The counters are static and shared across tests, so a
 * test either subtracts a value it read first or clears the list before it measures.
 */
package torn.omea.framework.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.DedicatedContext;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.queries.Queries.*;

/** The caching, batching and connectable contexts over a remote context. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CacheContextsTest {

    static Remote remote;
    static OmeaServiceClient client;
    /**
     * Incremented by each getLater on the counted context and never reset, so a test reads it
     * first and asserts on the difference.
     */
    static final AtomicInteger fetches = new AtomicInteger();
    /**
     * Holds every query that reaches the counted context's select; the batching test clears it
     * before measuring.
     */
    static final List<Query> selects = new CopyOnWriteArrayList<Query>();
    /** The remote context, counting what reaches it. */
    static OmeaContext counted;

    @BeforeAll
    static void start() throws Exception {
        remote = new Remote().serve(filledMemory());
        client = remote.context("ann");
        // The anonymous subclass overrides only getLater and select, and each override records the
        // call and then hands it on unchanged.
        counted = new DedicatedContext(client) {
            public void getLater(OmeaObjectId id, QueryMonitor monitor) {
                fetches.incrementAndGet();
                super.getLater(id, monitor);
            }

            public QueryResult select(Query query) {
                selects.add(query);
                return super.select(query);
            }
        };
    }

    @AfterAll
    static void stop() {
        remote.close();
    }

    @Test
    void objectCacheKeepsObjectsUntilACommitChangesThem() throws Exception {
        ObjectCacheContext cache = new ObjectCacheContext(counted);
        Collector listener = new Collector();
        cache.addContextListener(listener);
        int before = fetches.get();
        OmeaObject bob = cache.get(p(11));
        assertEquals("bob", bob.getAttribute("name"));
        assertSame(bob, cache.get(p(11)));
        assertSame(bob, cache.getCached(p(11), true));
        // Exactly one fetch means the repeated get and getCached were answered from the cache, and
        // that cache.get reaches the wrapped context through getLater, the only counted path.
        assertEquals(1, fetches.get() - before);

        // p(99) does not exist, so the plain get throws.
        assertThrows(OmeaException.class, () -> cache.get(p(99)));
        Collector monitor = new Collector();
        // The failure for p(99) is reported again without a new fetch: the final count of 3
        // includes the missing id only once.
        cache.getLater(p(99), monitor);
        assertInstanceOf(OmeaException.class, monitor.next());
        assertThrows(OmeaException.class, () -> cache.getCached(p(99)));

        // Objects delivered by a select are stored in the cache too, so getCached finds p(12)
        // without a get.
        cache.select(is(p(12))).next();
        assertEquals("Pia", cache.getCached(p(12)).getAttribute("name"));

        // The change is committed through a separate transaction on the client, so the cache can
        // learn about it only from the notice it passes to its listeners.
        TransactionContext transaction = new TransactionContext(client);
        transaction.getEditable(p(11)).setAttribute("name", "Bob");
        commit(transaction);
        // Any "opened" notices from the cache are skipped until the transaction notice arrives.
        Object notice = listener.next();
        while ("opened".equals(notice))
            notice = listener.next();
        assertTrue(((TransactionNotice)notice).getChangedObjects().contains(p(11)));
        // The notice drops the stale bob, so this get fetches again and sees the committed "Bob".
        assertEquals("Bob", cache.get(p(11)).getAttribute("name"));
        assertEquals(3, fetches.get() - before); // bob twice, the missing one once
    }

    @Test
    void objectCacheGivesNullForMissingObjectsWhenAsked() throws Exception {
        ObjectCacheContext cache = new ObjectCacheContext(counted);
        // With false, a missing object yields null instead of an exception, on every call.
        assertNull(cache.get(p(98), false));
        assertNull(cache.get(p(98), false));
        // The one-argument get still throws for the same missing id.
        assertThrows(OmeaException.class, () -> cache.get(p(98)));
    }

    @Test
    void queryOptimalizationBatchesFetches() throws Exception {
        QueryOptimalizationContext batching = new QueryOptimalizationContext(counted);
        selects.clear();
        // A conjunction that includes none(PERSON) is answered locally as empty, so no select
        // reaches the remote.
        assertFalse(batching.select(and(none(PERSON), is(p(10)))).hasNext());
        assertTrue(selects.isEmpty());

        Collector monitor = new Collector();
        batching.getLater(p(10), monitor);
        batching.getLater(p(13), monitor);
        batching.getLater(p(99), monitor);
        // The monitor is read five times, and exactly two of those events are objects: p(10) and
        // p(13) exist, while p(99) does not.
        int objects = 0;
        for (int i = 0; i < 5; i++)
            if (monitor.next() instanceof OmeaObject)
                objects++;
        assertEquals(2, objects);
        // A single select shows that the three separate getLater calls were merged into one query.
        assertEquals(1, selects.size());
    }

    @Test
    void connectableContextWorksOnlyWhenConnected() throws Exception {
        // Built over META alone; there is no underlying context until connect.
        ConnectableContext connectable = new ConnectableContext(META);
        Collector listener = new Collector();
        connectable.addContextListener(listener);
        // Both select and get fail with this message while the context is unconnected.
        OmeaException e = assertThrows(OmeaException.class, () -> connectable.select(all(COMPANY)).hasNext());
        assertEquals("The context is not connected", e.getMessage());
        assertThrows(OmeaException.class, () -> connectable.get(c(1)));

        // Connecting to the client opens the context and fires "opened" to listeners.
        connectable.connect(client);
        assertTrue(connectable.isConnected() && connectable.isOpen());
        assertEquals("opened", listener.next());
        assertEquals(expected(new Object[] {null, c(1), c(2)}), ids(connectable.select(all(COMPANY))));
        assertEquals("Acme", connectable.get(c(1)).getAttribute("name"));

        // Disconnecting fires "closed" and leaves the context not open.
        connectable.disconnect();
        assertEquals("closed", listener.next());
        assertFalse(connectable.isOpen());
    }
}
