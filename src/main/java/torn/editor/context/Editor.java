/*
 * Contract an EditContext drives: it reads the item, type and content, replaces or clears content,
 * and listens for content changes to track edits.
 */
package torn.editor.context;

import javax.swing.event.ChangeListener;

public interface Editor {

  public String            getContentType();

  public Object            getEditedItem();

  public Object            getContent();

  public void              setContent(Object itemID, Object newContent);

  public void              clearContent();

  /**
   * Zmena id hodnoty je taktiez Zmenou obsahu!.
   */
  public void              addContentChangeListener(ChangeListener listener);

  public void              removeContentChangeListener(ChangeListener listener);

  }
