/*
 * Tests the Swing model bridges over a remote context: a column model fed by a static set, tracing
 * support that reports objects whose accessed objects change, and set unions with compound
 * transfer models. Model code runs on the event thread through onEdt, while the test thread waits
 * for asynchronous results on the Changes queue, so the event thread is never blocked while a
 * fetch completes. The remote and its client are shared by all tests and closed after the last
 * one.
 */
package torn.omea.framework.models;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.StaticOmeaSetModel;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.functions.OmeaFunctions.*;

/** Swing model bridges over a remote context, read and written on the event thread. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ModelsTest {

    static Remote remote;
    static OmeaServiceClient client;

    @BeforeAll
    static void start() throws Exception {
        remote = new Remote().serve(filledMemory());
        client = remote.context("ann");
    }

    @AfterAll
    static void stop() {
        remote.close();
    }

    /**
     * invokeAndWait blocks until the code has run on the event thread; any Throwable is caught
     * there and rethrown on the test thread as the cause of an AssertionError, so failed
     * assertions are not lost.
     */
    static void onEdt(final Executable code) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final Throwable[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                code.execute();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Hands on the objects reported changed. */
    static class Changes implements ObjectChangesListener<Object> {
        final BlockingQueue<Object> changed = new LinkedBlockingQueue<Object>();
        public void objectChanged(Object object) { changed.add(object); }
        public void allObjectsChanged() { changed.add("all"); }
        Object next() throws InterruptedException {
            // Waits up to ten seconds and returns null on timeout, which then fails the caller's
            // equality check.
            Object next = changed.poll(10, TimeUnit.SECONDS);
            // "all" markers are skipped by recursing until an individual object is reported.
            return "all".equals(next) ? next() : next; // the context opening refreshes all
        }
    }

    @Test
    void bridgeFetchesShowsAndEditsAColumn() throws Exception {
        // Edits go to a transaction over a cache over the client, so they stay local until
        // committed.
        final TransactionContext edits = new TransactionContext(new ObjectCacheContext(client));
        final Changes changes = new Changes();
        final DefaultColumnModel[] columns = {null};
        onEdt(() -> {
            StaticOmeaSetModel people = OmeaModels.createStaticSet(edits, "person", Arrays.asList(p(10), p(11)));
            OmeaToFunctionBridge<String> names = new OmeaToFunctionBridge<String>(people, edits, attribute(PERSON, "name"), true);
            columns[0] = new DefaultColumnModel<OmeaObjectId>(names.getParameterSpace());
            columns[0].add("Name", names, String.class);
            columns[0].addObjectChangesListener(changes);
            // The first read comes before any data and throws, leaving the column WAITING while
            // the fetch runs.
            assertThrows(ResultUnavailableException.class, () -> columns[0].getContent(p(10), 0));
            assertEquals(ObjectTransferState.WAITING, columns[0].getObjectTransferState());
        });
        // Waits off the event thread until the fetch has arrived and p(10) is reported changed.
        assertEquals(p(10), changes.next());
        onEdt(() -> {
            assertEquals(ObjectTransferState.READY, columns[0].getObjectTransferState());
            assertEquals("Ann", columns[0].getContent(p(10), 0));
            assertTrue(columns[0].isColumnEditable(0));
            // The new value is written into the transaction's editable copy and read straight
            // back.
            columns[0].setContent(p(10), 0, "Anna");
            assertEquals("Anna", columns[0].getContent(p(10), 0));
        });
        assertEquals("Anna", edits.getEditable(p(10)).getAttribute("name"));
        // The remote side still holds "Ann" because the transaction was never committed.
        assertEquals("Ann", client.get(p(10)).getAttribute("name"));
    }

    @Test
    void tracingReportsObjectsWhoseAccessedObjectsChange() throws Exception {
        final ObjectCacheContext cache = new ObjectCacheContext(client);
        // The path follows the mentor reference and then reads that person's name.
        final Attribute mentorName = pathToAttribute(PERSON, "mentor.name");
        final Changes changes = new Changes();
        final OmeaTracingSupport[] tracing = {null};
        final ObjectTransferSupport transfer = new ObjectTransferSupport();
        onEdt(() -> {
            tracing[0] = new OmeaTracingSupport(Spaces.omeaPool(PERSON), cache);
            tracing[0].addObjectChangesListener(changes);
            try {
                // Fails while any object on the path is missing; the exception names the missing
                // id, which is handed to fetchObject together with transfer, which tracks the
                // loading state.
                mentorName.getCachedResult(cache, p(11), tracing[0].getTracer(p(11)));
                fail("not cached yet");
            } catch (OmeaObjectUnavailableException e) {
                tracing[0].fetchObject(p(11), e.getObjectId(), transfer);
            }
        });
        // p(11) is reported once its fetch completes.
        assertEquals(p(11), changes.next());
        // Loads p(13), the mentor whose name is read next, into the cache so that the cached read
        // finds every object on the path.
        cache.get(p(13));
        onEdt(() -> {
            assertEquals(ObjectTransferState.READY, transfer.getObjectTransferState());
            // The tracer for p(11) records that this read touched p(13).
            assertEquals("Tom", mentorName.getCachedResult(cache, p(11), tracing[0].getTracer(p(11))));
        });
        TransactionContext transaction = new TransactionContext(client);
        transaction.getEditable(p(13)).setAttribute("name", "Tommy");
        commit(transaction);
        // Committing a change to p(13) makes the tracing support report p(11), which accessed it;
        // two reports are read, and p(11) must be among them.
        assertTrue(Arrays.asList(changes.next(), changes.next()).contains(p(11)));
    }

    @Test
    void modelsCombineSetsAndTransfers() throws Exception {
        // One count for each invokeWhenReady call; the await at the end runs off the event thread
        // because the second call may fire after the block returns.
        final CountDownLatch ready = new CountDownLatch(2);
        onEdt(() -> {
            StaticOmeaSetModel a = OmeaModels.createStaticSet(client, "person", Arrays.asList(p(10)));
            StaticOmeaSetModel b = new StaticOmeaSetModel(client, PERSON);
            OmeaModels.setContent(b, new Object[] {p(11), p(12)});
            ObjectSetModel<OmeaObjectId> union = OmeaModels.union(a, b, true);
            assertTrue(union.contains(p(10)) && union.contains(p(12)) && !union.contains(p(13)));
            // A union with null gives back the first set itself.
            assertSame(a, OmeaModels.union(a, null, true, true));

            ObjectTransferSupport loading = new ObjectTransferSupport();
            // Starting a transfer puts loading in WAITING, so the compound model is WAITING too.
            loading.transferStarted();
            ObjectTransferModel both = OmeaModels.compoundTransferModels(a, loading);
            assertEquals(ObjectTransferState.WAITING, both.getObjectTransferState());
            OmeaModels.invokeWhenReady(a, ready::countDown, null);
            OmeaModels.invokeWhenReady(both, ready::countDown, null);
            // Only one callback has run: the one for a, which is already ready; the compound waits
            // on loading.
            assertEquals(1, ready.getCount());
            // Completing the transfer makes the compound READY, which releases its waiting
            // callback.
            loading.transferCompleted();
            assertEquals(ObjectTransferState.READY, both.getObjectTransferState());
        });
        assertTrue(ready.await(10, TimeUnit.SECONDS));
    }
}
