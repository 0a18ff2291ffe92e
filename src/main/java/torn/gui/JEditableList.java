/*
 * Lets a list's items be edited in place: a mouse click that the cell editor accepts places the
 * editor's component as a child over that row's cell bounds, and a finished edit reports the
 * editor's value to an EditListener and then removes the component. Editing state lives in
 * editedAtIndex and editorComponent, which setEditorAt sets and removeEditor clears. A selection
 * change or an editor swap ends any running edit first, either committing it or discarding it
 * depending on invokesStopCellEditing.
 */
package torn.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JEditableList extends JList
    implements CellEditorListener 
{
    protected ListCellEditor cellEditor;
    protected Component editorComponent;
    /**
     * Row being edited, or -1 when no editor is shown; removeEditor and editingStopped check for
     * -1 and skip their work.
     */
    protected int editedAtIndex = -1;
    /**
     * When true, an interrupted edit is committed through the editor's stopCellEditing; when
     * false, it is discarded by removing the editor.
     */
    protected boolean invokesStopCellEditing = false;
    /**
     * Shared by every list that is not given another editor.
     */
    protected static final ListCellEditor defaultCellEditor = 
        new DefaultListCellEditor();

    public JEditableList() {
        this( new DefaultListModel() );
    }

    public JEditableList( ListModel model ) {
        super( model );

        setCellEditor( defaultCellEditor );
        addMouseListener( new MouseAdapter() {
            public void mouseClicked( MouseEvent e ) {
                // locationToIndex returns -1 for a click that hits no row, and that case opens no
                // editor.
                int index = locationToIndex( e.getPoint() );
                if( index != -1 
                    && cellEditor.isCellEditable( e ) )
                {
                    setEditorAt( index );
                }
            }
        } );

        // Any selection change ends the current edit.
        addListSelectionListener( new ListSelectionListener() {
            public void valueChanged( ListSelectionEvent e ) {
                editingInterrupted();
            }
        } );
    }

    protected Component prepareCellEditor( int index ) {
        return cellEditor.getListCellEditorComponent(
            this, getModel().getElementAt( index ), true, index
        );
    }

    protected void editingInterrupted() {
        if( this.invokesStopCellEditing ) {
            stopEditing();
        } else if( editedAtIndex != -1 ) {
            removeEditor();
        }
    }

    public void stopEditing() {
        cellEditor.stopCellEditing();
    }

    public void setCellEditor( ListCellEditor newCellEditor ) {
        // The edit is ended while this list is still registered on the old editor, so the editor's
        // stop or cancel event still reaches this list before the registration moves.
        editingInterrupted();

        if( this.cellEditor != null ) {
            this.cellEditor.removeCellEditorListener( this );
        }
        
        this.cellEditor = newCellEditor;
        this.cellEditor.addCellEditorListener( this );
    }

    public void editingStopped( ChangeEvent e ) {
        // The value is reported only when an edit is active, and it is read from the editor before
        // removeEditor resets the row index.
        if( this.editedAtIndex != -1 ) {
            if( this.editListener != null ) {
                this.editListener.valueChanged(
                    editedAtIndex, cellEditor.getCellEditorValue()
                );
            }
            removeEditor();
        }
    }

    public void editingCanceled( ChangeEvent e ) {
        removeEditor();
    }

    
    protected void setEditorAt( int index ) {
        // Any previous editor is dropped without committing, so at most one editor child exists at
        // a time.
        removeEditor();

        this.editedAtIndex = index;
        this.editorComponent = prepareCellEditor( index );
        Rectangle bounds = getCellBounds( index, index );
        editorComponent.setBounds( bounds );
        this.add( this.editorComponent );
        this.editorComponent.requestFocus();

        this.repaint( bounds );
    }

    protected void removeEditor() {
        if( this.editedAtIndex != -1 ) {
            this.remove( this.editorComponent );
            this.editorComponent = null;
            // The repaint uses the edited row's bounds before the index is reset to -1.
            this.repaint( getCellBounds( this.editedAtIndex, this.editedAtIndex ) );
            this.editedAtIndex = -1;
        }
    }

    public void setInvokesStopCellEditing( boolean newValue ) {
        this.invokesStopCellEditing = newValue;
    }

    public boolean getInvokesStopCellEditing() {
        return this.invokesStopCellEditing;
    }


    private EditListener editListener = null;

    public void setEditListener( EditListener newEditListener ) {
        editListener = newEditListener;
    }
    
    public interface EditListener {
        void valueChanged( int index, Object value );
    }
}
