/*
 * Turns Omea query trees into SQL WHERE text and sends object writes to the SQLTable registered
 * for each pool. The read and count builders start from the table's own select, then
 * addWhereClause adds an optional table filter and the condition that appendSQLCondition builds
 * recursively. Conditions that follow references wrap their SQL between openAliasTree and
 * closeAliasTree, so joined tables get aliases on the builder and lose them again in reverse
 * order. Subclasses supply the database-specific type handlers and case functions.
 */
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.FixedValue;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.Alternative;
import torn.omea.framework.queries.AttributeCompare;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Conjunction;
import torn.omea.framework.queries.ExistsQuery;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IdentityBranching;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.Negative;
import torn.omea.framework.queries.NullReference;
import torn.omea.framework.queries.ObjectIdentities;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.RemoteQuery;
import torn.omea.framework.utils.State;

public abstract class SQLDatabase {

	public static final int IN_QUERY_MAX_SET_SIZE = 50;
	
	/**
	 * Maps each OmeaPool to its SQLTable, filled by addTable; a pool with no table gives null, and
	 * the callers below then fail on it.
	 */
	private HashMap pools = new HashMap();
	
	/**
	 * return associated SQLTable or null
	 */
	public SQLTable getTable(OmeaPool pool){
		return (SQLTable)pools.get(pool);
	}
	
	public SQLReference getSQLReference(Reference ref){
		// The reference's mapper is looked up in the table of the pool the reference starts from,
		// not the pool it points to.
		return getTable(ref.getSource().getResultPool()).getReferenceMapper(ref.getSlot());
	}
	
	public void addTable(SQLTable mapping){
		pools.put(mapping.getPool(),mapping);
		// Registering also sets this database as the table's owner, so a table should be added to
		// only one database.
		mapping.setOwner(this);
	}
	
	public SQLQueryBuilder getSQLQueryBuilderForRead(Query query) throws OmeaException{
		SQLTable table = getTable(query.getPool());
		SQLQueryBuilder builder = table.getSQLQueryBuilderForRead();
		addWhereClause(builder,table,query);
		return builder;
	}

	public SQLQueryBuilder getSQLQueryBuilderForCount(Query query) throws OmeaException{
		SQLTable table = getTable(query.getPool());
		SQLQueryBuilder builder = table.getSQLQueryBuilderForCount();
		
		addWhereClause(builder,table,query);
		return builder;
	}

	/**
	 * With a table filter the clause reads "where (filter) and (condition)", so the filter limits
	 * every query on that table, whatever its condition.
	 */
	private void addWhereClause(final SQLQueryBuilder builder,final SQLTable table,final Query query) throws OmeaException {
		builder.append(" where ");
		String filter = table.getFilter();
		if (filter != null) builder.append('(').append(filter).append(") and (");
		appendSQLCondition(builder,query);
		if (filter != null) builder.append(')');
	}

	/**
	 * Returns null by default; a subclass returns the SQL expression that lower-cases the column,
	 * and when it is null the case-insensitive match upper-cases instead through toUpper.
	 */
	public String toLower(String columnName){
		return null;
	}
	
	public String toUpper(String columnName){
		return null;
	}
	
	public String toDBString(String text){return text;}
	
