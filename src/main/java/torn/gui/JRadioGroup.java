/*
 * Shows a vertical column of radio buttons, one per item and labelled with the item's toString,
 * joined in one ButtonGroup so that only one can be selected. The constructor selects the first
 * item. Selection can be read or set by index or by item. A user click that selects a button
 * notifies the ChangeListeners. Selecting through setSelectedIndex or setSelectedItem fires no
 * action event and so notifies no one. The border is an etched or titled etched frame around an
 * inner margin, and it is rebuilt whenever the frame border is replaced.
 */
package torn.gui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.util.CollectionUtils;

public class JRadioGroup extends JPanel
{
    private static final Insets buttonMargin = new Insets( 0, 0, 0, 0 );
    private static final Border groupMargin = new EmptyBorder( 0, 10, 0, 8);
    private final String title;
    private final Object[] items;
    private final JRadioButton[] buttons;
    
    private final ButtonGroup group = new ButtonGroup();
    
    
    public JRadioGroup( Object[] items ) {
        this( null, items );
    }
    
    
    public JRadioGroup( String title, Object[] items ) {
        super( null );
        this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        
        if( items == null || items.length == 0 ) {
            throw new IllegalArgumentException( "Invalid value for argument - items" );
        }
        
        this.title = title;
        // The copy keeps later changes to the caller's array from affecting setSelectedItem
        // lookups and the values returned by getSelectedItem.
        this.items = (Object[])items.clone();
        this.buttons = new JRadioButton[ items.length ];

        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                JToggleButton source = (JToggleButton)e.getSource();
                // Clicking a radio button that is already selected still fires an action, so
                // listeners hear about it again with no real change.
                if( source.isSelected() ) fireStateChanged();
            }
        };

        for( int i=0; i<items.length; i++ ) {
            JRadioButton button = new JRadioButton( items[ i ].toString() );
            button.addActionListener( buttonListener );
            button.setMargin( buttonMargin );
            buttons[ i ] = button;
            group.add( button );
            add( button );
        }
        // radioGroupBorder is already set here, because instance field initializers run before the
        // constructor body.
        setBorder( createBorder() );
        // Starting with one button selected is what lets the getters find a selection.
        setSelectedIndex( 0 );
    }

        
    private Border createBorder() {
        if( title != null ) {
            return new CompoundBorder(
                BorderFactory.createTitledBorder( 
                    this.radioGroupBorder, title 
                ),
                groupMargin 
            );
        } else {
            return new CompoundBorder( radioGroupBorder, groupMargin );
        }
    }
    
    
    /**
     * An index outside 0 to items.length - 1 throws ArrayIndexOutOfBoundsException.
     */
    public void setSelectedIndex( int index ) {
        group.setSelected( buttons[ index ].getModel(), true );
    }
    
    
    public void setSelectedItem( Object item ) {
        int index = CollectionUtils.indexOf( items, item );
        // An item that is not found leaves the current selection unchanged, with no exception.
        if( index != -1 ) group.setSelected( buttons[ index ].getModel(), true );
    }

    
    public int getSelectedIndex() {
        for( int i=0; i<buttons.length; i++ ) {
            if( buttons[ i ].getModel().isSelected() ) return i;
        }
        
        // This is reached only if no button is selected.
        throw new InternalError();
    }
    

    public Object getSelectedItem() {
        for( int i=0; i<buttons.length; i++ ) {
            if( buttons[ i ].getModel().isSelected() ) return items[ i ];
        }
        
        throw new InternalError();
    }

    
    /**
     * Returning true keeps keyboard focus traversal cycling among this panel's buttons.
     */
    public boolean isFocusCycleRoot() {
        return true;
    }

    
    public void addChangeListener( ChangeListener l ) {
        listenerList.add( ChangeListener.class, l );
    }
    
    
    public void removeChangeListener( ChangeListener l ) {
        listenerList.remove( ChangeListener.class, l );
    }


    protected void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent e = null;
    
        // The listener list holds class and listener pairs, so the loop steps by two from the end.
        // Listeners added last are notified first, and they all share one lazily created event.
        for( int i = listeners.length - 2; 
             i >= 0; i -=2 )
        {        
            if( listeners[ i ] == ChangeListener.class ) {
                if( e == null ) e = new ChangeEvent( this );          
                ( (ChangeListener)listeners[ i + 1 ] ).stateChanged( e );
            }
        }    
    }

    
    public void setEnabled( boolean newValue ) {
        if( newValue == isEnabled() ) return;
        
        super.setEnabled( newValue );
        for( int i=0; i<buttons.length; i++ ) {
            buttons[ i ].setEnabled( newValue );
        }
    }

    
    public void setRadioGroupBorder( Border border ) {
        // The check compares references. Passing the current border object again skips rebuilding
        // the compound border.
        if( JRadioGroup.this.radioGroupBorder != border ) {
            JRadioGroup.this.radioGroupBorder = border;
            setBorder( createBorder() );
        }
    }

    
    public Border getRadioGroupBorder() {
        return JRadioGroup.this.radioGroupBorder;
    }

    
    private Border radioGroupBorder = defaultRadioGroupBorder;
    /**
     * This single default instance is shared by every group.
     */
    private static Border defaultRadioGroupBorder = 
        new EtchedBorder();
}
