/*
 * Table column model over row objects of type O, where each column pairs display settings with a
 * function that computes the cell value from the row object. Columns are appended by the add
 * overloads and addressed by zero-based position in insertion order, and every per-column getter
 * and getContent or setContent delegates to the column at that position. Each added function gets
 * the shared ObjectChangesSupport registered as one of its listeners, and that same support also
 * holds this model's own listeners. Each function's transfers are added to those this model
 * tracks.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellRenderer;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectColumnModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class DefaultColumnModel<O> extends ObjectTransferSupport implements ObjectColumnModel<O>
{
    /**
     * Immutable holder for one column's settings; each field is fixed at construction.
     */
    private static final class Column<O>
    {
        private final String name;
        public String getName() { return name; }

        /**
         * The overloads that take no widths store -1 for all three; this class never interprets
         * the values and only returns them.
         */
        private final int minWidth;
        private final int preferredWidth;
        private final int maxWidth;
        private final ObjectFunctionModel<O, ?> function;
        /**
         * Null when the column was added through an overload without a renderer.
         */
        private final TableCellRenderer renderer;
        private final Class columnClass;

        private Column(String name, int minWidth, int preferredWidth, int maxWidth, ObjectFunctionModel<O, ?> function,
            TableCellRenderer renderer, Class columnClass)
        {
            this.name = name;
            this.minWidth = minWidth;
            this.preferredWidth = preferredWidth;
            this.maxWidth = maxWidth;
            this.function = function;
            this.renderer = renderer;
            this.columnClass = columnClass;
        }

        public int getMinWidth() { return minWidth; }
        public int getPreferredWidth() { return preferredWidth; }
        public int getMaxWidth() { return maxWidth; }

        public Class getColumnClass() { return columnClass; }

        public ObjectFunctionModel<O, ?> getFunction() { return function; }
        public TableCellRenderer getRenderer() { return renderer; }
    }

    /**
     * A column's position in this list is its column number for every getter below.
     */
    private final List<Column<O>> columns = new ArrayList<Column<O>>(4);
    private final ObjectChangesSupport<O> changesSupport;

    public DefaultColumnModel(ObjectSpace space)
    {
        changesSupport = new ObjectChangesSupport<O>(space);
    }

    // -------------------------------------------------------------------------

    public <C> void add(String name, ObjectFunctionModel<O, C> function, TableCellRenderer renderer,
        Class<C> columnClass)
    {
        add(name, -1, -1, -1, function, renderer, columnClass);
    }

    public <C> void add(String name, ObjectFunctionModel<O, C> function, Class<C> columnClass)
    {
        add(name, -1, -1, -1, function, null, columnClass);
    }

    public <C> void add(String name, int minWidth, int preferredWidth, int maxWidth, ObjectFunctionModel<O, C> function,
        Class<C> columnClass)
    {
        add(name, minWidth, preferredWidth, maxWidth, function, null, columnClass);
    }

    public <C> void add(String name, int minWidth, int preferredWidth, int maxWidth, ObjectFunctionModel<O, C> function,
        TableCellRenderer renderer, Class<C> columnClass)
    {
        // Appending keeps earlier column numbers unchanged; a new column always gets number
        // getColumnCount() before the call.
        columns.add(new Column(name, minWidth, preferredWidth, maxWidth, function, renderer, columnClass));
        // The shared change support becomes a listener of the function, so objects changed through
        // any column's function are reported via this model's listener list.
        function.addObjectChangesListener(changesSupport);
        // The function's transfers are added to those this model tracks, so its transfer state
        // covers every added column.
        useAnotherTransfers(function);
    }

    // -------------------------------------------------------------------------

    public int getColumnCount()
    {
        return columns.size();
    }

    public String getColumnName(int number)
    {
        // A number outside 0 to getColumnCount()-1 throws IndexOutOfBoundsException from the list,
        // as in every per-column getter here.
        return (columns.get(number)).getName();
    }

    public int getColumnMinWidth(int number)
    {
        return (columns.get(number)).getMinWidth();
    }

    public int getColumnPreferredWidth(int number)
    {
        return (columns.get(number)).getPreferredWidth();
    }

    public int getColumnMaxWidth(int number)
    {
        return (columns.get(number)).getMaxWidth();
    }

    public Class getColumnClass(int number)
    {
        return (columns.get(number)).getColumnClass();
    }

    public boolean isColumnEditable(int number)
    {
        return ((columns.get(number)).getFunction()).isEditable();
    }

    public Object getContent(O object, int number) throws ResultUnavailableException
    {
        // The function computes the value on demand; ResultUnavailableException from it propagates
        // to the caller unchanged.
        return ((columns.get(number)).getFunction()).getResult(object);
    }

    /**
     * Writes through the column's function via updateResult; isColumnEditable reports that
     * function's isEditable, but this method does not consult it first.
     */
    public void setContent(O object, int number, Object value)
    {
        ((columns.get(number)).getFunction()).updateResult(object, value);
    }

    public TableCellRenderer getColumnRenderer(int number)
    {
        return (columns.get(number)).getRenderer();
    }

    public ObjectFunctionModel<O, ?> extractColumn(int number)
    {
        return (columns.get(number)).getFunction();
    }

    // -------------------------------------------------------------------------

    public void fireObjectChanged(O object)
    {
        // Lets code outside the column functions report a change to this model's listeners by the
        // same route as the functions do.
        changesSupport.objectChanged(object);
    }

    public void fireAllObjectsChanged()
    {
        changesSupport.allObjectsChanged();
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}
