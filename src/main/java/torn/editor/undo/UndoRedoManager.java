package torn.editor.undo;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

import torn.gui.EventDispatchers;
import torn.util.ListenerList;

/**
 * An undo/redo manager that also manages coalescing of
 * sequences of single-event UndoableEvents into CompoundEdits.
 */
public class UndoRedoManager implements UndoableEditListener
{

  private final ArrayList editList = new ArrayList(); // CompoundEdit[]
  private int activeEditIndex = -1; // Index of CompoundEdit being processed
  private long lastEditEventTimestamp = 0; // Time stamp of last UndoableEditEvent

  // coalesceUndoableEdits configuration parameters
  private int maxUndoItems = 20; // Maximum number of items to keep undo queue
  private int coalesceUndoableEditsThreshold = 250; // Delta-time below which we coalesce

  private boolean merge;

  public void setMerge(boolean merge)
  {
    this.merge = merge;
    CompoundEdit compoundEdit = (activeEditIndex == -1) ? null :
      (CompoundEdit) editList.get(activeEditIndex);
    if ((compoundEdit != null) && (compoundEdit != null) && compoundEdit.isInProgress())
    {
      compoundEdit.end();
    }
  }

  private void removeEdit(int i)
  {
    ((CompoundEdit) editList.get(i)).die();
    editList.remove(i);
  }

  public void undoableEditHappened(UndoableEditEvent e)
  {
    boolean couldUndo = canUndo(); // Get undo/redo state
    boolean couldRedo = canRedo();
    int i;

    // Remove CompoundEdits after the active one.
    for (i = editList.size() - 1; i > activeEditIndex; i--)
    {
      removeEdit(i);
    }

    // Get or create (and add) the currently active CompoundEdit.

    // Join UndoableEdits within a CompoundEdit if they occur within a threshold
    // time of each other.
    long now = System.currentTimeMillis(); // Get the current time
    // grab the currently being-merged into CompoundEdit
    CompoundEdit compoundEdit = (activeEditIndex == -1) ? null :
      ((CompoundEdit) (editList.get(activeEditIndex)));
    if ((compoundEdit == null) || (!compoundEdit.isInProgress()) ||
      ((!merge) && (now - lastEditEventTimestamp > coalesceUndoableEditsThreshold)))
    {
      // ok, that one is done, reeeally end it
      if ((compoundEdit != null) && compoundEdit.isInProgress())
      {
        compoundEdit.end();
      }
      activeEditIndex++;
      compoundEdit = new CompoundEdit();
      editList.add(compoundEdit);
    }
    // Add this UndoableEdit to the CompoundEdit
    compoundEdit.addEdit(e.getEdit());
    lastEditEventTimestamp = now;

    // Remove the oldest UndoableEdit if limit on UndoManager has been reached.
    if (editList.size() > maxUndoItems)
    {
      // removing from the beginning, so adjust the active index
      removeEdit(0);
      activeEditIndex--;
    }

    // Fire only if one of undo/redo state changes.
    if (couldRedo || !couldUndo)
    {
      fireStateChanged();
    }
  }


  public boolean canUndo()
  {
    return activeEditIndex >= 0;
  }

  public boolean canRedo()
  {
    return activeEditIndex < editList.size() - 1;
  }

  /**
   * Discard every edit and reset the undo history.
   */
  public void clear()
  {
    for (int i = editList.size() - 1; i >= 0; --i)
    {
      removeEdit(i);
    }
    activeEditIndex = -1;
    fireStateChanged();
  }


  /**
   * Undo the action performed most recently.
   */
  public void undo() throws CannotUndoException
  {
    if (!canUndo())
    {
      throw new CannotUndoException();
    } else

    {
      CompoundEdit compoundEdit = (CompoundEdit) editList.get(activeEditIndex);
      // an edit still in progress has to be ended before it can be undone
      if (compoundEdit.isInProgress())
      {
        compoundEdit.end();
      }
      compoundEdit.undo();
      activeEditIndex--;
      fireStateChanged();
    }
  }

  /**
   * Redo the next logical action
   */
  public void redo() throws CannotRedoException
  {
    if (!canRedo())
    {
      throw new CannotRedoException();
    } else
    {
      activeEditIndex++;
      CompoundEdit compoundEdit = (CompoundEdit) editList.get(activeEditIndex);
      // an edit still in progress has to be ended before it can be redone
      if (compoundEdit.isInProgress())
      {
        compoundEdit.end();
      }
      compoundEdit.redo();
      fireStateChanged();
    }
  }

  /**
   * Return the limit for coalescing edits in milliseconds.   Undoable edits
   * that are separated by less than this many milliseconds
   * will be grouped together on undo/redo.
   */
  public int getCoalesceUndoableEditsThreshold()
  {
    return coalesceUndoableEditsThreshold;
  }

  /**
   * Set the limit for coalescing edits in milliseconds.   Undoable edits
   * that are separated by less than this many milliseconds
   * will be grouped together on undo/redo.
   */
  public void setCoalesceUndoableEditsThreshold(int value)
  {
    if (value < 0)
    {
      throw new IllegalArgumentException();
    }
    coalesceUndoableEditsThreshold = value;
  }

  /**
   * Get maximum number of undo items.  Events are dropped if
   * more than this number of items have been added.
   */
  public int getMaxUndoItems()
  {
    return maxUndoItems;
  }

  /**
   * Set maximum number of undo items.  Events are dropped if
   * more than this number of items have been added.
   */
  public void setMaxUndoItems(int value)
  {
    if (value < 1)
    {
      throw new IllegalArgumentException();
    }
    if (maxUndoItems == value)
    {
      return;
    }
    maxUndoItems = value;
    int numDrop = editList.size() - maxUndoItems;
    if (numDrop > 0)
    {
      activeEditIndex -= numDrop;
      if (activeEditIndex < -1)
      {
        // clear everything out.
        clear();
      } else
      {
        for ( ; --numDrop >= 0; )
        {
          removeEdit(0);
        }
      }
      fireStateChanged(); // If any change happened.
    }
  }

// ==========================================================================================
//  events
// ==========================================================================================

  protected ListenerList listenerList = new ListenerList();

  public void addChangeListener(ChangeListener l)
  {
    listenerList.add(l, ChangeListener.class);
  }

  public void removeChangeListener(ChangeListener l)
  {
    listenerList.remove(l, ChangeListener.class);
  }

  /**
   * ChangeEvent constructed only when there are listeners
   */
  protected void fireStateChanged()
  {
    if (!listenerList.isEmpty())
    {
      listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher,
                                 ChangeListener.class, new ChangeEvent(this));
    }
  }
}
