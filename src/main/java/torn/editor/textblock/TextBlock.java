package torn.editor.textblock;

/**
 * Block of lines given by a TextBlockModel. The end line is exclusive.
 * The properties keep the state users attach to the block
 * (e.g. its collapsed state in TextBlockCollapser).
 */
public interface TextBlock {
    public int getStartLine();
    public int getEndLine();

    public Object getProperty(String key);
    public void putProperty(String key, Object value);
}
