/*
 * Lets the default renderer set up the text, colors and border, then right-aligns Number values
 * and left-aligns everything else, null included.
 */
package torn.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a value of a {@link JTableSummary}: numbers right-aligned, other values left-aligned.
 */
public class DefaultTableSummaryCellRenderer extends DefaultTableCellRenderer
{
    public DefaultTableSummaryCellRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The same label renders every cell, so the alignment is set on every call; otherwise a
        // RIGHT left over from a number would stick to the next text.
        setHorizontalAlignment(value instanceof Number ? RIGHT : LEFT);
        return this;
    }
}
