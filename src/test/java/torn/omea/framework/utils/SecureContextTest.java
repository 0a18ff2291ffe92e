/*
 * Wraps a filled memory context in a SecureContext whose read rule admits only the PERSON pool,
 * then checks each path for refusals. The denied pool fails through get, through select when
 * iterated, and through getLater as an error handed to the monitor. A commit of a person edit is
 * refused and reported to the listener, building an object inside a transaction fails, and notices
 * are dispatched only if they name readable objects.
 */
package torn.omea.framework.utils;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import torn.omea.framework.OmeaFixture;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.DefaultTransactionNotice;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.queries.Queries.*;

/** SecureContext refuses what its rules deny, reads and writes alike. */
class SecureContextTest {

    @Test
    void refusesReadingAndWritingDeniedPools() throws Exception {
        OmeaFixture.MemoryContext memory = filledMemory();
        SecureContext secure = new SecureContext(memory) {
            // Only the read rule is overridden, yet the write to a person below is still refused.
            protected boolean canRead(OmeaPool pool) { return pool.equals(PERSON); }
        };
        assertEquals("Ann", secure.get(p(10)).getAttribute("name"));
        assertThrows(OmeaException.class, () -> secure.get(c(1)));
        // The refusal appears only when the result is iterated.
        assertThrows(OmeaException.class, () -> secure.select(all(COMPANY)).hasNext());
        Collector monitor = new Collector();
        secure.getLater(c(1), monitor);
        assertInstanceOf(OmeaException.class, monitor.next());

        TransactionContext transaction = new TransactionContext(secure);
        ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
        transaction.addEditableContextListener(errors);
        transaction.getEditable(p(10)).setAttribute("name", "Anna");
        // The commit does not throw; the listener holds the refusal, and memory keeps "Ann".
        transaction.commit();
        assertEquals("No permission to write person", errors.getLastError().getMessage());
        assertEquals("Ann", memory.get(p(10)).getAttribute("name"));
        assertThrows(OmeaException.class, () -> secure.createTransaction().buildTransitoryObject(is(p(20))));

        // A notice naming only person p(20) is dispatched; one naming only company c(1) is not.
        assertTrue(secure.shouldDispatchNotification(new DefaultTransactionNotice(1L,
            Collections.singleton(p(20)), Collections.emptySet(), Collections.emptySet())));
        assertFalse(secure.shouldDispatchNotification(new DefaultTransactionNotice(2L,
            Collections.emptySet(), Collections.singleton(c(1)), Collections.emptySet())));
    }
}
