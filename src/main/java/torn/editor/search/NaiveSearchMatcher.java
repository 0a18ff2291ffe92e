/*
 * Finds the first or last place where a fixed pattern occurs in a slice of a char array, by brute
 * force. The pattern is copied once in the constructor and, for case-insensitive search,
 * upper-cased there, so each call to nextMatch only has to upper-case text characters. Direction
 * is fixed per instance.
 */
package torn.editor.search;

import torn.editor.common.Fragment;

public class NaiveSearchMatcher implements SearchMatcher {

    private final char[] pattern;
    private final boolean caseSensitiveSearch;
    private final boolean reverseSearch;

    public NaiveSearchMatcher(String pattern, boolean caseSensitiveSearch, boolean reverseSearch) {
        // Upper-casing the copy here means each comparison below only converts the text character,
        // never the pattern.
        this.pattern = pattern.toCharArray();
        if (!caseSensitiveSearch)
            PackageUtils.toUpperCase(this.pattern);
        this.caseSensitiveSearch = caseSensitiveSearch;
        this.reverseSearch = reverseSearch;
    }

    public Fragment nextMatch(final char[] text, int offset, int length) {
        char c;
        final int end = offset+length;

        if (reverseSearch) {
            // Last start position at which the whole pattern still fits; for text "abcab" (offset
            // 0, length 5) and pattern "ab" it is 3, which matches at once and yields Fragment(3,
            // 2). An empty pattern matches at position length.
            int i = end-pattern.length;

            middle:
            while (i >= offset) {
                for (int j = 0; j < pattern.length; j++) {
                    c = caseSensitiveSearch?text[i+j]:Character.toUpperCase(text[i+j]);
                    if (pattern[j] != c) {
                        i--;
                        continue middle;
                    }
                }
                // Position is reported relative to offset, not to the start of the array.
                return new Fragment(i-offset, pattern.length);
            }

        } else {
            int i = offset;

            middle:
            while (i <= end-pattern.length) {
                for (int j = 0; j < pattern.length; j++) {
                    c = caseSensitiveSearch?text[i+j]:Character.toUpperCase(text[i+j]);
                    if (pattern[j] != c) {
                        i++;
                        continue middle;
                    }
                }
                return new Fragment(i-offset, pattern.length);
            }
        }

        // fragment not found
        return null;
    }
}
