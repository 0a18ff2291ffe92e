/*
 * Declares a callback that is handed one matched fragment to show.
 */
package torn.editor.search;

import torn.editor.common.Fragment;

public interface MatchHandler {

    public void showMatchedFragment(Fragment matchedFragment);

}
