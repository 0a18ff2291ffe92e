/*
 * Shows the children of one chosen node of an ObjectTreeModel as a flat list. Count, lookup and
 * index queries are delegated to the tree against the current directory, so no copy of the
 * children is kept. Tree insert and remove events are passed on only when their parent matches the
 * directory. A tree content change, or a change of directory, is passed on as a whole-list change.
 */
package torn.omea.gui.models.lists;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.trees.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.utils.JavaUtils;

/**
 * Model listy wykorzystujący drzewo do przechowywania elementów.
 *
 */
public class DirectoryListModel<O> extends AbstractObjectListModel<O> implements ObjectTreeListener {

  private final ObjectTreeModel tree;
  /**
   * Null means no directory has been chosen: the list then reads as empty, and tree insert and
   * remove events are ignored.
   */
  private Object directory;

  public DirectoryListModel(ObjectTreeModel tree, ObjectSpace space) {
    super(space);
    this.tree = tree;
    tree.addObjectTreeListener(this);
  }

  public void setDirectory(Object directory) {
    // The check is by identity, so a distinct but equal directory object still fires a change,
    // while setting the same object fires nothing.
    if (this.directory==directory)
      return;
    this.directory = directory;
    fireContentChanged();
  }

  public Object getDirectory() {
    return directory;
  }


  // ============================================================================================
  //                                     ObjectListModel
  // ============================================================================================

  public int getObjectCount() {
    return directory != null ? tree.getChildCount(directory) : 0;
  }

  @SuppressWarnings("unchecked")
  public O getObject(int index) {
    return directory != null ? (O)tree.getChild(directory, index) : null;
  }

  public int getIndex(Object object) {
    return directory != null ? tree.getChildIndex(directory, object) : -1;
  }


  // ============================================================================================
  //                                  Implement of ObjectTreeListener
  // ============================================================================================

  public void contentChanged() {
    fireContentChanged();
  }

  @SuppressWarnings("unchecked")
  public void objectInserted(Object parent, int index, Object object) {
    // The index is passed on unchanged because list positions are exactly the directory's child
    // positions.
    if (directory != null && JavaUtils.eq(directory, parent))
      fireObjectInserted(index, (O)object);
  }

  @SuppressWarnings("unchecked")
  public void objectRemoved(Object parent, int index, Object object) {
    if (directory != null && JavaUtils.eq(directory, parent))
      fireObjectRemoved(index, (O)object);
  }


}
