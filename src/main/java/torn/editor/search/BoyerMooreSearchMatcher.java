package torn.editor.search;

import torn.editor.common.Fragment;

/**
 * Boyer-Moore text searching algorithm.
 */
public class BoyerMooreSearchMatcher implements SearchMatcher {

    // the pattern to search for (already in upper case if case insensitive search)
    private final char[] pattern;

    // true if case sensitive match should be used
    private final boolean caseSensitiveSearch;

    // true for reverse direction
    private final boolean reverseSearch;

    // heuristic arrays
    private final int[] skip;
    private final int[] suffix;

    /**
     * Creates a Boyer-Moore text searching instance
     * using both the bad character and the good suffix heuristics.
     *
     * @param pattern a pattern to search for
     * @param caseSensitiveSearch true for case sensitive search
     * @param reverseSearch true to search next occurence backward
     */
    public BoyerMooreSearchMatcher( String pattern, boolean caseSensitiveSearch, boolean reverseSearch ) {
        this.pattern = pattern.toCharArray();

        if ( !caseSensitiveSearch ) {
            PackageUtils.toUpperCase(this.pattern);
        }

        if ( reverseSearch ) {
            PackageUtils.reverse(this.pattern);
        }

        this.caseSensitiveSearch = caseSensitiveSearch;
        this.reverseSearch = reverseSearch;

        skip = generateSkipArray(this.pattern);
        suffix = generateSuffixArray(this.pattern);

    }

    /**
     * Returns the next occurence of the searched string.
     * @param str the char array to search within
     * @param start the index where searching should start
     * @param count the number of characters to search
     * @return the matched fragment relative to <code>start</code>, or null if there is no match
     */
    public Fragment nextMatch( char[] str, int start, int count ) {
        int anchor = reverseSearch ? (start + count - 1) : start;
        int last_anchor = reverseSearch ? (start + pattern.length - 1) : (start + count - pattern.length);
        int pattern_end = pattern.length - 1;
match_loop:
        while ( reverseSearch ? (anchor >= last_anchor) : (anchor <= last_anchor) ) {
            for ( int pos = pattern_end; pos >= 0; pos-- ) {
                int idx = (reverseSearch ? (anchor - pos) : (anchor + pos));
                char ch = caseSensitiveSearch ? str[ idx ] : Character.toUpperCase(str[ idx ]);
                if ( ch != pattern[ pos ] ) {
                    int bad_char = pos - skip[ getSkipIndex(ch) ];
                    int good_suffix = suffix[ pos ];
                    int skip = (bad_char > good_suffix) ? bad_char : good_suffix;
                    anchor += reverseSearch ? -skip : skip;
                    continue match_loop;
                }
            }
            // found match
            int matchPos = reverseSearch ? ( anchor - (pattern.length-1) ) : anchor;
            return new Fragment(matchPos - start, pattern.length);
        }

        // no match found
        return null;
    }

    /**
     * Generate bad character values.
     * @param pattern the string which we search for
     * @return an array where i-th element is the last position in the pattern
     * of a character whose low byte is i
     */
    private static int[] generateSkipArray( char[] pattern ) {
        final int [] skip = new int[ 0x100 ];
        if ( pattern.length == 0 ) {
            return skip;
        }
        int pos = 0;
        do {
            skip[ getSkipIndex(pattern[pos]) ] = pos;
            pos++;
        }
        while ( pos < pattern.length );

        return skip;
    }

    private static final int getSkipIndex( char ch ) {
        return ch & 0xFF;
    }

    /**
     * Compute the good suffix shift table.
     *
     * @param pattern an array to search for
     * @return an array where i-th element is the number of characters to skip
     * in the situation like: there was a matching suffix of length len and a non-matchig char
     * at position len. The i is the position of this non-matching char minus 1, hence i in [0, len-1].
     */
    private static int[] generateSuffixArray( char[] pattern ) {

        int m = pattern.length;
        int j = m + 1;

        int [] suffix = new int[ j ];
        int [] tmp = new int[ j ];
        tmp[ m ] = j;
        for ( int i = m; i > 0; i-- ) {
            for ( ; j <= m && pattern[ i - 1 ] != pattern[ j - 1 ]; j = tmp[ j ] ) {
                if ( suffix[ j ] == 0 )
                    suffix[ j ] = j - i;
            }
            j--;
            tmp[ i - 1 ] = j;
        }

        int k = tmp[ 0 ];
        for ( j = 0; j <= m; j++ ) {
            if ( j > 0 )
                suffix[ j - 1 ] = suffix[ j ] == 0 ? k : suffix[ j ];
            if ( j == k )
                k = tmp[ k ];
        }
        return suffix;
    }

}
