/*
 * Maps a two-part primary key onto SQL, where each key value is a PairPool.Id that combines two
 * object ids. It splits the key into a left and a right SQLReference and hands each half to that
 * reference, or to the key mapper of the table it points to. Reads take the left columns and then
 * the right ones from a single shared row index, and writes format the halves in the same
 * left-then-right order. Each query-building method first switches the builder to the given table,
 * then opens references, and afterwards closes them and restores the previous alias in reverse
 * order.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.util.Int;

class PairIdentityMapper implements SQLPrimaryKey {

    private final SQLReference left;
    private final SQLReference right;
    /**
     * readValue casts this table's pool to PairPool, so the table must be backed by a pair pool.
     */
    private SQLTable sqlTable;


    public PairIdentityMapper(SQLTable sqlTable, SQLReference left, SQLReference right) {
        this.sqlTable = sqlTable;
        this.left = left;
        this.right = right;
    }

    //------------------------------------------------------
    // Interface torn.omea.framework.server.sql.SQLPrimaryKey
    //------------------------------------------------------

    public void isNull(SQLQueryBuilder builder, String table) {
    }

    /**
     * Left is read before right, and both advance the same Int, so this order must match columns()
     * and aliasColumns(); the pool then turns the two ids into one pair id.
     */
    public Object readValue(Object[] values, Int index) {
        return ((PairPool)sqlTable.getPool()).getObjectId(
                (OmeaObjectId)left.readValue(values,index),
                (OmeaObjectId)right.readValue(values,index)
        );
    }

    public void aliasColumns(SQLQueryBuilder builder) {
        left.aliasColumns(builder);
        right.aliasColumns(builder);
    }

    public String columns() {
        return left.columns()+", "+right.columns();
    }

    public String values(Object value, SQLTarget target, OmeaObjectId object) {

        PairPool.Id id = (PairPool.Id)value;
        // Both halves get null as the owning object, and the result reads "leftValues,
        // rightValues" in the same order as columns().
        return left.values(id.getLeft(),target,null)+", "+right.values(id.getRight(),target,null);

    }

    public String columnsValues(Object value, SQLTarget target, OmeaObjectId object) {

        PairPool.Id id = (PairPool.Id)value;
        return SQLUtils.and(
            left.columnsValues(id.getLeft(),target,null),
            right.columnsValues(id.getRight(),target,null)
        );

    }

    public void isEqual(SQLQueryBuilder builder, String leftTable, OmeaObjectId id) {

        PairPool.Id _id = (PairPool.Id)id;

        // The returned alias is the previous one, which is switched back after the block so
        // callers find the builder's alias unchanged.
        String lastAlias = builder.switchAliasManually(leftTable); {

            builder.append('(');
            isEqual_part(builder,_id.getLeft(),left);
            builder.append(") and (");
            isEqual_part(builder,_id.getRight(),right);
            builder.append(')');

        } builder.switchAliasManually(lastAlias);

    }

    private void isEqual_part(SQLQueryBuilder builder, OmeaObjectId _id, SQLReference part) {

        part.openReference(builder); {
            // Opening the reference moves the current alias to the referenced table, so the
            // comparison runs against that table's own key.
            part.getTargetTable().getKeyMapper().isEqual(builder,builder.getCurrentAlias(),_id);
        } part.closeReference(builder);

    }


    public void isEqual(SQLQueryBuilder builder, String leftTable, String rightTable) {

        String start = builder.switchAliasManually(leftTable); {

            builder.append('(');
            isEqual_part(builder,rightTable,left);
            builder.append(") and (");
            isEqual_part(builder,rightTable,right);
            builder.append(')');

        } builder.switchAliasManually(start);

    }

    private void isEqual_part(SQLQueryBuilder builder, String rightTable, SQLReference part) {

        part.openReference(builder); {

            // lastAlias holds the alias reached from leftTable through this reference; the same
            // reference is then followed from rightTable, and the two target keys are compared
            // alias against alias.
            String lastAlias = builder.switchAliasManually(rightTable); {

                part.openReference(builder); {
                    part.getTargetTable().getKeyMapper().isEqual(
                            builder,
                            lastAlias,
                            builder.getCurrentAlias()
                    );
                } part.closeReference(builder);

            } builder.switchAliasManually(lastAlias);

        } part.closeReference(builder);

    }


    public void isOneOf(SQLQueryBuilder builder, String table, Collection ids) {

        String start = builder.switchAliasManually(table); {

            left.openReference(builder); {

                // leftTable keeps the alias reached through the left reference, and the builder
                // returns to the starting table so the right reference is followed from the same
                // row.
                String leftTable = builder.switchAliasManually(table); {

                    right.openReference(builder); {

                        SQLPrimaryKey leftKey = left.getTargetTable().getKeyMapper();
                        SQLPrimaryKey rightKey = right.getTargetTable().getKeyMapper();

                        boolean needOr = false;
                        builder.append('(');

                        Iterator iterator = ids.iterator();
                        // Each pair becomes a disjunct, so two ids give "(((a) and (b)) or ((c)
                        // and (d)))", where a and c test left keys against the left alias and b
                        // and d test right keys against the right alias.
                        while (iterator.hasNext()) {

                            PairPool.Id id = (PairPool.Id)iterator.next();

                            if (needOr) builder.append(" or ");
                            else needOr = true;

                            builder.append("((");
                            leftKey.isEqual(builder,leftTable,id.getLeft());
                            builder.append(") and (");
                            rightKey.isEqual(builder,builder.getCurrentAlias(),id.getRight());
                            builder.append("))");

                        }

                        builder.append(')');


                    } right.closeReference(builder);

                } builder.switchAliasManually(leftTable);

            } left.closeReference(builder);

        } builder.switchAliasManually(start);


    }
}
