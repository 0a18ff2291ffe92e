/*
 * Maps a reference slot of a table's pool onto a single foreign-key column that points at the
 * simple-keyed table of the referenced pool, and writes its SQL through a shared SQLQueryBuilder.
 * The column takes part in select, insert and update text: columns() gives its name and values()
 * gives the referenced key's SQL value, both through the target table's key mapper. The target
 * table is resolved from the owner by the referenced pool on every call. The open methods push an
 * alias and start an exists subquery that ends in " and ", so the caller appends a condition and
 * must then call the matching close method.
 */
package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

class ReferenceToSimpleTable implements SQLReference {

    private final String columnName;
    /**
     * Name of the pool slot, used to find the referenced pool.
     */
    private final String slot;
    private final boolean partOfPrimaryKey;

    public boolean isPartOfPrimaryKey() {
        return partOfPrimaryKey;
    }

    private SQLTable sqlTable;

    public ReferenceToSimpleTable(
            SQLTable sqlTable,
            String columnName,
            String slot,
            boolean partOfPrimaryKey
    ) {

        this.sqlTable = sqlTable;
        this.columnName = columnName;
        this.slot = slot;
        this.partOfPrimaryKey = partOfPrimaryKey;

    }

    /**
     * Adds this column under the current alias to the select list and records the referenced
     * pool's key class as its type; that pool must be a SimplePool or the cast fails.
     */
    public void aliasColumns(SQLQueryBuilder builder) {
        builder
            .appendCommaIfNeeded()
            .appendCurrentAlias()
            .append('.')
            .append(columnName);

        builder.appendRequestedColumn(((SimplePool)sqlTable.getPool().getReferencedPool(slot)).getKeyClass());
    }

    /**
     * Decoding is delegated to the target table's key mapper, so the value has the shape of that
     * table's key.
     */
    public Object readValue(Object[] values, Int index) {
        return getTargetTable().getKeyMapper().readValue(values,index);
    }

    /**
     * Unlike the phantom variant, the column name is given here, so the column appears in column
     * lists.
     */
    public String columns() {
        return columnName;
    }

    /**
     * Builds column=<value>; the owning object id is passed on to the key mapper.
     */
    public String columnsValues(Object value, SQLTarget target, OmeaObjectId object) {
        return columnName+'='+getTargetTable().getKeyMapper().values(value,target,object);
    }

    /**
     * Same value as in columnsValues, except that null is passed in place of the owning object id.
     */
    public String values(Object value, SQLTarget target, OmeaObjectId object) {
        return getTargetTable().getKeyMapper().values(value,target,null);
    }

    public void appendIsLike(SQLQueryBuilder builder, String refAlias) {
    }

    //----------------------------------------------------
    // Interface torn.omea.framework.server.sql.SQLReference
    //----------------------------------------------------

    public void executeAdditionalOperation(OmeaObject object) {
        // do nothing
    }

    public SQLTable getTargetTable() {
        // Resolved on each call, not stored.
        return sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot));
    }

    /**
     * Writes table.column = the target key's single value for refTable; the target key mapper must
     * be a SimpleIdentityMapper. With table A and refTable B this gives A.<column>=<key of B>.
     */
    public void isReferenced(SQLQueryBuilder builder, String table, String refTable) {

        builder
                .append(table)
                .append('.')
                .append(columnName)
                .append('=')
                .append(((SimpleIdentityMapper)getTargetTable().getKeyMapper()).getSingleValue(refTable));

    }

    public void isNull(SQLQueryBuilder builder) {
        builder.appendCurrentAlias().append('.').append(columnName).append(" is null");
    }

    /**
     * Produces exists (select <target key> from <target table> <new alias> where <outer
     * alias>.<column>=<key of new alias> and. The alias switch must come first so that the
     * previous alias is the outer row.
     */
    public void openReference(SQLQueryBuilder builder) {

        builder.createAliasAndSwitchTo(this, sqlTable.getPool().getReferencedPool(slot));

        builder
                .indentToRight()
                .append("exists (select ");

        builder.newSelect();

        SQLTable targetTable = sqlTable.getOwner().getTable(sqlTable.getPool().getReferencedPool(slot));
        targetTable.getKeyMapper().aliasColumns(builder);

        builder.append(" from ").append(targetTable.getTableName()).append(' ').appendCurrentAlias();

        builder.append(" where ");

        isReferenced(
                builder,
                builder.getPreviousAlias(),
                builder.getCurrentAlias()
        );

        builder.append(" and ");

    }

    /**
     * Pairs with openReference: it drops the alias that call pushed and closes the exists
     * parenthesis.
     */
    public void closeReference(SQLQueryBuilder builder) {
        builder.destroyAliasAndSwitchToPrevious(this);

        builder.append(')').indentToLeft();

    }

    /**
     * The subquery here runs over this reference's own table, and its column must equal the key of
     * the outer alias. It therefore finds rows that point at the outer object.
     */
    public void openReversedReference(SQLQueryBuilder builder) {

        builder.createAliasAndSwitchTo(this, sqlTable.getPool().getReferencedPool(slot));

        builder
                .indentToRight()
                .append("exists (select ");

        builder.newSelect();

        sqlTable.getKeyMapper().aliasColumns(builder);

        builder.append(" from ").append(sqlTable.getTableName()).append(' ').appendCurrentAlias();

        builder.append(" where ");

        isReferenced(
                builder,
                builder.getCurrentAlias(),
                builder.getPreviousAlias()
        );

        builder.append(" and ");

    }

    /**
     * Pairs with openReversedReference in the same way closeReference pairs with openReference.
     */
    public void closeReversedReference(SQLQueryBuilder builder) {

        builder.destroyAliasAndSwitchToPrevious(this);

        builder.append(')').indentToLeft();

    }
}
