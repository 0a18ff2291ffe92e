/*
 * Checks RegexSearchMatcher, built from a pattern, a case-sensitive flag and a backward flag, on
 * the chars from offset 3 for 8 chars of "xx Ab ab aB yy", that is "Ab ab aB"; the Fragment found
 * starts relative to offset 3. Forward, case-insensitive "a." gives "Ab" at 0; backward gives "aB"
 * at 6; case-sensitive "a[a-z]" gives "ab" at 3 either way.
 */
package torn.editor.search;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import torn.editor.common.Fragment;

class RegexSearchMatcherTest {

    private static final char[] TEXT = "xx Ab ab aB yy".toCharArray();

    @Test
    void forwardFindsTheFirstAndBackwardTheLastMatchOfTheRange() throws Exception {
        assertEquals(new Fragment(0, 2), new RegexSearchMatcher("a.", false, false).nextMatch(TEXT, 3, 8));
        assertEquals(new Fragment(3, 2), new RegexSearchMatcher("a[a-z]", true, false).nextMatch(TEXT, 3, 8));
        assertEquals(new Fragment(6, 2), new RegexSearchMatcher("a.", false, true).nextMatch(TEXT, 3, 8));
        assertEquals(new Fragment(3, 2), new RegexSearchMatcher("a[a-z]", true, true).nextMatch(TEXT, 3, 8));
        // backward prefers the last non-empty match
        assertEquals(new Fragment(4, 1), new RegexSearchMatcher("b*", true, true).nextMatch(TEXT, 3, 8));
        assertNull(new RegexSearchMatcher("z", false, true).nextMatch(TEXT, 0, TEXT.length));
        // An unbalanced group fails already when the matcher is built.
        assertThrows(BadSearchPatternException.class, () -> new RegexSearchMatcher("(", false, false));
    }
}
