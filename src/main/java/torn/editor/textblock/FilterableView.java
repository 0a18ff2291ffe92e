package torn.editor.textblock;

/**
 * View over one child view per line that can hide lines.
 * Hidden lines take no height. End lines are exclusive.
 */
public interface FilterableView {
    public boolean isVisible(int line);
    public void setVisible(int line, boolean visible);
    public void setVisible(int startLine, int endLine, boolean visible);
}
