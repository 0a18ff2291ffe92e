/*
 * Base for editors: holds content change listeners in a ListenerList and, on fireContentChanged,
 * sends each one a ChangeEvent whose source is this editor.
 */
package torn.editor.context;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.util.ListenerList;

public abstract class AbstractEditor implements Editor {

  protected ListenerList   listenerList = new ListenerList( );

  public static final String   DEFAULT_CONTENT_TYPE = "DEFAULT_CONTENT_TYPE";

  public void              addContentChangeListener(ChangeListener listener) {
    listenerList.add( listener, ChangeListener.class );
    }

  public void              removeContentChangeListener(ChangeListener listener) {
    listenerList.remove( listener, ChangeListener.class );
    }

  /**
   * An EditContext listens here; its handler casts the event source to Editor and marks the edited
   * item modified.
   */
  protected void           fireContentChanged() {
    listenerList.dispatchEvent( EventDispatchers.changeEventDispatcher, ChangeListener.class,
                                new ChangeEvent( this ) );
    }

  public String            getContentType() {
    return DEFAULT_CONTENT_TYPE;
    }

  }
