/*
 * Maps the objects of one pool to a single SQL table. Slots are registered once each, in order,
 * with column mappers, and exactly one primary-key mapper is set. The select builder, row decoding
 * and the update, insert and delete builders all walk the same insertion-ordered slot map, so a
 * select lists its columns in the order readObjectFromRow consumes them. Reference slots flagged
 * as part of the primary key are skipped in every walk because the key mapper covers their
 * columns. Statements go to an SQLTarget as batch entries, and an optional extension can filter
 * rows, override or suppress slot values and add extra SQL.
 */
package torn.omea.framework.server.sql;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.util.Int;

public class SQLTable {
    private final OmeaPool pool;

    public OmeaPool getPool() {
        return pool;
    }

    private final String tableName;
    private final SQLTableExtension extension;

    /**
     * Slot name to SQLSlot, kept in registration order; that order fixes the column order in
     * selects, inserts and row reading.
     */
    private LinkedHashMap slotsMappings = new LinkedHashMap();
    /**
     * Assigned once through mapCustomIdentity; every builder and readObjectFromRow dereferences
     * it, so a key must be mapped before any of them runs.
     */
    private SQLPrimaryKey keyMapper = null;

    public SQLDatabase getOwner() {
        return owner;
    }

    private SQLDatabase owner = null;

    /**
     * The assertion allows a single assignment; the generic, timestamp, date, largeText and
     * largeBytes mappings call owner, so it must be set before them.
     */
    void setOwner(SQLDatabase owner) {
        assert (this.owner == null);
        this.owner = owner;
    }

    public SQLTable(OmeaPool pool, String tableName) {
        this(pool, tableName, null);
    }

    public SQLTable(OmeaPool pool, String tableName, SQLTableExtension extension) {
        this.pool = pool;
        this.tableName = tableName;
        this.extension = extension;
    }

    /**
     * Key columns come first, then each non-key slot in map order; readObjectFromRow must read in
     * exactly this order, so changes here need matching changes there.
     */
    public SQLQueryBuilder getSQLQueryBuilderForRead() {
        SQLQueryBuilder queryBuilder = new SQLQueryBuilder(this);

        queryBuilder.append("select ");

        keyMapper.aliasColumns(queryBuilder);
        for (Iterator i = slotsMappings.values().iterator(); i.hasNext();) {
            SQLSlot mapper = (SQLSlot)i.next();
            if (mapper instanceof SQLReference && ((SQLReference)mapper).isPartOfPrimaryKey()) {
                continue;
            }
            mapper.aliasColumns(queryBuilder);
        }
        // The alias is appended after the table name so the aliased column names produced above
        // resolve against it.
        queryBuilder.append(" from ").append(this.tableName).append(' ').appendCurrentAlias();

        return queryBuilder;
    }

    public SQLQueryBuilder getSQLQueryBuilderForCount() {
        SQLQueryBuilder queryBuilder = new SQLQueryBuilder(this);

        queryBuilder.append("select count(*) from ").append(this.tableName).append(' ')
            .appendCurrentAlias();

        return queryBuilder;
    }

    /**
     * Null when the table has no extension.
     */
    public String getFilter() {
        return (extension != null)? extension.getFilter(): null;
    }

    /**
     * numRead is one position counter shared by every readValue call: the key reads first, then
     * each non-key slot in map order, mirroring getSQLQueryBuilderForRead.
     */
    public OmeaObject readObjectFromRow(Object[] row) throws OmeaException {
        Int numRead = new Int(0);

        OmeaObjectId id = (OmeaObjectId)keyMapper.readValue(row, numRead);
        OmeaObject object = pool.getFactory().createObject(id, true);

        for (Iterator i = slotsMappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry mappingEntry = (Map.Entry)i.next();

            String slot = (String)mappingEntry.getKey();
            SQLSlot mapper = (SQLSlot)mappingEntry.getValue();

            if (mapper instanceof SQLReference && ((SQLReference)mapper).isPartOfPrimaryKey()) {
                continue;
            }

            if (mapper instanceof SQLReference) {
                object.setReference(slot, (OmeaObjectId)mapper.readValue(row, numRead));
            } else {
                object.setAttribute(slot, mapper.readValue(row, numRead));
            }
        }
        // Called only after the id and all slots are set, so signing sees the fully populated
        // object.
        pool.getFactory().signObject(object);

        return object;
    }

