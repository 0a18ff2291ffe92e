/*
 * Adapts an object-based selector to Swing's ListSelectionModel so that a JList or JTable shows
 * and edits the selector's selection, with the mapper turning objects into row indices and back.
 * Swing calls that add, remove or set row intervals become object lists passed to the selector's
 * selection methods. The selector's fire overrides widen a pending row range, which SelectionModel
 * flushes as one ListSelectionEvent. While ignoreEvents is set, the overrides only collect rows,
 * so the Swing request that started the change fires a single event afterwards. With auto
 * selection on, SelectionModel also listens to the mapper and refreshes the selection when the
 * list changes.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.AbstractObjectSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * Selectory przetwarzające listę.
 */
public abstract class FlatSelector<O> extends AdvancedSelector<O> {
  /**
   * Mapper wiążący listę elementów ze zbiorem, który wybierają.
   */
  private final ObjectListModel<O> mapper;

  public ObjectListModel<O> getMapper() {
    return mapper;
  }

  /**
   * Implementacja modelu zaznaczenia.
   */
  private class SelectionModel implements ListSelectionModel, ObjectListListener<O> {
    /**
     * Listeners are kept here and notified by fireSelectionUpdate.
     */
    private final List<ListSelectionListener> listeners = new ArrayList<ListSelectionListener>();

    /**
     * The anchor is tracked only here, while the lead is always derived from the selector's
     * selected item.
     */
    private int anchor = -1;
    /**
     * Pending changed-row range, where -1 means nothing is pending; it is reset on each flush.
     */
    private int min = -1;
    private int max = -1;

    public void addListSelectionListener( final ListSelectionListener l ) {
      listeners.add( l );
    }

    public void removeListSelectionListener( final ListSelectionListener l ) {
      // Removing a listener that was never added throws instead of being ignored.
      if ( !listeners.remove( l ) )
        throw new RuntimeException( "Listener has not been registered" );
    }

    private void fireSelectionUpdate() {
      // When no row has been recorded, no event is sent.
      if ( max < 0 || min > max )
        return;
      // The pending range is cleared before listeners run, so rows changed from inside a listener
      // collect into a fresh range.
      final ListSelectionEvent event = new ListSelectionEvent( this, Math.max( min, 0 ), max, valueIsAdjusting );
      max = -1;
      min = -1;
      for ( ListSelectionListener listener: listeners )
        listener.valueChanged( event );
    }

    /**
     * An index of -1 means no row and is skipped. For example, starting from -1/-1, recording 5
     * and then 2 leaves min 2 and max 5.
     */
    private void extendSelectionUpdate( final int index ) {
      if ( index == -1 )
        return;
      min = ( min == -1 ) ? index : Math.min( min, index );
      max = Math.max( max, index );
    }

    /**
     * Records the rows of the current selection so rows that lose selection are repainted too.
     */
    private void checkCurrentSelection() {
      for ( O o: getSelectedItems() )
        extendSelectionUpdate( mapper.getIndex( o ) );
    }

