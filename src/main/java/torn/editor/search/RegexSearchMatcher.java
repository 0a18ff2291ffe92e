/*
 * Implements SearchMatcher with java.util.regex: the pattern is compiled once, and each nextMatch
 * call views the requested char-array slice as a CharSequence. It returns the first match, or in
 * reverse mode the last one, as a Fragment relative to the slice start. One Matcher is kept and
 * reset onto every new slice, so calls on one instance share it.
 */
package torn.editor.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import torn.editor.common.Fragment;

public class RegexSearchMatcher implements SearchMatcher {

    private final Pattern pattern;
    private final boolean reverseSearch;

    private Matcher matcher = null;

    public RegexSearchMatcher(
            String  pattern,
            boolean caseSensitiveSearch,
            boolean reverseSearch
    ) throws BadSearchPatternException {

        try {
            this.reverseSearch = reverseSearch;
            // Without UNICODE_CASE, case-insensitive matching folds only US-ASCII letters.
            final int flags = caseSensitiveSearch ? 0 : Pattern.CASE_INSENSITIVE;
            this.pattern = Pattern.compile(pattern, flags);

        } catch (PatternSyntaxException e) {
            throw new BadSearchPatternException();
        }
    }

    public Fragment nextMatch(char[] text, int offset, int length) {

        int start = -1, end = -1;
        CharSequence sequence = charSequence(text, offset, length);

        if (matcher == null)
            matcher = pattern.matcher(sequence);
        else
            matcher.reset(sequence);

        if (reverseSearch) {
            while (matcher.find()) {
                // Keeps the last non-empty match; an empty one counts only if nothing came before.
                // Example, "a*" on "baa": empty at 0, then 1..3, then empty at 3 is skipped,
                // giving start 1, length 2.
                if (start == -1 || matcher.start() != matcher.end()) {
                    start = matcher.start();
                    end = matcher.end();
                }
            }

        } else {
            if (matcher.find()) {
                start = matcher.start();
                end = matcher.end();
            }
        }

        return start == -1 ? null : new Fragment(start, end-start);
    }

    /**
     * Wraps the array slice without copying; subSequence returns another view, and only toString
     * copies.
     */
    private static CharSequence charSequence(final char[] text, final int offset, final int count) {
        return new CharSequence() {
            public char charAt(int index) {
                return text[offset+index];
            }

            public int length() {
                return count;
            }

            public String toString() {
                return new String(text, offset, count);
            }

            public CharSequence subSequence(int start, int end) {
                return charSequence(text, offset+start, end-start);
            }
        };
    }
}
