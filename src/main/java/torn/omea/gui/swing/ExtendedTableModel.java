package torn.omea.gui.swing;

import javax.swing.table.TableCellRenderer;

public interface ExtendedTableModel {

  /**
   * <p>Wywoływana przez GUI po kliknięciu w nagłówek kolumny. Zadaniem tej metody
   * jest wprowadzenie zmian w danych modelu w/g kryteriów podanych przez argumenty metody.
   *
   * @param columnNumber numer kolumny
   * @param ascending    <code>true</code> gdy sortowanie jest rosnące
   */
  public void sortTable(int columnNumber, boolean ascending);

  /**
   * <p>Metoda ta może być wywołana przez GUI permanentnie, w związku z czym
   * powinna działać możliwie szybko.</p>
   *
   * @return <code>true</code> gdy model nagłówka kolumn wspiera jej sortowanie
   */
  public boolean isSortingEnabled();

  public int getColumnMinWidth(int column);

  public int getColumnMaxWidth(int column);

  public int getColumnPreferredWidth(int column);

  public TableCellRenderer getColumnPreferredRenderer(int column);
}
