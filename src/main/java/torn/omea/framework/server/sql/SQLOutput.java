package torn.omea.framework.server.sql;

/**
 * Target for SQL text and parameters; implemented by SQLQueryBuilder
 */
public interface SQLOutput {
	public void putText(String text);
	public void putParameter(Object value);
	public void putClob(String text);
	public void putBlob(byte[] bytes);
}
