/*
 * Collects generated SQL batch statements, bound values, and blob or clob updates.
 */
package torn.omea.framework.server.sql;

public interface SQLTarget {
    void addQuestionValueToNextBatch(final Object value);
    void addBatch(String sql);
    void updateBlobAtEnd(String sql, byte[] bytes);
    void updateClobAtEnd(String sql, String value);
}
