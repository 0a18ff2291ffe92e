/*
 * Binds a flat selector to a JList. The list's own model is wrapped so that its data events are
 * passed on while a flag is raised. A popup handler can be attached as a mouse listener that
 * selects the row under the pointer before showing a menu or acting on a double click. Rows map to
 * objects through getMapper, both for the clicked row and when scrolling a selected object into
 * view.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * Selector implemented by JList.
 */
public class ListSelector<O> extends FlatSelector<O> {
  /**
   * Model przechwytujący zdarzenia z zewnątrz obiektu.
   */
  private class DataModel extends AbstractListModel implements ListDataListener {
    private final ListModel model;

    public DataModel( final ListModel model ) {
      this.model = model;
      // Registers the wrapper on the inner model, so every change to that model reaches the JList
      // through the fire calls below.
      model.addListDataListener( this );
    }

    @Override public Object getElementAt( final int index ) { return model.getElementAt( index ); }

    @Override public int getSize() { return model.getSize(); }

    @Override public void contentsChanged( final ListDataEvent e ) {
      // The flag is true only while the event is passed on to the wrapper's listeners and is
      // cleared right after; additions and removals use the same pattern.
      ignoreSwingRequests = true;
      fireContentsChanged( e.getSource(), e.getIndex0(), e.getIndex1() );
      ignoreSwingRequests = false;
    }

    @Override public void intervalAdded( final ListDataEvent e ) {
      ignoreSwingRequests = true;
      fireIntervalAdded( e.getSource(), e.getIndex0(), e.getIndex1() );
      ignoreSwingRequests = false;
    }

    @Override public void intervalRemoved( final ListDataEvent e ) {
      ignoreSwingRequests = true;
      fireIntervalRemoved( e.getSource(), e.getIndex0(), e.getIndex1() );
      ignoreSwingRequests = false;
    }
  }

  public ListSelector( final JList control, final JComponent pane, final ObjectListModel<O> list,
                       final ObjectSetModel<O> selectable ) {
    super( control, pane, list, selectable );
  }

  /**
   * Wraps whatever model the JList holds when this runs, so the intended model must already be
   * installed on the control.
   */
  @Override protected void initializeDataModel() {
    ( ( JList )control ).setModel( new DataModel( ( ( JList )control ).getModel() ) );
  }

  /**
   * Obsługiwany tylko i wyłącznie jeden menadżer menu.
   */
  boolean wasPopupHandlerSet = false;

  /**
   * Dopisuje do kontrolki mechanizm obsługujący menu kontekstowe.
   * @param popupHandler Menadżer menu kontekstowego.
   */
  @Override public void setPopupHandler( final SelectorPopupHandler<? super O> popupHandler ) {
    // Each call adds another mouse listener, so a second handler is refused; the check runs only
    // when assertions are enabled.
    assert !wasPopupHandlerSet;
    wasPopupHandlerSet = true;
    control.addMouseListener( new MouseAdapter() {
      @Override public void mousePressed( final MouseEvent e ) {
        mouseEvent( ( JList )e.getSource(), e, false );
      }

      @Override public void mouseReleased( final MouseEvent e ) {
        mouseEvent( ( JList )e.getSource(), e, true );
      }

      private void mouseEvent( final JList list, final MouseEvent e, final boolean released ) {
        // locationToIndex gives -1 when the list has no rows; otherwise it gives the nearest row,
        // even for a point below the last cell.
        final int index = list.locationToIndex( e.getPoint() );
        O object = ( index == -1 ) ? null : getMapper().getObject( index );
        if ( ( object == null ) && !popupHandler.isNullAllowed() )
          return;
        // Pressing on a row outside the selection selects it, so a right click on an unselected
        // row targets that row, while a click inside an existing selection keeps it.
        if ( !ListSelector.this.isSelected( object ) )
          setSelectedItem( object );
        // Reads the selection back because the clicked object may not have become selected, and
        // repeats the null check on that result.
        object = getSelectedItem();
        if ( ( object == null ) && !popupHandler.isNullAllowed() )
          return;
        // Both press and release pass through here because platforms differ on which one is the
        // popup trigger; a double click acts only on release, so it is handled once.
        if ( e.isPopupTrigger() ) {
          final JPopupMenu menu = popupHandler.createMenuForObject( object, ListSelector.this, e.getPoint() );
          if ( menu != null )
            showMenuLater( menu, e );
        }
        else
        if ( ( e.getClickCount() == 2 ) && released )
          popupHandler.performDoubleClick( object );
      }
    } );
  }

  /**
   * Zwraca kontrolkę (JList) wybierającą
   * @return Kontrolka (JList) wybierająca
   */
  @Override public JList getControl() {
    return ( JList )super.getControl();
  }

  /**
   * Przewija widok na zaznaczony element, dzięki temu jest on cały czas widoczny.
   * @param item Zaznaczony element.
   */
  @Override protected void scrollToSelectedItem( final O item ) {
    final JList list = getControl();
    final int index = getMapper().getIndex( item );
    // An item with no row has no cell bounds to scroll to.
    if ( index != -1 )
      list.scrollRectToVisible( list.getCellBounds( index, index ) );
  }
}
