/*
 * Draws one summary row under a JTable, with one cell per column laid out to match the table's
 * current column widths and order. Each column descriptor is either the SUM marker, another
 * object, or null. A SUM cell shows the total of that model column over rows minRow..maxRow,
 * another object is shown as is, and null leaves the cell empty. Totals are computed lazily in
 * getValueAt and cached in sums. Table model events clear cached totals and notify
 * ChangeListeners, while column model events refresh the widths held in columnSizes. Call dispose
 * to detach the listeners from the table.
 */
package torn.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import javax.swing.CellRendererPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SizeSequence;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import torn.util.Disposable;
import torn.util.ListenerList;

/**
 * A JPanel displaying numeric summaries of table column values,
 * aligned with the columns of the table.
 */
public class JTableSummary extends JPanel
    implements Disposable
{
    /**
     * Compared by identity, so only this exact object, and not another equal string, requests a
     * sum.
     */
    public static final Object SUM = "SUM";
    
    private final JTable table;
    private final Object[] columnDescriptors;
    /**
     * Cached totals indexed by model column; null means the total is not yet computed or was
     * cleared by a model change.
     */
    private final Object[] sums; 
    /**
     * Widths of the view columns. getPosition gives a column's left x as the sum of the widths
     * before it, e.g. widths 50 and 80 place column 1 at x=50.
     */
    private final SizeSequence columnSizes;
    private final CellRendererPane rendererPane = new CellRendererPane();
    
    public JTableSummary( JTable table, Object[] columnDescriptors ) {
        // With a null layout, the only child is the renderer pane, and cells are painted at
        // computed rectangles.
        super( null );
        
        // Copied so that later changes to the caller's array do not alter the summary.
        this.columnDescriptors = (Object[])columnDescriptors.clone();
        sums = new Object[ columnDescriptors.length ];

        if( 
            table != null
            &&
            table.getColumnCount() != columnDescriptors.length 
        ) {
            throw new IllegalArgumentException( 
                "Wrong columns array size, is : " 
                + columnDescriptors.length + " should be : "
                + table.getColumnCount()
            );
        }
        
        this.table = table;

        // dispose removes these same two registrations.
        table.getTableHeader().getColumnModel().addColumnModelListener( tableHandler );
        table.getModel().addTableModelListener( tableHandler );
        
        columnSizes = new SizeSequence( table.getColumnCount() );
        add( rendererPane );
        updatePositions();
        setOpaque( true );
    }

    
    private int height = 16;
    
    public void setPreferredHeight( int value ) {
        if( this.height != value ) {
            this.height = value;
            // super.invalidate is called directly because this class's own invalidate does
            // nothing, so a height change still marks the component invalid before revalidate.
            super.invalidate();
            this.revalidate();
        }
    }
    
    
    public int getPreferredHeight() {
        return height;
    }

    
    // ------------------------------------------------------------
    //
    // Layout and sizing
    //
    // ------------------------------------------------------------

    
    public void doLayout() {
        
    }
    
    
    /**
     * Left empty so that ordinary invalidation does not reach this panel; setPreferredHeight goes
     * through super.invalidate instead.
     */
    public void invalidate() {
    
    }
    
    
    public void validate() {
    
    }
    
    
    public Dimension getPreferredSize() {
        // Width follows the table so the cells line up with its columns; the height is the fixed
        // preferred height.
        return new Dimension( table.getWidth(), height );
    }
    
    
    public Dimension getMinimumSize() {
        return new Dimension( 0, height );
    }
    
    
    public Dimension getMaximumSize() {
        return new Dimension( Integer.MAX_VALUE, height );
    }

    
    // ------------------------------------------------------------
    //
    // Event handling
    //
    // ------------------------------------------------------------
    
    public void dispose() {
        table.getModel().removeTableModelListener( tableHandler );
        table.getTableHeader().getColumnModel().removeColumnModelListener( tableHandler );
    }

    
    private void updateValues() {
        // Clearing every cached total makes the next paint or getSum call recompute them lazily.
        Arrays.fill( sums, null );
        repaint();
        fireStateChanged();
    }


    private void updateValueAt( int column ) {
        // Only SUM columns hold a cached total; for other columns, only listeners are notified.
        if( columnDescriptors[ column ] == SUM ) {
            sums[ column ] = null;
            repaint( getCellRect( column ) );
        }

        fireStateChanged();
    }


    protected Object getValueAt( int column ) {
        Object value = columnDescriptors[ column ];
        
        if( value == SUM ) {
            Object sum = sums[ column ];
            if( sum == null ) {
                sum = calculateSumAt( column );
                sums[ column ] = sum;
            }
            return sum;
        } else {
            return value;
        }
    }

    
    private void updatePositions() {
        TableColumnModel columnModel = table.getTableHeader().getColumnModel();
        // Reads every column width from the header's column model, by view index.
        for( int viewColumn=0; viewColumn<columnDescriptors.length; viewColumn++ ) {
            TableColumn tableColumn = columnModel.getColumn( viewColumn );
            columnSizes.setSize( viewColumn, tableColumn.getWidth() );
        }
        
        repaint();
    }


    private void updatePositions(
        int minViewColumnAffected,
        int maxViewColumnAffected
    ) {
        TableColumnModel columnModel = table.getTableHeader().getColumnModel();
        
        // The range is widened by one column on each side, clamped to the ends. For example, a
        // move from view column 1 to 3 among 6 columns refreshes sizes from column 0 onward and
        // repaints from x of column 0 to the right edge of column 4.
        if( minViewColumnAffected > 0 ) minViewColumnAffected--;
        if( maxViewColumnAffected < columnDescriptors.length-1 ) {
            maxViewColumnAffected++;
        }
        
        for( int viewColumn=minViewColumnAffected; viewColumn<columnDescriptors.length; viewColumn++ ) {
            TableColumn tableColumn = columnModel.getColumn( viewColumn );
            columnSizes.setSize( viewColumn, tableColumn.getWidth() );
        }
        
        int minX = columnSizes.getPosition( minViewColumnAffected );
        int maxX = 
            columnSizes.getPosition( maxViewColumnAffected )
                + columnSizes.getSize( maxViewColumnAffected );
        
        repaint( minX, 0, maxX - minX, getHeight() );
    }

    
    protected Object calculateSumAt( int column ) {
        TableModel model = table.getModel();
        // The summator is chosen by the model's declared column class; a class other than
        // BigDecimal, BigInteger or Integer throws IllegalArgumentException.
        Summator summator = getSummatorForClass( model.getColumnClass( column ) );
        summator.clear();
        // The row range is clamped to the model. With minRow 2, the default maxRow and 5 rows,
        // rows 2 to 4 are summed. An empty model gives a maxRow of -1, so the loop adds nothing
        // and the zero total is returned.
        int minRow = Math.max( 0, this.minRow );
        int maxRow = Math.min( model.getRowCount() - 1, this.maxRow );
        
        Object value;
        for( int row=minRow; row<=maxRow; row++ ) {
            value = model.getValueAt( row, column );
            // Null cells are skipped; other values must match the summator's type, or the cast
            // throws ClassCastException.
            if( value != null ) summator.addValue( value );
        }
        
        return summator.getValue();
    }    

    
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        
        Rectangle clip = g.getClipBounds();
        table.getFont();

        TableCellRenderer renderer = getCellRenderer();
        
        for( int column=0; column<columnDescriptors.length; column++ ) {
            if( columnDescriptors[ column ] == null ) continue;
            Rectangle rect = getCellRect( column );

            // Only cells that meet the clip are rendered, so a partial repaint from updateValueAt
            // renders a single cell.
            if( clip.intersects( rect ) ) {
                Component c = prepareRenderer( renderer, column );
                rendererPane.paintComponent( g, c, this, rect );
            }
        }
    }

    
    public Component prepareRenderer( 
        TableCellRenderer renderer,
        int column
    ) {
        Object value = getValueAt( column );
        
        // The renderer receives the table, not this panel, as its component. The row is fixed at 0
        // and the cell is always unselected and unfocused.
        return renderer.getTableCellRendererComponent(
            table, value, false, false, 0, column
        );
    }

    
    /**
     * Descriptors and sums are indexed by model column, but positions are indexed by view column,
     * so the index is converted; after a column move, the summary cell follows its column.
     */
    private Rectangle getCellRect( int modelColumn ) {
        int viewColumn = table.convertColumnIndexToView( modelColumn );
        
        return new Rectangle(
            columnSizes.getPosition( viewColumn ),
            0,
            columnSizes.getSize( viewColumn ),
            getHeight()
        );
    }

    
    /**
     * Accumulates one column's total. Instances are shared, so clear is called before each
     * summation.
     */
    static abstract class Summator {
        public abstract void addValue( Object value ) throws IllegalArgumentException;
        public abstract Object getValue();
        public abstract void clear();
    }
    

    // indices refer to summatorClasses
    private static Summator getSummatorForClass( Class c ) {
        // The index order follows summatorClasses: 0 is BigDecimal, 1 is BigInteger and 2 is
        // Integer.
        if( c == BigDecimal.class ) return getSummator( 0 );
        if( c == Integer.class ) return getSummator( 2 );
        if( c == BigInteger.class ) return getSummator( 1 );
        
        throw new IllegalArgumentException( "Cannot sum elements of class : " + c.getName() );    
    }
    

    /**
     * Loaded by name on first use; these are the binary names of the nested classes below.
     */
    private static final String[] summatorClasses = {
        "torn.gui.JTableSummary$BigDecimalSummator",
        "torn.gui.JTableSummary$BigIntegerSummator",
        "torn.gui.JTableSummary$IntegerSummator"
    };
        

    /**
     * Holds one lazily created instance per class, shared by all JTableSummary objects.
     */
    private static final Summator[] summatorInstances = 
        new Summator[ summatorClasses.length ];
    
    private static Summator getSummator( int index ) {
        Summator summator = summatorInstances[ index ];
        
        if( summator == null ) {
            try {
                // Class.forName plus newInstance needs a reachable no-argument constructor; any
                // failure is rethrown as a RuntimeException carrying the message.
                summator = (Summator)Class.forName( summatorClasses[ index ] ).newInstance();
            } catch( Exception ex ) {
                throw new RuntimeException( 
                    "Could not instantiate " + summatorClasses[ index ] 
                    + " : " + ex.getMessage()
                );
            }
            
            summatorInstances[ index ] = summator;
        }
        
        return summator;
    }

    
    static final class IntegerSummator extends Summator {    
        private int value = 0;
        
        public void clear() {
            value = 0;
        }
        
        public void addValue( Object addend ) {
            // Uses plain int addition, so a total beyond Integer.MAX_VALUE wraps around.
            value += ((Integer)addend ).intValue();
        }
        
        public Object getValue() {
            return new Integer( value );
        }
    }

    
    static final class BigIntegerSummator extends Summator {
        private static final BigInteger ZERO = BigInteger.valueOf( 0 );
        private BigInteger value = ZERO;
        
        public void clear() {
            value = ZERO;
        }
        
        public void addValue( Object addend ) {
            // BigInteger is immutable, so add returns a new total that is assigned back.
            value = value.add( (BigInteger)addend );
        }
        
        public Object getValue() {
            return value;
        }        
    }

    
    static final class BigDecimalSummator extends Summator {
        private static final BigDecimal ZERO = BigDecimal.valueOf( 0 );
        private BigDecimal value = ZERO;
        
        public void addValue( Object addend ) {
            value = value.add( (BigDecimal)addend );
        }
        
        public Object getValue() {
            return value;
        }        
        
        public void clear() {
            value = ZERO;
        }
    }
    
    // ------------------------------------------------------------
    //
    // Event handling
    //
    // ------------------------------------------------------------
    
    private final class TableHandler
        implements TableModelListener, TableColumnModelListener
    {
        public void columnAdded( TableColumnModelEvent e ) {}
        
        public void columnRemoved( TableColumnModelEvent e ) {}
        
        public void columnMoved( TableColumnModelEvent e ) {
            // A move changes only positions; cached totals stay keyed by model column.
            updatePositions( e.getFromIndex(), e.getToIndex() );
        }
        
        public void columnMarginChanged( ChangeEvent e ) {
            // Any margin change refreshes the widths of all columns.
            updatePositions();
        }
        
        public void columnSelectionChanged( ListSelectionEvent e ) {}

        public void tableChanged( TableModelEvent e ) {
            // Only UPDATE events that name one column reset just that column. Inserts, deletes and
            // updates with TableModelEvent.ALL_COLUMNS (-1) reset every total.
            int column = e.getType() == TableModelEvent.UPDATE ? e.getColumn() : -1;
            
            if( column == -1 ) updateValues(); else updateValueAt( column );
        }
    }
    
    
    private final TableHandler tableHandler = new TableHandler();
    
    /**
     * Created on the first addChangeListener call, so a summary without listeners holds none.
     */
    private ListenerList listenerList = null;

    
    public void addChangeListener( ChangeListener l ) {
        if( listenerList == null ) {
            listenerList = new ListenerList();
        }
        
        listenerList.add( l );
    }
    
    
    public void removeChangeListener( ChangeListener l ) {
        if( listenerList != null ) listenerList.remove( l );
    }
    
    
    /**
     * Fired after every model change, even when no SUM column was affected.
     */
    protected void fireStateChanged() {
        if( listenerList != null ) {
            listenerList.dispatchEvent(
                EventDispatchers.changeEventDispatcher,
                new ChangeEvent( this )
            );
        }
    }

    
    // ------------------------------------------------------------
    //
    // Properties
    //
    // ------------------------------------------------------------


    public Object getSum( int column ) {
        // Only SUM columns have a total; any other column throws IllegalArgumentException.
        if( columnDescriptors[ column ] != SUM ) {
            throw new IllegalArgumentException( "No summary at column : " + column );
        }
        
        return getValueAt( column );
    }
    

    private int minRow = 0,
                maxRow = Integer.MAX_VALUE;

    /**
     * Changing either bound drops all cached totals and notifies listeners.
     */
    public void setMinRow( int value ) {
        if( minRow != value ) {
            minRow = value;
            updateValues();
        }
    }

    
    public void setMaxRow( int value ) {
        if( maxRow != value ) {
            maxRow = value;
            updateValues();
        }
    }    

    
    /**
     * One renderer is shared by every summary unless setCellRenderer replaces it.
     */
    private static final TableCellRenderer defaultCellRenderer =
        new DefaultTableSummaryCellRenderer();
    
    private TableCellRenderer cellRenderer = defaultCellRenderer;
    
    public TableCellRenderer getCellRenderer() {
        return cellRenderer;
    }
    
    
    public void setCellRenderer( TableCellRenderer renderer ) {
        this.cellRenderer = renderer;
        repaint();
    }
}
