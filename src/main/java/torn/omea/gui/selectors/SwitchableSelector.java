/*
 * Shows one wrapped selector at a time inside its own BorderLayout panel, forwarding selection
 * queries and changes to it and re-firing its selection events as its own. With no selector
 * wrapped, the getters return null, zero or the empty set, and the setters do nothing.
 * setWrappedSelector detaches the old selector and announces the loss of its selected object. It
 * then attaches the new one, announces its selected object and puts its pane in the panel. Popup
 * handlers cannot be set on this wrapper.
 */
package torn.omea.gui.selectors;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import torn.omea.gui.models.ObjectTransferModel;

/**
 * Selektor, który deleguje wywołania do wnętrza i pozwala ukryć zawierany.
 */
@SuppressWarnings( { "RawUseOfParameterizedType" } )
public class SwitchableSelector extends AbstractSelector implements
  SelectionListener, SelectedObjectListener
{
  private Selector currentSelector = null;
  private final JPanel pane = new JPanel( new BorderLayout() );

  public JComponent getPane() {
    return pane;
  }

  public JComponent getControl() {
    return ( currentSelector != null ) ? currentSelector.getControl() : null;
  }

  public Object getSelectedItem() {
    return ( currentSelector != null ) ? currentSelector.getSelectedItem() : null;
  }

  public void setSelectedItem( Object item ) {
    if ( currentSelector != null ) currentSelector.setSelectedItem( item );
  }

  public int getSelectedItemCount() {
    return ( currentSelector != null ) ? currentSelector.getSelectedItemCount() : 0;
  }

  public Set getSelectedItems() {
    return ( currentSelector != null ) ? currentSelector.getSelectedItems() : Collections.EMPTY_SET;
  }

  public void setSelectedItems( Collection items ) {
    if ( currentSelector != null ) currentSelector.setSelectedItems( items );
  }

  public ObjectTransferModel getTransferModel() {
    return ( currentSelector != null ) ? currentSelector.getTransferModel() : null;
  }

  public void setWrappedSelector( final Selector selector ) {
    // Passing the selector already wrapped does nothing, so no events are fired.
    if ( currentSelector == selector )
      return;
    if ( currentSelector != null ) {
      currentSelector.removeObjectSelectionListener( this );
      currentSelector.removeSelectionListener( this );
      final Selector oldSelector = currentSelector;
      // Cleared before firing, so listeners that ask for the selection during these events already
      // get the empty results.
      currentSelector = null;
      fireSelectionChanged();
      if ( oldSelector.getSelectedItem() != null )
        fireSelectedObjectChanged( oldSelector.getSelectedItem(), null );
    }
    pane.removeAll();
    if ( selector != null ) {
      // Set before firing so listeners see the new selection; its own events are forwarded only
      // after the listeners below are added.
      currentSelector = selector;
      fireSelectionChanged();
      if ( currentSelector.getSelectedItem() != null )
        fireSelectedObjectChanged( null, currentSelector.getSelectedItem() );
      currentSelector.addObjectSelectionListener( this );
      currentSelector.addSelectionListener( this );
      pane.add( currentSelector.getPane(), BorderLayout.CENTER );
    }
    // The panel is revalidated and repainted even when a selector was only removed, so the emptied
    // panel is shown.
    pane.revalidate();
    pane.repaint();
  }

  public void selectionChanged() {
    fireSelectionChanged();
  }

  public void someSelectionRemoved( Collection items ) {
    fireSomeSelectionRemoved( items );
  }

  public void someSelectionAdded( Collection items ) {
    fireSomeSelectionAdded( items );
  }

  public void selectedObjectChanged( Object previous, Object next ) {
    fireSelectedObjectChanged( previous, next );
  }

  public void setPopupHandler( SelectorPopupHandler popuphandler ) {
    throw new UnsupportedOperationException( "Cannot set popup handler to this selector" );
  }
}
