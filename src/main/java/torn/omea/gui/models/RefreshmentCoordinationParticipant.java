/*
 * Lets a participant supply its refresh query and be told to begin refreshing.
 */
package torn.omea.gui.models;

import torn.omea.framework.core.Query;

public interface RefreshmentCoordinationParticipant
{
  Query getRefreshQuery();

  void startRefreshment();
}
