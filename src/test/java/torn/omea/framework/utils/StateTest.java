/*
 * Checks that State looks up constants by code, makes a new state for an unknown code, lists the
 * class's states in order, and comes back from serialization as the very same constant.
 */
package torn.omea.framework.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import torn.omea.framework.OmeaFixture.Status;

import static org.junit.jupiter.api.Assertions.*;

/** Persistent enum-like states. */
class StateTest {

    @Test
    void statesAreFoundByCodeAndSurviveSerialization() throws Exception {
        assertSame(Status.RETIRED, State.getState(Status.class, "R"));
        assertEquals("retired", Status.RETIRED.toString());
        // The code "X" matches no constant, so it gives a state named "X" that equals no constant.
        State unknown = State.getState(Status.class, "X");
        assertEquals("X", unknown.getName());
        assertFalse(unknown.equals(Status.ACTIVE));
        assertEquals(Arrays.asList(Status.ACTIVE, Status.RETIRED), State.getAll(Status.class));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Status.ACTIVE);
        }
        // Deserializing gives back the same instance, so identity comparisons still hold after a
        // round trip.
        assertSame(Status.ACTIVE, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
