/*
 * Tests the standard object model described by the fixture's META: pool lookup and slot
 * descriptions, id equality and sort order for simple, pair and list pools, and objects made by
 * pool factories. It also covers signing, which locks an object, editable copies held by a
 * transaction, and a Java serialization round trip. The tests share no state; two of them build
 * their own "phones" list pool on META.
 */
package torn.omea.framework.core.std;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import torn.omea.framework.OmeaFixture;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionContext;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;

/** Metadata with simple, pair and list pools, their slots, ids and CubeObjects. */
class ObjectModelTest {

    @Test
    void poolsDescribeTheirSlots() {
        assertSame(PERSON, META.getPool("person"));
        assertTrue(META.getPoolIds().containsAll(Arrays.asList("company", "person", "work")));
        assertTrue(PERSON.isAttribute("name") && !PERSON.isReference("name"));
        assertSame(COMPANY, PERSON.getReferencedPool("company"));
        assertEquals(java.util.Date.class, PERSON.getAttributeClass("born"));
        assertTrue(WORK.isSlotReadonly("person") && !WORK.isSlotReadonly("role"));
        assertSame(PERSON, WORK.getReferencedPool("person"));
        // An unknown pool id throws instead of returning null.
        assertThrows(RuntimeException.class, () -> META.getPool("nothing"));
        // A dictionary is a simple pool that carries a "name" and a "value" attribute.
        SimplePool dictionary = META.createDictionary("dictionary", String.class);
        assertTrue(dictionary.isAttribute("name") && dictionary.isAttribute("value"));
    }

    @Test
    void idsAreEqualByKeyAndSortByPoolOrder() {
        // Ids compare by pool and key: p(10) equals a PERSON id made from 10L but not c(10), whose
        // key is the same.
        assertEquals(p(10), PERSON.getObjectId(10L));
        assertNotEquals(p(10), c(10));
        assertEquals(w(10, 1), WORK.getObjectId(p(10), c(1)));
        // A work id is a pair whose left side is the person id.
        assertEquals(p(10), ((PairPool.Id)w(10, 1)).getLeft());
        List<OmeaObjectId> ids = Arrays.asList(w(11, 1), w(10, 2), w(10, 1));
        // The default comparator orders by the left side, then the right: w(11,1), w(10,2),
        // w(10,1) becomes w(10,1), w(10,2), w(11,1).
        Collections.sort(ids, WORK.getDefaultComparator());
        assertEquals(Arrays.asList(w(10, 1), w(10, 2), w(11, 1)), ids);
        // The right-side comparator orders by company first: both c(1) ids, w(10,1) then w(11,1),
        // come before w(10,2).
        Collections.sort(ids, WORK.getSortByRightComparator());
        assertEquals(Arrays.asList(w(10, 1), w(11, 1), w(10, 2)), ids);

        // A list pool id is an owner plus an Integer index; equal pairs give equal ids, sorted by
        // owner and then by index.
        ListPool phones = new ListPool(META, "phones", PERSON, Integer.class);
        assertEquals(phones.getObjectId(p(10), 1), phones.getObjectId(p(10), 1));
        List<OmeaObjectId> list = Arrays.asList(phones.getObjectId(p(11), 1), phones.getObjectId(p(10), 2), phones.getObjectId(p(10), 1));
        Collections.sort(list, phones.getDefaultComparator());
        assertEquals(Arrays.asList(phones.getObjectId(p(10), 1), phones.getObjectId(p(10), 2), phones.getObjectId(p(11), 1)), list);
    }

    @Test
    void cubeObjectsHoldSlotsAndLockWhenSigned() throws Exception {
        ListPool phones = new ListPool(META, "phones", PERSON, Integer.class);
        // The attribute is added after the pool is built, and objects created from then on can
        // hold it.
        phones.addAttribute("number", String.class);
        OmeaObject phone = phones.getFactory().createObject(phones.getObjectId(p(10), 1), true);
        phone.setAttribute("number", "555");
        assertEquals("555", phone.getAttribute("number"));

        OmeaObject person = PERSON.getFactory().createObject(p(10), true);
        // An unset Boolean attribute reads as FALSE, not null.
        assertEquals(Boolean.FALSE, person.getAttribute("active"));
        person.setAttribute("name", "Ann");
        person.setReference("company", c(1));
        // getReference accepts the pool's reference descriptor as well as the slot name.
        assertEquals(c(1), person.getReference(PERSON.getReference("company")));
        OmeaObject work = WORK.getFactory().createObject(w(10, 1), true);
        // The work object's person reference comes from the left side of its pair id; the slot is
        // read-only, so setting it throws.
        assertEquals(p(10), work.getReference("person"));
        assertThrows(OmeaException.class, () -> work.setReference("person", p(11)));

        // After signing, the object refuses any change.
        PERSON.getFactory().signObject(person);
        assertThrows(OmeaException.class, () -> person.setAttribute("name", "Eve"));

        TransactionContext owner = new TransactionContext(new OmeaFixture.MemoryContext());
        // The transaction hands out an editable copy of the signed object with the same values;
        // wasPermanent records that it started out permanent.
        OmeaObject copy = owner.getEditable(person);
        assertEquals("Ann", copy.getAttribute("name"));
        assertTrue(copy.wasPermanent());
        copy.makeTransitory();
        assertFalse(copy.isPermanent());
        // makeTransitory and makePermanent each throw when the object is already in that state.
        assertThrows(OmeaException.class, copy::makeTransitory);
        copy.makePermanent();
        assertThrows(OmeaException.class, copy::makePermanent);
        // Asking for an editable copy twice in a chain for the same owner fails.
        assertThrows(OmeaException.class, () -> person.getEditableCopy(owner).getEditableCopy(owner));
    }

    @Test
    void objectsTravelSerializedAndResolveTheirPools() throws Exception {
        OmeaObject person = PERSON.getFactory().createObject(p(10), true);
        person.setAttribute("name", "Ann");
        person.setAttribute("status", Status.ACTIVE);
        person.setReference("company", c(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Both objects are written in one array, so one stream carries them.
            out.writeObject(new Object[] {person, w(10, 1)});
        }
        Object[] read = (Object[])new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        OmeaObject copy = (OmeaObject)read[0];
        assertEquals(p(10), copy.getId());
        assertEquals("Ann", copy.getAttribute("name"));
        // The enum constant comes back as the same instance, as Java enum serialization
        // guarantees.
        assertSame(Status.ACTIVE, copy.getAttribute("status"));
        assertEquals(c(1), copy.getReference("company"));
        assertEquals(w(10, 1), read[1]);
        // The deserialized pair id reaches a pool that still describes the "role" attribute.
        assertTrue(((PairPool.Id)read[1]).getPairPool().isAttribute("role"));
    }
}
