/*
 * Finds the next match within a range of a character array and returns it as a Fragment.
 */
package torn.editor.search;

import torn.editor.common.Fragment;

public interface SearchMatcher
{
	Fragment nextMatch(char[] chars, int offset, int length);
}