    /**
     * A slot is left out when it is read-only in the pool, when it is a primary-key reference,
     * when the extension returns DONT_WRITE_SLOT, or when its mapper returns null.
     * GET_DEFAULT_VALUE, which is also used when there is no extension, takes the value from the
     * object. Any other value from the extension is written as given.
     */
    public void updateOperation(OmeaObject object, SQLTarget target) {
        //  update <tableName>
        //  set <slot1> = <value1>,
        //      <slot2> = <value2>, ...
        //  where <PKslot1> = <value1> and ...

        StringBuffer operation = new StringBuffer(512);
        operation.append("update ").append(this.tableName).append(" set ");

        // Despite its name, this is true once any assignment has been written, and it decides
        // whether the next one needs a comma before it.
        boolean firstSet = false;
        for (Iterator i = slotsMappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry mappingEntry = (Map.Entry)i.next();

            String slot = (String)mappingEntry.getKey();
            if (pool.isSlotReadonly(slot)) {
                continue;
            }

            SQLSlot mapper = (SQLSlot)mappingEntry.getValue();
            if (mapper instanceof SQLReference && ((SQLReference)mapper).isPartOfPrimaryKey()) {
                continue;
            } else {
                Object slotValue;
                if (extension != null) {
                    slotValue = extension.getValueForUpdate(slot);
                } else {
                    slotValue = SQLTableExtension.GET_DEFAULT_VALUE;
                }

                if (slotValue ==  SQLTableExtension.DONT_WRITE_SLOT) {
                    continue;
                } else if (slotValue ==  SQLTableExtension.GET_DEFAULT_VALUE) {
                    slotValue = (mapper instanceof SQLReference)? (Object)object.getReference(slot):
                                                                  (Object)object.getAttribute(slot);
                }

                String item = mapper.columnsValues(slotValue, target, object.getId());
                if (item == null) {
                    continue;
                }

                if (firstSet) {
                    operation.append(SQLUtils.COMMA_SPACE);
                }
                firstSet = true;
                operation.append(item);
            }
        }

        // Extra assignment text from the extension joins the set list like an ordinary slot.
        String extensionUpdate = (extension != null)? extension.getUpdate(): null;
        if (extensionUpdate != null) {
            if (firstSet) {
                operation.append(SQLUtils.COMMA_SPACE);
            }
            firstSet = true;
            operation.append(extensionUpdate);
        }

        // With no assignments the text would read "update t set  where ...", so no statement is
        // queued.
        if (!firstSet) {
            return;
        }

        // The key mapper renders the key columns and their values from the object's id as the
        // where condition.
        operation.append(" where ").append(keyMapper.columnsValues(object.getId(),
                                                                   target,
                                                                   object.getId()));
        target.addBatch(operation.toString());
    }

    /**
     * Columns and values are built in two separate passes, and they line up only if both passes
     * skip the same slots. Each pass skips primary-key references and DONT_WRITE_SLOT. The first
     * pass also skips a slot when columns() returns null, the second when values() returns null,
     * so each mapper must return null from both or from neither.
     */
    public void insertionOperation(OmeaObject object, SQLTarget target) {
        //  insert into <tableName>
        //  ( <slot1>, <slot2>, ... ) values
        //  ( <value1>, <value2>, ... )

        StringBuffer operation = new StringBuffer(512);
        // Key columns always lead the list, so every later item starts with COMMA_SPACE and there
        // is no first-item flag.
        operation.append("insert into ").append(this.tableName).append('(').
            append(keyMapper.columns());

        // Element 0 is extra column text appended after the slot columns, and element 1 is the
        // matching value text appended after the slot values.
        String[] insertExtension = (extension != null)? extension.getInsert(): null;

        for (Iterator i = slotsMappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry mappingEntry = (Map.Entry)i.next();

            String slot = (String)mappingEntry.getKey();

            SQLSlot mapper = (SQLSlot)mappingEntry.getValue();
            if (mapper instanceof SQLReference && ((SQLReference)mapper).isPartOfPrimaryKey()) {
                continue;
            } else {

                // Only DONT_WRITE_SLOT matters here; the value itself is fetched again in the
                // second pass.
                if (extension != null
                    && extension.getValueForInsert(slot) ==  SQLTableExtension.DONT_WRITE_SLOT) {
                    continue;
                }

                String sql = mapper.columns();
                if (sql == null) {
                    continue;
                }

                operation.append(SQLUtils.COMMA_SPACE).append(sql);
            }
        }

        if (insertExtension != null) {
            operation.append(SQLUtils.COMMA_SPACE).append(insertExtension[0]);
        }
        // Key values are emitted first, matching the key columns at the head of the column list.
        operation.append(") values (").
            append(keyMapper.values(object.getId(), target, object.getId()));

        for (Iterator i = slotsMappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry mappingEntry = (Map.Entry)i.next();

            String slot = (String)mappingEntry.getKey();

            SQLSlot mapper = (SQLSlot)mappingEntry.getValue();
            if (mapper instanceof SQLReference && ((SQLReference)mapper).isPartOfPrimaryKey()) {
                continue;
            } else {
                Object slotValue;
                if (extension != null) {
                    slotValue = extension.getValueForInsert(slot);
                } else {
                    slotValue = SQLTableExtension.GET_DEFAULT_VALUE;
                }

                if (slotValue ==  SQLTableExtension.DONT_WRITE_SLOT) {
                    continue;
                } else if (slotValue ==  SQLTableExtension.GET_DEFAULT_VALUE) {
                    slotValue = (mapper instanceof SQLReference)? (Object)object.getReference(slot):
                                                                  (Object)object.getAttribute(slot);
                }

                String values = mapper.values(slotValue, target, object.getId());
                if (values == null) {
                    continue;
                }

                operation.append(SQLUtils.COMMA_SPACE).append(values);
            }
        }

        if (insertExtension != null) {
            operation.append(SQLUtils.COMMA_SPACE).append(insertExtension[1]);
        }
        operation.append(')');

        target.addBatch(operation.toString());
    }

