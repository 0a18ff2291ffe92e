/*
 * Receives load failures from EditContext's revoke and reload operations, reported instead of
 * thrown.
 */
package torn.editor.context;

public interface StorageErrorHandler {

  public void              handleStorageError(final Object itemID, final String contentType,
                                              StorageException ex);
  }
