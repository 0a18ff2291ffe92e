/*
 * Event passed to EditContextListeners: it carries one of eight type codes and an optional item
 * ID, and DISPATCHER maps the code to the matching listener method so a ListenerList can deliver
 * it.
 */
package torn.editor.context;

import java.util.EventObject;

import torn.util.EventDispatcher;

public class EditContextEvent extends EventObject {

  /**
   * The codes must stay contiguous to match the constructor's range check; a new code needs that
   * check widened and a DISPATCHER case added.
   */
  public static final int          ITEM_DELETED = 100;
  public static final int          ITEM_MODIFIED = 101;
  public static final int          CHANGES_SAVED = 102;
  public static final int          ALL_CHANGES_SAVED = 103;
  public static final int          CHANGES_REVOKED = 104;
  public static final int          ALL_CHANGES_REVOKED = 105;
  public static final int          ITEM_RELOADED = 106;
  public static final int          ALL_ITEMS_RELOADED = 107;

  private final int    type;
  private final Object itemID;

  public EditContextEvent(EditContext source, int type) {
    this( source, type, null );
    }

  /**
   * The type codes run from 100 to 107, so the range check accepts exactly the eight constants;
   * itemID may be null for whole-context events such as ALL_CHANGES_SAVED.
   */
  public EditContextEvent(EditContext source, int type, Object itemID) {
    super( source );

    if ( ( type < 100 ) || ( type > 107 ) )
      throw new IllegalArgumentException( );

    this.type = type;
    this.itemID = itemID;
    }

  public int               getType() {
    return type;
    }

  public Object            getItem() {
    return itemID;
    }

  // DISPATCHERS ///////////////////////////////////////////////////////////

  public static final EventDispatcher    DISPATCHER = new EventDispatcher( ) {
      // Casts both arguments, so it must receive only EditContextListeners and EditContextEvents;
      // events built through the constructor never reach the default branch.
      public void          dispatchEvent(Object rawListener, EventObject rawEvent) {
        final EditContextListener     listener = (EditContextListener)rawListener;
        final EditContextEvent        event = (EditContextEvent)rawEvent;
        switch ( event.getType( ) ) {

          case ITEM_DELETED:
            listener.itemDeleted( event );
            break;

          case ITEM_MODIFIED:
            listener.itemModified( event );
            break;

          case CHANGES_SAVED:
            listener.changesSaved( event );
            break;

          case ALL_CHANGES_SAVED:
            listener.allChangesSaved( event );
            break;

          case CHANGES_REVOKED:
            listener.changesRevoked( event );
            break;

          case ALL_CHANGES_REVOKED:
            listener.allChangesRevoked( event );
            break;

          case ITEM_RELOADED:
            listener.itemReloaded( event );
            break;

          case ALL_ITEMS_RELOADED:
            listener.allItemsReloaded( event );
            break;

          default:
            throw new IllegalStateException( );
          }
        }
      };

  }