    public void clearSelection() {
      if ( ignoreSwingRequests )
        return;
      checkCurrentSelection();
      // Suppresses flushing in the fire overrides so that the old and new rows go out together in
      // one event below.
      ignoreEvents = true;
      setSelectedItems( Collections.<O>emptySet() );
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    public int getAnchorSelectionIndex() {
      return anchor;
    }

    /**
     * The lead is the row of the selector's single selected item, or -1 when nothing is selected.
     */
    public int getLeadSelectionIndex() {
      final Object selected = getSelectedItem();
      return ( selected == null ) ? -1 : mapper.getIndex( selected );
    }

    /**
     * Computed on each call by scanning the selection through the mapper, so nothing here can go
     * stale.
     */
    public int getMaxSelectionIndex() {
      int max = -1;
      for ( O o: getSelectedItems() )
        max = Math.max( max, mapper.getIndex( o ) );
      return max;
    }

    public int getMinSelectionIndex() {
      int min = Integer.MAX_VALUE;
      for ( O o: getSelectedItems() )
        min = Math.min( min, mapper.getIndex( o ) );
      // A selected object the mapper does not find gives index -1, which then becomes the minimum.
      return ( min == Integer.MAX_VALUE ) ? -1 : min;
    }

    public int getSelectionMode() {
      // The mode follows the selector; setSelectionMode ignores what Swing asks for.
      return isMultipleSelectionEnabled() ? MULTIPLE_INTERVAL_SELECTION : SINGLE_SELECTION;
    }

    boolean valueIsAdjusting = false;

    public boolean getValueIsAdjusting() {
      return valueIsAdjusting;
    }

    /**
     * Marks the inserted rows and shifts the anchor when the insertion lands before it. For
     * example, with anchor 4, inserting 3 rows at 2 moves the anchor to 7, and the event covers
     * rows 2 to 7.
     */
    public void insertIndexInterval( final int index, final int length, final boolean before ) {
      extendSelectionUpdate( index );
      extendSelectionUpdate( index + length - 1 );
      if ( anchor > index || ( anchor == index && before ) ) {
        extendSelectionUpdate( anchor );
        anchor += length;
        extendSelectionUpdate( anchor );
      }
      fireSelectionUpdate();
    }

    public boolean isSelectedIndex( final int index ) {
      return isSelected( mapper.getObject( index ) );
    }

    public boolean isSelectionEmpty() {
      return getSelectedItemCount() == 0;
    }

    /**
     * If the anchor lies below the removed rows, nothing changes; if it lies inside them, it is
     * cleared without an event. Otherwise it moves down by the count of removed rows: anchor 10
     * with rows 3 to 5 removed becomes 7, and the event covers rows 7 to 10.
     */
    public void removeIndexInterval( final int index0, final int index1 ) {
      final int min = Math.min( index0, index1 );
      final int max = Math.max( index0, index1 );
      if ( anchor < min )
        return;
      if ( anchor <= max ) {
        anchor = -1;
        return;
      }
      extendSelectionUpdate( anchor );
      anchor -= ( max - min + 1 );
      extendSelectionUpdate( anchor );
      fireSelectionUpdate();
    }

    /**
     * Besides returning the objects in ascending row order, this sets the anchor to index0 and
     * records the interval as changed.
     */
    private List<O> getObjectsFromInterval( final int index0, final int index1 ) {
      anchor = index0;
      final int min = Math.min( index0, index1 );
      final int max = Math.max( index0, index1 );
      extendSelectionUpdate( min );
      extendSelectionUpdate( max );
      final ArrayList<O> list = new ArrayList<O>( max - min + 1 );
      for ( int i = min; i <= max; i++ )
        list.add( mapper.getObject( i ) );
      return list;
    }

    public void removeSelectionInterval( final int index0, final int index1 ) {
      if ( ignoreSwingRequests )
        return;
      ignoreEvents = true;
      removeSelectedItems( getObjectsFromInterval( index0, index1 ) );
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    public void setSelectionInterval( final int index0, final int index1 ) {
      // The old selection's rows are recorded before replacing it, so deselected rows are included
      // in the event.
      checkCurrentSelection();
      ignoreEvents = true;
      setSelectedItems( getObjectsFromInterval( index0, index1 ) );
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    public void addSelectionInterval( final int index0, final int index1 ) {
      if ( ignoreSwingRequests )
        return;
      ignoreEvents = true;
      addSelectedItems( getObjectsFromInterval( index0, index1 ) );
      ignoreEvents = false;
      fireSelectionUpdate();
    }

    /**
     * Both the previous and the new anchor rows are marked so Swing repaints both.
     */
    public void setAnchorSelectionIndex( final int index ) {
      if ( anchor != -1 )
        extendSelectionUpdate( anchor );
      anchor = index;
      if ( anchor != -1 )
        extendSelectionUpdate( anchor );
      fireSelectionUpdate();
    }

    public void setLeadSelectionIndex( final int index ) {/*intentionally left blank*/}

    public void setSelectionMode( final int selectionMode ) {/*intentionally left blank*/}

    /**
     * When adjusting ends, one event covering every row is sent.
     */
    public void setValueIsAdjusting( final boolean valueIsAdjusting ) {
      final boolean wasAdjusting = this.valueIsAdjusting;
      this.valueIsAdjusting = valueIsAdjusting;
      if ( wasAdjusting && !valueIsAdjusting ) {
        extendSelectionUpdate( 0 );
        extendSelectionUpdate( Integer.MAX_VALUE );
        fireSelectionUpdate();
      }
    }

    /**
     * These list callbacks are registered only while auto selection is on; the changed object, or
     * null for a whole-content change, is passed to updateSelected.
     */
    public void contentChanged( ObjectListModel source ) {
      assert isAutoSelectionEnabled();
      updateSelected( false, null );
    }

    public void objectInserted( ObjectListModel source, int index, O object ) {
      assert isAutoSelectionEnabled();
      updateSelected( false, object );
    }

    public void objectRemoved( ObjectListModel source, int index, O object ) {
      assert isAutoSelectionEnabled();
      updateSelected( false, object );
    }
  }

  /**
   * Uaktualnia model zaznaczenia po podaniu nowego obiektu.
   */
  @Override protected void fireSelectedObjectChanged( final O oldItem, final O newItem ) {
    // The rows of the old and new item are recorded. The event is flushed here only when no
    // SelectionModel call is running; then the super method runs and scrolling to the new item is
    // scheduled.
    if ( oldItem != null )
      selectionModel.extendSelectionUpdate( mapper.getIndex( oldItem ) );
    if ( newItem != null )
      selectionModel.extendSelectionUpdate( mapper.getIndex( newItem ) );
    if ( !ignoreEvents )
      selectionModel.fireSelectionUpdate();
    super.fireSelectedObjectChanged( oldItem, newItem );
    scheduleScrollingToSelectedItem();
  }

  /**
   * Uaktualnia model zaznaczenia po podaniu informacji, że może być zupełnie nowy zbiór elementów.
   */
  @Override protected void fireSelectionChanged() {
    // The selection may have been replaced entirely, so every row is marked.
    if ( !ignoreEvents ) {
      selectionModel.extendSelectionUpdate( 0 );
      selectionModel.extendSelectionUpdate( Integer.MAX_VALUE );
      selectionModel.fireSelectionUpdate();
    }
    super.fireSelectionChanged();
  }

  /**
   * Uaktualnia model zaznaczenia po podaniu, że nowe elementy zostały dodane do zaznaczenia.
   */
  @Override protected void fireSomeSelectionAdded( final Collection<O> items ) {
    // Each added item's row widens the pending range; items that are not in the list give -1 and
    // are skipped.
    for ( final Object item: items )
      selectionModel.extendSelectionUpdate( mapper.getIndex( item ) );
    if ( !ignoreEvents )
      selectionModel.fireSelectionUpdate();
    super.fireSomeSelectionAdded( items );
  }

  /**
   * Uaktualnia model zaznaczenia po podaniu, że nowe elementy zostały usunięte z zaznaczenia.
   */
  @Override protected void fireSomeSelectionRemoved( final Collection<O> items ) {
    // Mirrors the addition case, recording the rows that lost selection.
    for ( final Object item: items )
      selectionModel.extendSelectionUpdate( mapper.getIndex( item ) );
    if ( !ignoreEvents )
      selectionModel.fireSelectionUpdate();
    super.fireSomeSelectionRemoved( items );
  }

  /**
   * When true, Swing clear, add and remove requests are dropped.
   */
  protected boolean ignoreSwingRequests = false;
  /**
   * Set by SelectionModel around its own selection changes so that the fire overrides collect rows
   * without flushing.
   */
  private boolean ignoreEvents = false;
  private FlatSelector<O>.SelectionModel selectionModel;

  protected FlatSelector( final JList control, final JComponent pane, final ObjectListModel<O> mapper,
                          final ObjectSetModel<O> selectable ) {
    // Without a selectable set, every object in the mapper can be selected.
    super( control, pane, ( selectable != null ) ? selectable : new AllElementsSelectable<O>( mapper ) );
    this.mapper = mapper;
    control.setSelectionModel( selectionModel = new SelectionModel() );
    // The listener is added only with auto selection, matching the asserts in SelectionModel's
    // list callbacks.
    if ( isAutoSelectionEnabled() )
      mapper.addObjectListListener( selectionModel );
  }

  protected FlatSelector( final JTable control, final JComponent pane, final ObjectListModel<O> mapper,
                          final ObjectSetModel<O> selectable ) {
    super( control, pane, ( selectable != null ) ? selectable : new AllElementsSelectable<O>( mapper ) );
    this.mapper = mapper;
    control.setSelectionModel( selectionModel = new SelectionModel() );
    if ( isAutoSelectionEnabled() )
      mapper.addObjectListListener( selectionModel );
  }

  /**
   * Wybiera domyślne zaznaczenie.
   * @param prioritizedDefaultObject Preferowany nowy wybany obiekt.
   * @return Domyślny wybrany obiekt.
   */
  @Override protected O defaultObject( O prioritizedDefaultObject ) {
    // The super result comes first. Then the preferred object is used if it is in the list and
    // selectable; otherwise the first selectable row is used. The result is null when auto
    // selection is off or the list is empty.
    final O defaultObject = super.defaultObject( prioritizedDefaultObject );
    if ( defaultObject != null )
      return defaultObject;
    if ( isAutoSelectionEnabled() && mapper.getObjectCount() > 0 ) {
      if ( ( prioritizedDefaultObject != null ) && ( mapper.getIndex( prioritizedDefaultObject ) >= 0 ) &&
           canSelect( prioritizedDefaultObject ) )
        return prioritizedDefaultObject;
      final int s = mapper.getObjectCount();
      for( int i=0; i<s; i++ ) {
        final O object = mapper.getObject( i );
        if ( canSelect( object ) )
          return object;
      }
    }
    return null;
  }

  /**
   * Włącza / wyłącza możliwość odświeżenia zaznaczenia po usunięciu zaznaczonego, bądź aktualnego obiektu.
   * @param autoSelectionEnabled true, jeśli ma być odświeżane
   */
  @Override public void setAutoSelectionEnabled( boolean autoSelectionEnabled ) {
    // Returning early when nothing changes keeps the listener from being added twice or removed
    // when it is absent.
    if ( isAutoSelectionEnabled() == autoSelectionEnabled )
      return;
    super.setAutoSelectionEnabled( autoSelectionEnabled );
    if ( autoSelectionEnabled )
      mapper.addObjectListListener( selectionModel );
    else
      mapper.removeObjectListListener( selectionModel );
  }

  /**
   * Klasa elementów, które mogą być zaznaczone. W tym przypadku wszystkie elementy
   * mogą być zaznaczone
   */
  private static class AllElementsSelectable<O> extends AbstractObjectSetModel<O> implements ObjectListListener<O> {
    /**
     * Membership is presence in this list, and list changes are forwarded as set-model events.
     */
    private final ObjectListModel<O> list;

    public AllElementsSelectable( final ObjectListModel<O> list ) {
      super( Spaces.anything );
      this.list = list;
      // The set registers itself with the list on construction, so it keeps receiving list changes
      // for as long as the list holds it.
      list.addObjectListListener( this );
    }

    @Override public boolean contains( final Object object ) {
      return list.getIndex( object ) != -1;
    }

    @Override public void resetAll() {/*intentionally left blank*/}

    @Override public void startLazyLoading() {/*intentionally left blank*/}

    @Override protected Set<O> createObjects() {
      // The contents are never built as a set, so this method only throws.
      throw new RuntimeException( "Shoult not be internally invoked" );
    }

    public void contentChanged( final ObjectListModel source ) { fireContentChanged(); }
    public void objectInserted( final ObjectListModel source, final int index, final O object ) { fireObjectInserted( object ); }
    public void objectRemoved( final ObjectListModel source, final int index, final O object ) { fireObjectRemoved( object ); }
  }
}