	/**
	 * Dispatches on the query's class, recursing for compound queries, and brackets each operand
	 * so the text keeps the tree's precedence; any class not listed throws OmeaException.
	 */
	private void appendSQLCondition(final SQLQueryBuilder builder, final Query query) throws OmeaException{
		if (query instanceof Conjunction){
			builder.append('(');
			appendSQLCondition(builder,((Conjunction)query).getA());
			builder.append(") and (");
			appendSQLCondition(builder,((Conjunction)query).getB());
			builder.append(')');
		}
		else
		if (query instanceof Alternative){
			builder.append('(');
			appendSQLCondition(builder,((Alternative)query).getA());
			builder.append(") or (");
			appendSQLCondition(builder,((Alternative)query).getB());
			builder.append(')');
		}
		else
		if (query instanceof ObjectIdentity){
			SQLPrimaryKey keyMapper = getTable(query.getPool()).getKeyMapper();
			keyMapper.isEqual(builder,builder.getCurrentAlias(),((ObjectIdentity)query).getId());
		}
		else
		if (query instanceof ObjectIdentities){
			SQLPrimaryKey keyMapper = getTable(query.getPool()).getKeyMapper();
			keyMapper.isOneOf(builder,builder.getCurrentAlias(),((ObjectIdentities)query).getIds());
		}
		else
		if (query instanceof FixedQuery) {
			// The fixed query is evaluated once with no object, and the result becomes a constant
			// SQL predicate, true or false.
			builder.append(((FixedQuery)query).fits(null,null) ? "1=1" : "0=1");
		}
		else
		if (query instanceof Negative){
			builder.append("not (");
			appendSQLCondition(builder,((Negative)query).getA());
			builder.append(')');
		}
		else
		if (query instanceof IsLike){
			IsLike cond = (IsLike)query;
			Attribute attr = (Attribute)cond.getExp();
			
			// The attribute's source path is joined first, so the current alias then names the
			// table that holds the column.
			openAliasTree(builder,attr.getSource(),false);

			SQLAttribute attribute = getTable(attr.getSource().getResultPool()).getAttributeMapper(attr.getSlot());
			
			String template = cond.getTemplate();
			
			if (cond.isCaseSensitive())
				builder.	append(attribute.getColumnName()).
				append(" like ").
				append(toDBString(SQLTypeHandlers.formatString(template))).
				append(" escape '").
				append(toDBString("\\")).
				append("'");
			else{
				// For a case-insensitive match both sides get the same case: the column through
				// the database function and the template through Java's toLowerCase or
				// toUpperCase.
				String lower = toLower(attribute.getColumnName());
				if (lower != null)
					builder.
					append(lower).
					append(" like ").
					append(toDBString(SQLTypeHandlers.formatString(template.toLowerCase()))).
					append(" escape '").
					append(toDBString("\\")).
					append("'");
				else
					builder.
					append(toUpper(attribute.getColumnName())).
					append(" like ").
					append(toDBString(SQLTypeHandlers.formatString(template.toUpperCase()))).
					append(" escape '").
					append(toDBString("\\")).
					append("'");
			}
			
			closeAliasTree(builder,attr.getSource(),false);
		}
		else
		if (query instanceof IdentityBranching){
			IdentityBranching equality = (IdentityBranching)query;
			Reference left = equality.getLeft();
			Reference right = equality.getRight();
			// Keeps the starting alias so that the right path can be joined from the same root as
			// the left one.
			String lastAlias = builder.getCurrentAlias();
			openAliasTree(builder,left,false);
			// Brings back the starting alias and keeps in lastAlias the alias at the end of the
			// left path, which the key comparison below uses.
			lastAlias = builder.switchAliasManually(lastAlias);
			openAliasTree(builder,right,false);
			
			// Compares the left end's key, under its saved alias, with the key of the table that
			// the right path reached.
			getTable(left.getResultPool()).getKeyMapper().isEqual(builder,lastAlias,builder.getCurrentAlias());
			
			closeAliasTree(builder,right,false);
			// Both paths are closed in reverse order of opening, with the alias of the left end
			// restored before its path closes, so the builder ends on the alias it started with.
			builder.switchAliasManually(lastAlias);
			closeAliasTree(builder,left,false);
		}
		else
		if (query instanceof AttributeCompare){			                  		                
			AttributeCompare compare = (AttributeCompare)query;
			Attribute left  = compare.getLeft();
			OmeaFunctionModel   right = compare.getRight();
			
			String lastAlias = builder.getCurrentAlias();	
			openAliasTree(builder,left.getSource(),false);
			// As for identity branching, the right operand is resolved from the starting alias,
			// not from the end of the left path.
			lastAlias = builder.switchAliasManually(lastAlias);
			
			if (right instanceof Attribute)
				openAliasTree(builder,((Attribute)right).getSource(),false);
			
			SQLAttribute  attribute = getTable(left.getSource().getResultPool()).getAttributeMapper(left.getSlot());
			
			builder.append(attribute.columns());
			
			if (query instanceof IsEqual)
				builder.append('=');
			if (query instanceof BeforeDate)
				builder.append(((BeforeDate)query).canBeEqual() ? "<=" : "<");
			if (query instanceof AfterDate)
				builder.append(((AfterDate)query).canBeEqual() ? ">=" : ">");
			
			if (right instanceof Attribute){
				attribute = getTable(((Attribute)right).getSource().getResultPool()).getAttributeMapper(((Attribute)right).getSlot());
				builder.append(attribute.columns());
			}
			else
				attribute.getHandler().formatValue(((FixedValue)right).getValue(),builder);
			
			if (right instanceof Attribute)
				closeAliasTree(builder,((Attribute)right).getSource(),false);

			builder.switchAliasManually(lastAlias);			
			
			closeAliasTree(builder,left.getSource(),false);
		}
		else
		if (query instanceof RemoteQuery){
			RemoteQuery remote = (RemoteQuery)query;
			
			// The remote condition is written while the path's joins are open, so it applies to
			// the referenced object.
			openAliasTree(builder,remote.getPath(),false);
			appendSQLCondition(builder,remote.getRemote());		
			closeAliasTree(builder,remote.getPath(),false);
		}
		else
		if (query instanceof ExistsQuery){
			ExistsQuery exists = (ExistsQuery)query;
			
			// Passing reversed=true opens the joins starting from the end of the path, for the
			// exists subquery.
			openAliasTree(builder,exists.getPath(),true);
			appendSQLCondition(builder,exists.getExistsQuery());		
			closeAliasTree(builder,exists.getPath(),true);
		}
		else
		if (query instanceof NullReference){
			Reference ref = ((NullReference)query).getPath();
			getTable(ref.getPool()).getReferenceMapper(ref.getSlot()).isNull(builder);
		}
		else
			throw new OmeaException("Unsupported query: "+query.getClass().getName());
	}

