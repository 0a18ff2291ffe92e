/*
 * Checked failure thrown by EditContext's loadContent and storeContent and by the operations that
 * call them.
 */
package torn.editor.context;

public class StorageException extends Exception {

  public StorageException(String msg) {
    super( msg );
    }

  public StorageException(Throwable nested) {
    super( nested );
    }

  public StorageException(String msg, Throwable nested) {
    super( msg, nested );
    }

  }
