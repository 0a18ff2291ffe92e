/*
 * Runs a filled memory context behind a Remote and tests the clients it hands out by name, so
 * every call from "ann" or "bob" reaches that memory through the served agent. The memory, the
 * Remote and the client "ann" are static: they are created once before the tests and closed after
 * them. Writes made by one test therefore stay visible to the others, such as p(13) renamed and
 * p(20) created. Asynchronous results and context notices are gathered by a Collector, and the
 * tests take them one at a time with next().
 */
package torn.omea.framework.net;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.framework.OmeaFixture;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.TooManyObjectsException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNotice;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.queries.Queries.*;

/** OmeaServiceAgent serving a context, OmeaServiceClient using it. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RemoteContextTest {

    /**
     * Kept so the tests can look straight into the served data and confirm that a remote write
     * arrived.
     */
    static OmeaFixture.MemoryContext memory;
    static Remote remote;
    static OmeaServiceClient ann;

    @BeforeAll
    static void start() throws Exception {
        memory = filledMemory();
        // serve returns the Remote itself, so the calls can be chained.
        remote = new Remote().serve(memory);
        // The client can still be opening when the tests start; getAndSelect waits for it.
        ann = remote.context("ann");
    }

    @AfterAll
    static void stop() {
        remote.close();
    }

    @Test
    void getAndSelect() throws Exception {
        // Polls at most 100 times at 50 ms, about five seconds, so a client that never opens fails
        // the assertion below instead of hanging.
        for (int i = 0; i < 100 && !ann.isOpen(); i++)
            Thread.sleep(50);
        assertTrue(ann.isOpen());
        // assertSame: the client must give back the fixture's META instance itself, not only an
        // equal copy.
        assertSame(META, ann.getMetaData());
        assertEquals("Ann", ann.get(p(10)).getAttribute("name"));
        // The flag form returns null for a missing id, while the one-argument get throws for the
        // same id.
        assertEquals(c(1), ann.get(p(10), true).getReference("company"));
        assertNull(ann.get(p(99), false));
        assertThrows(OmeaException.class, () -> ann.get(p(99)));
        // Persons whose company reference is c(2) are p(11) and p(13).
        assertEquals(expected(new Object[] {null, p(11), p(13)}),
            ids(ann.select(access(PERSON, "company", is(c(2))))));
        // A limit of 1 is met exactly by a single match, so no error.
        assertEquals(1, ids(ann.select(is(p(10)), 1)).size());
        // With two companies and a limit of 1, the error appears only when the result is iterated.
        // Over the network the TooManyObjectsException arrives as the cause of an OmeaException,
        // where the SQL context throws it directly.
        OmeaException e = assertThrows(OmeaException.class, () -> ann.select(all(COMPANY), 1).hasNext());
        assertInstanceOf(TooManyObjectsException.class, e.getCause());
        assertEquals("Too many objects: 2 found, at most 1 allowed", e.getCause().getMessage());
    }

    @Test
    void getLaterAndSelectLater() throws Exception {
        // getLater hands the object to the monitor first and the "completed" marker after it.
        Collector monitor = new Collector();
        ann.getLater(p(11), monitor);
        assertEquals(p(11), ((OmeaObject)monitor.next()).getId());
        assertEquals("completed", monitor.next());
        // For a missing id the monitor gets an OmeaException instead of an object.
        ann.getLater(p(99), monitor);
        assertInstanceOf(OmeaException.class, monitor.next());
        // The fixture has two work rows for c(1), so two objects come before completion.
        ann.selectLater(refAccess(WORK, "company", c(1)), monitor);
        assertNotNull(monitor.next());
        assertNotNull(monitor.next());
        assertEquals("completed", monitor.next());
    }

    @Test
    void remoteTransactionCommitsAndNotifiesAnotherClient() throws Exception {
        OmeaServiceClient bob = remote.context("bob");
        Collector bobSees = new Collector();
        bob.addContextListener(bobSees);

        // A transaction over the client, so its commit travels through the agent to the memory.
        TransactionContext transaction = new TransactionContext(ann);
        transaction.getEditable(p(13)).setAttribute("name", "Tommy");
        create(transaction, p(20)).setAttribute("name", "Eve");
        commit(transaction);

        assertEquals("Tommy", memory.get(p(13)).getAttribute("name"));
        assertEquals("Eve", bob.get(p(20)).getAttribute("name"));
        // bob's listener can report "opened" first, when its connection opens; those entries are
        // skipped until the transaction notice arrives.
        Object notice = bobSees.next();
        while ("opened".equals(notice))
            notice = bobSees.next();
        assertTrue(((TransactionNotice)notice).getChangedObjects().contains(p(13)));
        assertTrue(((TransactionNotice)notice).getCreatedObjects().contains(p(20)));
    }

    @Test
    void remoteTransactionRollsBack() throws Exception {
        IsolatedContext transaction = ann.createTransaction();
        assertNotNull(transaction.getTransactionId());
        // The transitory object has not been made permanent, so rolling back leaves nothing behind
        // in memory.
        OmeaObject created = transaction.buildTransitoryObject(is(p(30)));
        assertFalse(created.isPermanent());
        assertEquals("bob", transaction.get(p(11)).getAttribute("name"));
        assertEquals(1, ids(transaction.select(is(p(11)))).size());
        transaction.rollbackAndClose();
        assertNull(memory.get(p(30), false));
        assertEquals("bob", ann.get(p(11)).getAttribute("name"));
    }
}
