package torn.omea.framework.server.sql;

interface SQLReference extends SQLSlot {	
	public SQLTable getTargetTable();	
    public boolean isPartOfPrimaryKey();

	public void isReferenced(SQLQueryBuilder builder, String myAlias, String alias);
	public void isNull(SQLQueryBuilder builder);
	
	/**
	 * switch current table alias and appends part of the query needed to switch from previous table (this or current)
	 * and new pool objectID
	 */	
	public void openReference(SQLQueryBuilder builder);
	/**
	 * switch back current table alias from alias one level back 
	 */	
	public void closeReference(SQLQueryBuilder builder);

	/**
	 * switch current table alias and appends part of the query needed to switch from previous table (this or current)
	 * and new pool objectID
	 */	
	public void openReversedReference(SQLQueryBuilder builder);
	/**
	 * switch back current table alias from alias one level back 
	 */	
	public void closeReversedReference(SQLQueryBuilder builder);
}
