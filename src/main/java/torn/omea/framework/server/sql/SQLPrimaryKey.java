/*
 * Key mapping that writes conditions comparing an aliased key with an id, another alias, an id
 * collection, or null.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;

interface SQLPrimaryKey extends SQLSlot {
    public void isEqual(SQLQueryBuilder builder, String myAlias, OmeaObjectId id);
    public void isEqual(SQLQueryBuilder builder, String myAlias, String otherAlias);
	
	public void isOneOf(SQLQueryBuilder builder, String myAlias, Collection ids);
	public void isNull(SQLQueryBuilder builder,String alias);
}
