/*
 * Gives every EditContextListener callback an empty body, so a listener can extend this class and
 * override only the save, revoke, reload, delete or modify events it needs.
 */
package torn.editor.context;

/**
 * Not abstract, so an instance can also be used as is, as a listener that ignores every event.
 */
public class EditContextAdapter implements EditContextListener {

  public void              allChangesRevoked(EditContextEvent e) {
    }

  public void              allChangesSaved(EditContextEvent e) {
    }

  public void              allItemsReloaded(EditContextEvent e) {
    }

  public void              changesRevoked(EditContextEvent e) {
    }

  public void              changesSaved(EditContextEvent e) {
    }

  public void              itemDeleted(EditContextEvent e) {
    }

  public void              itemReloaded(EditContextEvent e) {
    }

  public void              itemModified(EditContextEvent e) {
    }

  }
