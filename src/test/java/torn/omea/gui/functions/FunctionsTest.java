/*
 * Tests function models on plain objects: bean properties, formatting, compound and choice
 * functions. Tests converters that turn Omea attributes, keys, references and paths into function
 * models backed by an object cache. Omea results arrive in the background, so the second test
 * first reads them on the event thread and sees UNAVAILABLE. resultOf then repeats the read until
 * that variant gives way to a value, and passes any other variant on to the caller.
 */
package torn.omea.gui.functions;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.gui.Swing;
import torn.omea.framework.OmeaFixture.Remote;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.Recorder;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.StaticSetModel;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.gui.models.ResultUnavailableException.Variant.*;

/** Function models on plain objects and on Omea objects. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FunctionsTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void functionsComputeValuesOfPlainObjects() throws Exception {
        ObjectFunctionModel<String, String> same = Functions.same(String.class);
        BeanFunction<String, Integer> length = new BeanFunction<String, Integer>(String.class, "length");
        // The bean function reads the length property by name; on a null target it throws
        // ResultUnavailableException with the NO_ACCESS variant rather than a
        // NullPointerException.
        assertEquals(Integer.valueOf(3), length.getResult("fig"));
        assertEquals(NO_ACCESS, assertThrows(ResultUnavailableException.class, () -> length.getResult(null)).getVariant());
        // The pattern 00 pads the length 3 of fig to 03.
        assertEquals("03", Functions.format(length, new DecimalFormat("00")).getResult("fig"));
        assertEquals("4", Functions.toString(length).getResult("pear"));
        assertEquals("<fig>", new Concatention(same, Functions.fixed("<"), same, Functions.fixed(">")).getResult("fig"));

        // The assertions show the compound picks a part by argument: a String goes to length, an
        // Integer to the identity function, and a Double, which neither part accepts, throws a
        // RuntimeException.
        ObjectFunctionModel either = Functions.compound((ObjectFunctionModel)length, (ObjectFunctionModel)Functions.same(Integer.class));
        assertEquals(3, either.getResult("fig"));
        assertEquals(7, either.getResult(7));
        assertThrows(RuntimeException.class, () -> either.getResult(1.5));

        // a word is marked when it is in the set; only changes of words reach its listeners
        StaticSetModel<Object> marked = new StaticSetModel<Object>(Spaces.anything);
        // The null test selects the branch: for a null word the result is the fixed false, and any
        // other word is checked for membership in marked.
        ObjectFunctionModel<String, Boolean> markedWord = new ChoiceFunction<String, Boolean>(
                new IsNullFeature<String>(same), Functions.<String, Boolean>fixed(false), new AffinityFeature<Object>(marked));
        Recorder changes = new Recorder();
        markedWord.addObjectChangesListener(changes);
        marked.addObject("fig");
        marked.addObject(7);
        assertEquals("~fig", changes.take());
        assertTrue(markedWord.getResult("fig"));
        // The null case has to come out false through the fixed branch, without asking the set
        // about null.
        assertFalse(markedWord.getResult("kiwi") || markedWord.getResult(null));
    }

    @Test
    void omeaDataBecomeFunctionModelsOnceFetched() throws Exception {
        // try-with-resources shuts the served remote down after the test, even when an assertion
        // fails.
        try (Remote remote = new Remote().serve(filledMemory())) {
            final ObjectCacheContext cache = new ObjectCacheContext(remote.context("ann"));
            final Recorder changes = new Recorder();
            // The path starts at the object itself, follows the mentor reference and ends at the
            // name attribute; toString names only its first step.
            final PathFunction path = new PathFunction(OmeaFunctions.self(PERSON), OmeaFunctions.reference(PERSON, "mentor"),
                    OmeaFunctions.attribute(PERSON, "name"));
            assertEquals("PathFunction(self)", path.toString());
            // The converter, its static set and all five models are created and first read on the
            // event thread; only the finished list of models comes back to the test thread.
            List<ObjectFunctionModel<OmeaObjectId, ?>> functions = Swing.call(() -> {
                OmeaToObjectFunctionConverter converter = Functions.converter(
                        OmeaModels.createStaticSet(cache, "person", Arrays.asList(p(10), p(11), p(12))), cache);
                ObjectFunctionModel<OmeaObjectId, String> name = converter.attribute("name", String.class);
                name.addObjectChangesListener(changes);
                // Right after creation nothing is cached, so the name of p(10) is UNAVAILABLE;
                // once it is fetched, the listener receives a ~ token for p(10).
                assertEquals(UNAVAILABLE, assertThrows(ResultUnavailableException.class, () -> name.getResult(p(10))).getVariant());
                return Arrays.asList(name, converter.key(Long.class), converter.reference("mentor"),
                        converter.convert(path, String.class),
                        new OmeaPoolFunctionGenerator(PERSON, cache).convert(OmeaFunctions.attribute(PERSON, "name"), String.class));
            });
            // Waiting for the change event means the first fetch has arrived before values are
            // read; resultOf still retries for objects fetched later.
            Swing.waitFor(() -> changes.take().contains("~" + p(10)));
            assertEquals("Ann", resultOf(functions.get(0), p(10)));
            assertEquals(11L, resultOf(functions.get(1), p(11)));
            assertEquals(p(10), resultOf(functions.get(2), p(12)));
            assertEquals("Ann.Tom.bob", resultOf(functions.get(3), p(11)));
            assertEquals("Pia", resultOf(functions.get(4), p(12)));
            // An id absent from the served data gives NOT_EXIST, which resultOf rethrows at once
            // instead of retrying.
            assertEquals(NOT_EXIST, assertThrows(ResultUnavailableException.class, () -> resultOf(functions.get(0), p(99))).getVariant());
        }
    }

    /** The result once the objects it reads have been fetched. */
    static Object resultOf(final ObjectFunctionModel<OmeaObjectId, ?> function, final OmeaObjectId id) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 seconds in all, well inside the class's 60-second
        // timeout.
        for (int i = 0; i < 200; i++) {
            Object[] result = Swing.call(() -> {
                try {
                    // Wrapping the result in a one-element array lets a genuine null result be
                    // told apart from null meaning not fetched yet.
                    return new Object[] {function.getResult(id)};
                } catch (ResultUnavailableException e) {
                    // Only UNAVAILABLE means retry; any other variant escapes Swing.call and
                    // reaches the caller, as the NOT_EXIST assertion relies on.
                    if (e.getVariant() != UNAVAILABLE)
                        throw e;
                    return null;
                }
            });
            if (result != null)
                return result[0];
            Thread.sleep(50);
        }
        throw new AssertionError("no result for " + id);
    }
}
