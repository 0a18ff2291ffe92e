/*
 * Registry through which participants join or leave coordinated refreshes.
 */
package torn.omea.gui.models;

public interface RefreshmentCoordinator {
  void addParticipant(RefreshmentCoordinationParticipant participant);
  void removeParticipant(RefreshmentCoordinationParticipant participant);
}
