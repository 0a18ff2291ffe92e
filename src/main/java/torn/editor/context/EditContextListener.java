/*
 * Callback set for EditContext notifications, with one method per EditContextEvent type;
 * whole-context callbacks such as allChangesSaved receive events whose item is null.
 */
package torn.editor.context;

import java.util.EventListener;

public interface EditContextListener extends EventListener {

  public void              itemDeleted(EditContextEvent e);

  public void              itemModified(EditContextEvent e);

  public void              changesSaved(EditContextEvent e);

  public void              allChangesSaved(EditContextEvent e);

  public void              changesRevoked(EditContextEvent e);

  public void              allChangesRevoked(EditContextEvent e);

  public void              itemReloaded(EditContextEvent e);

  public void              allItemsReloaded(EditContextEvent e);

  }
