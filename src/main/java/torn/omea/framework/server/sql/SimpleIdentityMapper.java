package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

/**
 * Performs operations on the surrogate primary ID.
 * That ID is stored in a single sqlColumn.
 */
class SimpleIdentityMapper implements SQLPrimaryKey
  {
  private final String columnName;
  private final SQLTypeHandler handler;
  private SQLTable sqlTable;



  public SimpleIdentityMapper(final SQLTable sqlTable, final String columnName, final SQLTypeHandler handler)
    {
    this.sqlTable = sqlTable;
    this.columnName = columnName;
    this.handler = handler;
    }



  @Override
  public void aliasColumns(final SQLQueryBuilder builder)
    {
    builder.appendCommaIfNeeded();
    builder.append(getSingleValue(builder.getCurrentAlias())); // TABLE_ALIAS.TABLE_PK
    builder.appendRequestedColumn((((SimplePool) sqlTable.getPool()).getKeyClass()));
    } // #aliasColumns(SQLQuery)



  @Override
  public Object readValue(final Object[] values, final Int index)
    {
    final Object key = handler.resolveSQL(values[index.value++]);
    return key == null ? null : ((SimplePool) sqlTable.getPool()).getObjectId(key);
    } // #readValue(Object[], Int)



  @Override
  public String columnsValues(final Object value,
                              final SQLTarget target,
                              final OmeaObjectId object)
    {
    return columnName + '=' + values(value, target, object);
    } // #columnsValues(Object, SQLTarget, OmeaObjectId)



  /**
   * Not supported by this mapper; always throws.
   */
  public static void appendIsLike(final SQLQueryBuilder builder, final String subTemplate)
    {
    throw new IllegalStateException("SQLTable$SimpleIdentityMapper.appendIsLike");
    } // #appendIsLike(SQLQueryBuilder, String)



  public void executeAdditionalOperation(final OmeaObject nativeObject)
    {
    // no-op in that simple case
    } // #executeAdditionalOperation(OmeaObject)



  /**
   * Return single value expression (usually a sqlColumn name), typically to appear on an SQL output list.
   *
   * @param table will be prepended to the expression
   * @return general expression for extracting the primary id
   */
  public String getSingleValue(final String table)
    {
    return table + '.' + columnName;
    } // #getSingleValue(String)



  public static String getSingleValue(final SimplePool.Id id)
    {
    return id.getKey().toString();
    } // #getSingleValue(Id)



  @Override
  public String columns()
    {
    return columnName;
    } // #columns()



  @Override
  public String values(final Object value, final SQLTarget target, final OmeaObjectId object)
    {
    if (value == null) return "NULL";
    final String[] result = new String[]{null};
    final Object key = ((SimplePool.Id) value).getKey();

    handler.formatValue(key, new SQLOutput()
      {
      @Override
      public void putText(final String text)
        {
        result[0] = text;
        }

      @Override
      public void putParameter(final Object value)
        {
        target.addQuestionValueToNextBatch(value);
        result[0] = "?";
        }

      @Override
      public void putClob(final String value)
        {
        // TODO Pewno, powinno byc obsluzone
        }

      @Override
      public void putBlob(final byte[] value)
        {
        // TODO Pewno, powinno byc obsluzone
        }
      }
    );
    return result[0];
    } // #values(Object, SQLTarget, OmeaObjectId)



  @Override
  public void isEqual(final SQLQueryBuilder builder, final String leftTable, final OmeaObjectId id)
    {
    builder.append(getSingleValue(leftTable)).append('=');
    handler.formatValue(((SimplePool.Id) id).getKey(), builder);
    } // #isEqual(SQLQueryBuilder, String, OmeaObjectId)



  @Override
  public void isEqual(final SQLQueryBuilder builder, final String leftTable, final String rightTable)
    {
    builder.append(getSingleValue(leftTable)).append('=').append(getSingleValue(rightTable));
    } // #isEqual(SQLQueryBuilder, String, String)



  /**
   * Implements IN (objects' ids) statement, split into groups of 50 ids joined with "or".
   *
   * @param builder   the builder which will be filled with the SQL
   * @param leftTable the table which will be filtered against the objects
   * @param ids       list of ids to look for
   */
  @Override
  public void isOneOf(final SQLQueryBuilder builder, final String leftTable, final Collection ids)
    {
    boolean addComma = false;
    boolean addOr = false;
    int elementsLeft = 0;
    if (ids.size() > 50) builder.append('(');

    for (final Iterator i = ids.iterator(); i.hasNext(); )
      {
      if (elementsLeft == 0)
        {
        if (addOr) builder.append(" or ");
        addOr = true;
        addComma = false;
        builder.append(getSingleValue(leftTable))
               .append(" in (");
        elementsLeft = 50;
        }

      if (addComma) builder.append(", ");
      addComma = true;

      handler.formatValue(((SimplePool.Id) i.next()).getKey(), builder);
      if (--elementsLeft == 0)
        {
        builder.append(')');
        }
      }
    if (elementsLeft > 0) builder.append(')');
    if (ids.size() > 50) builder.append(')');
    } // #isOneOf(SQLQueryBuilder, String, Collection)



  @Override
  public void isNull(final SQLQueryBuilder builder, final String table)
    {
    builder.append(getSingleValue(table)).append(" is null");
    } // #isNull(SQLQueryBuilder, String)

  } // class SimpleIdentityMapper
