/*
 * Checks queries and functions against an in-memory context filled once and only read. Every
 * fixture query case is selected and compared with its expected ids. Functions are evaluated on
 * sample persons, and queries and functions are printed to a fixed text form. QueryUtils must fold
 * constant queries, and work ids must parse from "person:company" text and format back to it.
 */
package torn.omea.framework.queries;

import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import torn.omea.framework.OmeaFixture;
import torn.omea.framework.core.Query;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.QueryUtils;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.OmeaFixture.*;
import static torn.omea.framework.functions.OmeaFunctions.*;
import static torn.omea.framework.queries.Queries.*;

/** Queries and functions evaluated in memory, and their text. */
class QueriesTest {

    static OmeaFixture.MemoryContext memory;

    @BeforeAll
    static void fillMemory() throws Exception {
        memory = filledMemory();
    }

    @Test
    void everyQueryKindSelectsInMemory() throws Exception {
        // Each case holds its query at index 0; expected(queryCase) gives the ids that select must
        // return.
        List<Object[]> cases = cases(false);
        // a null text, here through a null mentor, matches no template
        cases.add(new Object[] {isLike(pathToAttribute(PERSON, "mentor.name"), "%", true), p(11), p(12), p(13)});
        for (Object[] queryCase : cases) {
            Query query = (Query)queryCase[0];
            // The query's text is the failure message, so a failure names its case.
            assertEquals(expected(queryCase), ids(memory.select(query)), query.toString());
        }
    }

    @Test
    void functionsGiveTheirResults() throws Exception {
        // The key of p(11) is its number, as a long.
        assertEquals(11L, key(PERSON).getResult(memory, p(11)));
        assertEquals(c(2), path(PERSON, "mentor.company").getResult(memory, p(11)));
        assertEquals("Tom", pathToAttribute(PERSON, "mentor.name").getResult(memory, p(11)));
        // p(10) has no mentor, so the path returns null instead of failing.
        assertNull(path(PERSON, "mentor.company").getResult(memory, p(10)));
        assertEquals("x", fixed("x").getResult(memory, p(10)));
    }

    @Test
    void queriesAndFunctionsPrint() {
        assertEquals("self", self(PERSON).toString());
        assertEquals("mentor.key", key(reference(PERSON, "mentor")).toString());
        // These strings fix the printed syntax; changing any query or function toString breaks
        // them.
        assertEquals("person[key!]", isNull(key(PERSON)).toString());
        assertEquals("person(10)", is(p(10)).toString());
        assertEquals("work{person(10):company(1)}", oneOf(java.util.Collections.singleton(w(10, 1))).toString());
        assertEquals("person[(name=bob|!mentor[Y])]",
            or(isEqual(attribute(PERSON, "name"), fixed("bob")), not(access(PERSON, "mentor", all(PERSON)))).toString());
        // Every fixture case must print without the "ERROR" text.
        for (Object[] queryCase : cases(false))
            assertFalse(queryCase[0].toString().contains("ERROR"), queryCase[0].toString());
    }

    @Test
    void fixedQueriesAreFoldedAndIdsParse() throws ParseException {
        // all and none under and fold to always false; none or its negation folds to always true.
        // A query for one id is never folded.
        assertTrue(QueryUtils.isAlwaysFalse(and(all(PERSON), none(PERSON))));
        assertTrue(QueryUtils.isAlwaysTrue(or(none(PERSON), not(none(PERSON)))));
        assertFalse(QueryUtils.isAlwaysFalse(is(p(10))));
        assertEquals(w(10, 1), QueryUtils.parseId(WORK, "10:1"));
        // "10" lacks the company part and "ten" is not a number, so both are refused with
        // ParseException.
        assertThrows(ParseException.class, () -> QueryUtils.parseId(WORK, "10"));
        assertThrows(ParseException.class, () -> QueryUtils.parseId(PERSON, "ten"));
        // format and parse must be inverses: w(11, 2) becomes "11:2" and is read back again.
        assertEquals("11:2", JavaUtils.format(w(11, 2)));
        assertEquals(w(11, 2), JavaUtils.parse(WORK, "11:2"));
    }
}