	/**
	 * Non-reversed, it recurses to the innermost source first, so joins open from the root
	 * outward; recursion stops at the first expression that is not a Reference.
	 */
	private void openAliasTree(final SQLQueryBuilder builder, final OmeaIdFunction exp,final boolean reversed) {
		if (exp instanceof Reference){
			Reference reference = (Reference)exp;

			if (reversed){
				getSQLReference(reference).openReversedReference(builder);
				openAliasTree(builder,reference.getSource(),reversed);
			}
			else{
				openAliasTree(builder,reference.getSource(),reversed);
				getSQLReference(reference).openReference(builder);
			}
		}
	}	

	/**
	 * Undoes openAliasTree in mirror order: non-reversed closes the outermost reference first, and
	 * reversed closes the innermost source first.
	 */
	private void closeAliasTree(final SQLQueryBuilder builder, final OmeaIdFunction exp,final boolean reversed) {
		if (exp instanceof Reference){
			Reference reference = (Reference)exp;
			if (reversed){
				closeAliasTree(builder,reference.getSource(),reversed);
				getSQLReference(reference).closeReversedReference(builder);
			}
			else{
				getSQLReference(reference).closeReference(builder);
				closeAliasTree(builder,reference.getSource(),reversed);
			}
		}
	}
	
	public OmeaObject readObjectFromRow(OmeaPool pool, Object[] columnsValues) throws OmeaException{
		return getTable(pool).readObjectFromRow(columnsValues);
	}

	public void sqlOperation(final OmeaObject obj, final SQLTarget target){
		assert obj.isPermanent() || obj.wasPermanent();
		
		// Not permanent now means deletion, since the assert requires it was permanent; permanent
		// before and now means update; permanent now only means insertion.
		if (!obj.isPermanent())
			getTable(obj.getPool()).deleteOperation(obj,target);
		else
		if (obj.wasPermanent())
			getTable(obj.getPool()).updateOperation(obj,target);
		else
			getTable(obj.getPool()).insertionOperation(obj,target);
	}
	
	/**
	 * Zwraca nazwe tabeli, do ktorej zmapowana jest podana pula
	 * obiektow
	 */
	public String getTableName(OmeaPool pool)
	{
		return getTable(pool).getTableName();
	}
	
	/**
	 * Picks a handler by exact class, except State, where any subclass is accepted and the class
	 * is passed to handler_state; other classes throw RuntimeException.
	 */
	protected SQLTypeHandler handler_generic(final Class clazz){
		if (clazz == String.class) return handler_string();
		if (clazz == BigDecimal.class) return SQLTypeHandlers.bigDecimalHandler;
        if (clazz == BigInteger.class) return SQLTypeHandlers.bigIntegerHandler;
		if (clazz == Integer.class) return SQLTypeHandlers.integerHandler;
		if (clazz == Long.class) return SQLTypeHandlers.longHandler;
		if (clazz == Double.class) return SQLTypeHandlers.doubleHandler;
		if (clazz == Boolean.class) return SQLTypeHandlers.booleanHandler;
		if (State.class.isAssignableFrom(clazz)) return handler_state(clazz);
		throw new RuntimeException("Cannot get generic handler for class "+clazz);
	}

	// methods below are used to create database specific types
	
	protected abstract SQLTypeHandler handler_string();
	protected abstract SQLTypeHandler handler_timestamp();
	protected abstract SQLTypeHandler handler_date();
	protected abstract SQLTypeHandler handler_largeText();
	protected abstract SQLTypeHandler handler_largeBytes();
	protected abstract SQLTypeHandler handler_state(Class clazz);	
	
}
