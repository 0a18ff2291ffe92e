/*
 * Converts attribute values between pool classes and SQL values.
 */
package torn.omea.framework.server.sql;

public interface SQLTypeHandler {
    Class getOmeaClass();
    Class getSQLClass();

    void formatValue(Object value, SQLOutput output);
    Object resolveSQL(Object value);
}