    /**
     * The row is identified only by the key mapper's where condition; no slot or extension is
     * consulted.
     */
    public void deleteOperation(OmeaObject object, SQLTarget target) {
        //  delete from <tableName>
        //  where <PKslot1> = <value1> and ...

        StringBuffer operation = new StringBuffer(64);
        operation.append("delete from ").append(this.tableName);

        operation.append(" where ").append(keyMapper.columnsValues(object.getId(),
                                                                   target,
                                                                   object.getId()));

        target.addBatch(operation.toString());
    }

    public SQLPrimaryKey getKeyMapper() {
        return keyMapper;
    }

    /**
     * Asserts that the slot's pool kind matches the mapper type and that the slot is not already
     * mapped. With assertions disabled, a repeat put replaces the mapper but keeps the slot's
     * original position in the map.
     */
    private void mapCustomSlot(String slot, SQLSlot slotMapper) {
        assert ((slotMapper instanceof SQLReference)? pool.isReference(slot):
                                                      pool.isAttribute(slot));
        Object previous = this.slotsMappings.put(slot, slotMapper);
        assert (previous == null);
    }

    public void mapReference(String slot) {
        // The column is named after the slot.
        mapCustomSlot(slot, new ReferenceToSimpleTable(this, slot, slot, false));
    }

    public void mapReference(String slot, String column) {
        mapCustomSlot(slot, new ReferenceToSimpleTable(this, column, slot, false));
    }

    public void mapPhantom(String slot) {
        // The column is named after the slot.
        mapCustomSlot(slot, new PhantomReferenceToSimpleTable(this, slot, slot, false));
    }

    public void mapPhantom(String slot, String column) {
        mapCustomSlot(slot, new PhantomReferenceToSimpleTable(this, column, slot, false));
    }

    public void generic(final String slot) {
        generic(slot, slot);
    }

    /**
     * owner picks the handler from the attribute class that the pool declares for the slot.
     */
    public void generic(final String slot, String column) {
        mapCustomSlot(slot, new SQLAttribute(this,
                                             column,
                                             owner.handler_generic(pool.getAttributeClass(slot))));
    }

    public void timestamp(final String slot) {
        timestamp(slot, slot);
    }

    public void timestamp(final String slot, String column) {
        mapCustomSlot(slot, new SQLAttribute(this, column, owner.handler_timestamp()));
    }

    public void date(final String slot) {
        date(slot, slot);
    }

    public void date(final String slot, String column) {
        mapCustomSlot(slot, new SQLAttribute(this, column, owner.handler_date()));
    }

    public void largeText(final String slot) {
        largeText(slot, slot);
    }

    public void largeText(final String slot, final String column) {
        mapCustomSlot(slot, new SQLAttribute(this, column, owner.handler_largeText()));
    }

    public void largeBytes(final String slot) {
        largeBytes(slot, slot);
    }

    public void largeBytes(final String slot, final String column) {
        mapCustomSlot(slot, new SQLAttribute(this, column, owner.handler_largeBytes()));
    }

    public void mapAttribute(final String slot, final String column, final SQLTypeHandler handler) {
        mapCustomSlot(slot, new SQLAttribute(this, column, handler));
    }

    /**
     * The assertion permits one key mapping per table.
     */
    private void mapCustomIdentity(SQLPrimaryKey primaryKeyMapping) {
        assert this.keyMapper == null;
        this.keyMapper = primaryKeyMapping;
    }

    public void mapSimpleIdentity(String column, SQLTypeHandler handler) {
        mapCustomIdentity(new SimpleIdentityMapper(this, column, handler));
    }

    /**
     * Both references are registered as ordinary slots, so getReferenceMapper finds them, and are
     * also combined into the pair key mapper.
     */
    public void mapPairIdentity(String targetSlot, String targetColumn,
                                String originSlot, String originColumn) {
        ReferenceToSimpleTable target = new ReferenceToSimpleTable(this, targetColumn, targetSlot,
                                                                   true);
        ReferenceToSimpleTable origin = new ReferenceToSimpleTable(this, originColumn, originSlot,
                                                                   true);
        mapCustomSlot(targetSlot, target);
        mapCustomSlot(originSlot, origin);
        mapCustomIdentity(new PairIdentityMapper(this, target, origin));
    }

    /**
     * Returns null for an unmapped slot; a slot mapped as a reference makes the cast throw
     * ClassCastException.
     */
    public SQLAttribute getAttributeMapper(String slot) {
        return (SQLAttribute)this.slotsMappings.get(slot);
    }

    /**
     * Returns null for an unmapped slot; a slot mapped as an attribute makes the cast throw
     * ClassCastException.
     */
    public SQLReference getReferenceMapper(String slot) {
        return (SQLReference)this.slotsMappings.get(slot);
    }

    public String getTableName() {
        return tableName;
    }

}
