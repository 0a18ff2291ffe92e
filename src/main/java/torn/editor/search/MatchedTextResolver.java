/*
 * Declares a lookup returning the match fragments found in a slice of a character array.
 */
package torn.editor.search;

import torn.editor.common.Fragment;

public interface MatchedTextResolver {

    public Fragment[] getMatches(
            char[] text,
            int    offset,
            int    length
    );

}
