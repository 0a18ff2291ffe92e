/*
 * Binds one column of a table to a type handler, turning row values into objects and objects into
 * SQL text for inserts, updates and WHERE fragments. The handler reports its output through
 * SQLOutput callbacks: plain text is inlined, parameters are queued on the target behind "?"
 * placeholders, and clob or blob data is deferred as a separate update that selects this column by
 * the owning object's key.
 */
package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

class SQLAttribute implements SQLSlot {

    public String getColumnName() {
        return columnName;
    }

    public SQLTypeHandler getHandler() {
        return handler;
    }

    private final SQLTable table;
    private final String columnName;
    private final SQLTypeHandler handler;

    public SQLAttribute(SQLTable table, String columnName, SQLTypeHandler handler) {
        this.table = table;
        this.columnName = columnName;
        this.handler = handler;
    }

    public void aliasColumns(SQLQueryBuilder builder) {
        builder
                .appendCommaIfNeeded()
                .appendCurrentAlias()
                .append('.')
                .append(columnName);

        // Registers the expected SQL class for this select column, at the same position that
        // readValue will later read.
        builder.appendRequestedColumn(handler.getSQLClass());

    }

    public String columns() {
        return columnName;
    }

    public Object readValue(Object[] values, Int index) {
        // Consumes exactly one slot and advances the shared index, so the columns read after this
        // one stay aligned.
        return handler.resolveSQL(values[index.value++]);
    }

    public String columnsValues(Object value, final SQLTarget target, final OmeaObjectId object) {
        // A one-element array lets the anonymous callback hand back its text; it stays null when
        // the handler emits only clob or blob data.
        final String[] result = {null};
        handler.formatValue(value,new SQLOutput() {
            public void putText(String result_) {
                result[0]=columnName+'='+result_;
            }
            public void putParameter(Object object) {
                target.addQuestionValueToNextBatch(object);
                result[0]=columnName+"= ?";
            }
            public void putClob(String data) {
                // The large value is not inlined; instead the target gets a query that selects
                // this column by the key of object, paired with the data, so object must identify
                // the row.
                target.updateClobAtEnd(
                    "select "+columnName+" from "+table.getTableName()+
                    " where "+table.getKeyMapper().columnsValues(object,target,object),
                    data
                );
            }

            public void putBlob(byte[] bytes) {
                target.updateBlobAtEnd(
                    "select "+columnName+" from "+table.getTableName()+
                    " where "+table.getKeyMapper().columnsValues(object,target,object),
                    bytes
                );
            }
        });
        return result[0];
    }

    public String values(Object value, final SQLTarget target, OmeaObjectId object) {

        final String[] result = {null};

        handler.formatValue(value,new SQLOutput() {
            public void putText(String data) {
                result[0]=data;
            }
            public void putParameter(Object object) {
                target.addQuestionValueToNextBatch(object);
                result[0]="?";
            }
            public void putClob(String data) {
                result[0] = SQLTypeHandlers.NULL; // written at the end, as on update
                // Passes the data back through columnsValues so that its clob branch queues the
                // deferred write keyed by object; the fragment it returns is discarded.
                columnsValues(data, target, object);
            }
            public void putBlob(byte[] bytes) {
                result[0] = SQLTypeHandlers.NULL;
                columnsValues(bytes, target, object);
            }
        });

        return result[0];
    }

}
