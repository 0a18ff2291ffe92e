/*
 * Maps a value slot to SQL columns: reads it from a row at an offset, writes column names and
 * values.
 */
package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

interface SQLSlot {
	public Object readValue(Object[] columns, Int offset);
	public void aliasColumns(SQLQueryBuilder builder);
	public String columns();
	public String values(Object value, SQLTarget target, OmeaObjectId id);
	public String columnsValues(Object value, SQLTarget target, OmeaObjectId id);
}
