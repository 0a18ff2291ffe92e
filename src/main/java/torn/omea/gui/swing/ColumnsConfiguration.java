/*
 * Holds an ordered list of column descriptors, each pairing a slot id and display name with
 * minimum, preferred and maximum widths. The index-based getters read from that list by position,
 * so a caller can query column n's properties. No method changes the list after construction.
 */
package torn.omea.gui.swing;

import java.util.ArrayList;

public class ColumnsConfiguration {

  private final ArrayList<Column> columns;

  public final static class Column {

    private final String slotId;
    private final String name;
    private final int minWidth;
    private final int preferredWidth;
    private final int maxWidth;

    public String getSlotId() {
      return slotId;
    }

    public String getName() {
      return name;
    }

    public Column(String slotId, String name) {
      // Passes -1 for all three widths; this class stores and returns the value unchanged, so
      // callers decide what -1 means.
      this(slotId, name, -1, -1, -1);
    }

    public Column(String slotId, String name, int minWidth, int preferredWidth, int maxWidth) {
      this.slotId = slotId;
      this.name = name;
      this.minWidth = minWidth;
      this.preferredWidth = preferredWidth;
      this.maxWidth = maxWidth;
    }

    public int getMinWidth() {
      return minWidth;
    }

    public int getPreferredWidth() {
      return preferredWidth;
    }

    public int getMaxWidth() {
      return maxWidth;
    }
  }

  public ColumnsConfiguration(Column... columns) {
    this.columns = new ArrayList<Column>(columns.length);
    // Null entries are skipped, so indexes count only non-null columns: new
    // ColumnsConfiguration(a, null, b) gives a count of 2 with b at index 1.
    for (Column column : columns) {
      if (column != null) this.columns.add(column);
    }
  }

  public ColumnsConfiguration() {
    // Gives an empty configuration with a column count of 0.
    this.columns = new ArrayList<Column>(3);
  }

  public int getColumnCount() {
    return columns.size();
  }

  public String getSlotId(int number) {
    // Each index getter goes through ArrayList.get, so an index outside 0..count-1 throws
    // IndexOutOfBoundsException.
    return columns.get(number).getSlotId();
  }

  public String getColumnName(int number) {
    return columns.get(number).getName();
  }

  public int getMinColumnWidth(int number) {
    return columns.get(number).getMinWidth();
  }

  public int getPreferredColumnWidth(int number) {
    return columns.get(number).getPreferredWidth();
  }

  public int getMaxColumnWidth(int number) {
    return columns.get(number).getMaxWidth();
  }
}
