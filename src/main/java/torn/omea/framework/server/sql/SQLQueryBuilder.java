/*
 * Collects SQL select text together with the column classes requested and the parameter values
 * bound to "?" marks. A stack of aliases tracks which table a condition refers to: joins push a
 * fresh alias keyed by a component and later pop it, while switchAliasManually moves between
 * aliases already present. The finishing methods assert that only the root alias remains, so every
 * opened alias must be destroyed first.
 */
package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import torn.omea.framework.core.OmeaPool;

/**
 * Builds SQL select queries, keeping track of table aliases,
 * requested column classes and query parameters.
 */
public class SQLQueryBuilder implements SQLOutput
{
	/**
	 * Static, so it changes indentation and line breaks for every builder at once.
	 */
	public static boolean FORMAT_QUERIES = true;
	
	private final StringBuilder buffer = new StringBuilder(256);

	private final ArrayList columnClasses = new ArrayList();
	private final ArrayList questions = new ArrayList(2);

	/**
	 * Holds, for each open component, the alias that was current before it, so destroying it
	 * brings that alias back.
	 */
	private final HashMap backupComponentAliases = new HashMap();
	private final LinkedList aliasStack = new LinkedList();
	private String currentAlias;
	private String previousAlias;
	
	private final SQLTable table;

	public SQLQueryBuilder(final SQLTable mapping) {
		this.table = mapping;
		// The root alias comes from the table's pool and stays at the bottom of the stack.
		String rootAlias = getAlias(table.getPool());
		aliasStack.add(rootAlias);
		currentAlias = rootAlias;
		previousAlias = null;
	}
	
	public String getCurrentAlias(){
		return currentAlias;
	}
	
	public String getPreviousAlias(){
		return previousAlias;
	}
	
	/**
	 * Creates new alias for the given pool and switches current to that alias
	 */
	public void createAliasAndSwitchTo(final Object component, final OmeaPool pool){
		// A component may open only one alias at a time; the alias it replaces becomes the
		// previous alias until the next switch.
		assert !backupComponentAliases.containsKey(component);
		String alias = getAlias(pool);
		aliasStack.add(alias);
		backupComponentAliases.put(component,currentAlias);
		previousAlias = currentAlias;
		currentAlias = alias;
	}
	/**
	 * Destroys current alias and switches to previous
	 */
	public void destroyAliasAndSwitchToPrevious(final Object component){
		assert backupComponentAliases.containsKey(component);
		// Removes by value, so it relies on the current alias being the one this component
		// created.
		aliasStack.remove(currentAlias);
		currentAlias = (String)backupComponentAliases.remove(component);
		previousAlias = null;
	}
	
	/**
	 * Switches current alias to the given one and returns the alias that was current before
	 */
	public String switchAliasManually(String alias){
		// Clears previousAlias, so appendPreviousAlias may not be used until a new alias is
		// created.
		String lastAlias = currentAlias;
		previousAlias = null;
		currentAlias = alias;
		return lastAlias;
	}
	
	/**
	 * Keeps the lower-cased first letter of each run of letters and every digit, e.g.
	 * "order_item2" gives "oi2"; if that alias is already on the stack, underscores are added
	 * until it is unique, e.g. "oi2_".
	 */
	private String getAlias(OmeaPool pool){
		char[] chars = pool.getId().toCharArray();
		StringBuffer buffer = new StringBuffer(16);
		boolean wasLetter = false;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (Character.isLetter(c)){
				if (!wasLetter){
					buffer.append(Character.toLowerCase(c));
				}
				wasLetter = true;
			}
			else
			if (Character.isDigit(c)){
				buffer.append(c);
				wasLetter = false;
			}
			else
				wasLetter = false;
		}
		
		for (;;) {
			String generated = buffer.toString();
			if (!aliasStack.contains(generated)) return generated;
			buffer.append('_');
		}
	}
	
	
	private int indent = 0;
	/**
	 * @return this builder
	 */	
	public SQLQueryBuilder indentToRight(){
		indent += 2;
		return indent();
	}
	
	public SQLQueryBuilder indent(){
		if (FORMAT_QUERIES){
			buffer.append('\n');
			for (int i = indent; i > 0; i--) buffer.append(' ');
		}
		return this;
	}

	public SQLQueryBuilder indentToLeft(){
		indent -= 2;
		return indent();
	}

	/**
	 * @return this builder
	 */	
	public SQLQueryBuilder append(String text){
		buffer.append(text);
		return this;
	}

	private boolean commaNeeded = false;
	
	/**
	 * The first call after newSelect writes nothing and only sets the flag, so commas go between
	 * items only.
	 */
	public SQLQueryBuilder appendCommaIfNeeded(){
		if (commaNeeded)
			return append(", ");
		commaNeeded = true;
		return this;
	}
	
	public void newSelect(){
		commaNeeded = false;
	}
		
	public SQLQueryBuilder append(char c){
		buffer.append(c);
		return this;
	}
	
	public SQLQueryBuilder appendQuestion(Object value){
		buffer.append('?');
		questions.add(value);
		return this;
	}

	public SQLQueryBuilder appendCurrentAlias(){
		buffer.append(currentAlias);
		return this;
	}

	public SQLQueryBuilder appendPreviousAlias(){
		assert previousAlias != null;
		buffer.append(previousAlias);
		return this;
	}
	
	public void appendRequestedColumn(Class clazz){
		columnClasses.add(clazz);
	}

	public String queryCompletedWithOrder(){
		assert backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias);
		append(" order by ");
		commaNeeded = false;
		// Remembers how many column classes there were, so classes added while writing the key's
		// order-by columns are removed again and don't count as columns read.
		int size = columnClasses.size();
		table.getKeyMapper().aliasColumns(this);
		while(columnClasses.size() > size) columnClasses.remove(columnClasses.size() - 1); 
		return buffer.toString();
	}

	public String queryCompleted(){
		assert backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias);
		commaNeeded = false;
		return buffer.toString();
	}
		
	public Class[] requestedColumnsClasses(){
		assert backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias);
		return (Class[])columnClasses.toArray(new Class[columnClasses.size()]);
	}
	
	public Object[] getQuestions() {
		assert backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias);
		// Returns null, not an empty array, when the query has no parameters.
		return questions.isEmpty() ? null : questions.toArray();
	}

	public void putText(String text) {
		append(text);
	}
	public void putParameter(Object value) {
		appendQuestion(value);
	}
	/**
	 * Large object values can't be written into a select, so clob and blob output throws
	 * RuntimeException.
	 */
	public void putClob(String text) {
		throw new RuntimeException("Clob value in select query!");
	}
	public void putBlob(byte[] bytes) {
		throw new RuntimeException("Blob value in select query!");
	}
}
