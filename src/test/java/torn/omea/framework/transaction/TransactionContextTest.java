/*
 * Each test gets a freshly filled memory context and a TransactionContext over it. A Collector
 * receives the memory's notices, and a listener records canceled, commited and changed events as
 * strings. Edits made through getEditable and create stay inside the transaction until commit.
 * Commit writes them all and sends one notice of the created, changed and deleted ids. A rollback,
 * or a commit that fails, leaves the memory as it was, and the failure goes to the listeners
 * rather than being thrown.
 */
package torn.omea.framework.transaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import torn.omea.framework.OmeaFixture;
import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;

/** TransactionContext edits, creates and deletes, then commits or rolls back. */
class TransactionContextTest {

    OmeaFixture.MemoryContext memory;
    TransactionContext transaction;
    /**
     * Receives the memory's TransactionNotice objects after each commit.
     */
    Collector notices = new Collector();
    /**
     * The listener's events, in call order.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();

    @BeforeEach
    void fill() throws Exception {
        memory = filledMemory();
        memory.addContextListener(notices);
        transaction = new TransactionContext(memory);
        // Only these three callbacks are overridden; the other callbacks keep the base class
        // behavior.
        transaction.addEditableContextListener(new ErrorReportingEditableContextListener() {
            public void changesCanceled(EditableContext context) { events.add("canceled"); }
            public void changesCommited(EditableContext context) { events.add("commited"); }
            public void objectChanged(EditableContext context, OmeaObjectId id) { events.add("changed " + id); }
        });
    }

    @Test
    void editCreateAndDeleteAreCommittedTogether() throws Exception {
        assertFalse(transaction.isDirty());
        transaction.getEditable(p(10)).setAttribute("name", "Anna");
        assertTrue(transaction.isDirty());
        assertEquals("Anna", transaction.get(p(10)).getAttribute("name"));
        // The editable copy is the same instance getCached returns, so reads within the
        // transaction see the edits.
        assertSame(transaction.getEditable(p(10)), transaction.getCached(p(10)));
        create(transaction, p(20)).setAttribute("name", "Eve");
        transaction.getEditable(p(12)).makeTransitory();
        transaction.safepoint();
        // A safepoint writes nothing to memory: p(10) still reads "Ann".
        assertEquals("Ann", memory.get(p(10)).getAttribute("name"));
        transaction.getEditable(p(11)).setAttribute("name", "Bob");
        // The commit carries the edits made both before and after the safepoint.
        transaction.commit();

        assertFalse(transaction.isDirty() || transaction.isCommiting());
        assertEquals("Anna", memory.get(p(10)).getAttribute("name"));
        assertEquals("Bob", memory.get(p(11)).getAttribute("name"));
        assertEquals("Eve", memory.get(p(20)).getAttribute("name"));
        assertNull(memory.get(p(12), false));
        TransactionNotice notice = (TransactionNotice)notices.next();
        // One notice covers it all: p(20) created, p(10) and p(11) changed, p(12) deleted.
        assertEquals(java.util.Collections.singleton(p(20)), notice.getCreatedObjects());
        assertEquals(new java.util.HashSet<Object>(java.util.Arrays.asList(p(10), p(11))), notice.getChangedObjects());
        assertEquals(java.util.Collections.singleton(p(12)), notice.getDeletedObjects());
        assertTrue(events.contains("changed person(10)") && events.contains("commited"));
    }

    @Test
    void rollbackDropsChangesAfterASafepoint() throws Exception {
        transaction.getEditable(p(11)).setAttribute("name", "Bob");
        OmeaObject created = create(transaction, p(21));
        transaction.safepoint();
        // Discards both the edit and the creation, so the transaction is no longer dirty.
        transaction.rollback();
        assertFalse(transaction.isDirty());
        assertEquals("bob", transaction.get(p(11)).getAttribute("name"));
        assertEquals("bob", memory.get(p(11)).getAttribute("name"));
        assertNull(memory.get(created.getId(), false));
        assertTrue(events.contains("canceled"));
        // With nothing pending, the commit sends no notice, so poll finds the queue empty.
        transaction.commit();
        assertNull(notices.got.poll());
    }

    @Test
    void errorsReachTheListeners() throws Exception {
        ConnectableContext connectable = new ConnectableContext(META);
        connectable.connect(memory);
        TransactionContext overConnectable = new TransactionContext(connectable);
        ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
        overConnectable.addEditableContextListener(errors);
        overConnectable.getEditable(p(10)).setAttribute("name", "Anna");
        // The transaction is disconnected from the memory before it commits.
        connectable.disconnect();
        // The commit does not throw; the error goes to the listener, and the transaction stays
        // dirty with its edits.
        overConnectable.commit();
        assertEquals("The context is not connected", errors.getLastError().getMessage());
        assertTrue(overConnectable.isDirty() && !overConnectable.isCommiting());
        assertEquals("Ann", memory.get(p(10)).getAttribute("name"));
    }
}
