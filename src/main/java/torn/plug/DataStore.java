package torn.plug;

/**
 * Values identified by field ids that can be both read and written.
 */
public interface DataStore extends DataSource, DataTarget {

    void importData(DataSource source);
}
