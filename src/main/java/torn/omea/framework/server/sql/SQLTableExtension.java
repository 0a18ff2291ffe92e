package torn.omea.framework.server.sql;

public interface SQLTableExtension {
    public static final Object GET_DEFAULT_VALUE = new Object();
    public static final Object DONT_WRITE_SLOT = new Object();

    String getFilter();

    /**
     * Returns pair of String: {"name, name, name", "' '||'value', 'str', 3"}
     */
    String[] getInsert();
    String getUpdate();

    Object getValueForInsert(String slot);
    Object getValueForUpdate(String slot);
}
