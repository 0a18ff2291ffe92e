/*
 * Renders a table cell from an ObjectPresentation as a panel that shows an icon and title, an
 * optional flag icon and a bracketed info text. Values the presentation rejects fall back to the
 * inherited DefaultTableCellRenderer. One panel and its labels are shared by all cells, and the
 * title is moved in or out of a sub-panel depending on whether a flag is present. Per-object data
 * comes through private helpers that turn ResultUnavailableException into placeholders, a default
 * style or null. Derived fonts are cached per style.
 */
package torn.omea.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.utils.JavaUtils;

class GenericTableRenderer2 extends DefaultTableCellRenderer {

  //------------------------------------------------------------
  //                          FIELDS
  //------------------------------------------------------------

  private Font lastFont = null;
  /**
   * Cache from a Font style constant to the font derived from lastFont with that style.
   */
  private HashMap<Integer,Font> derivedFonts = new HashMap<Integer,Font>(7);
  private final JLabel main = new JLabel();
  private final JLabel flag = new JLabel();
  private final JLabel info = new JLabel();
  /**
   * Groups the title and flag labels; it sits inside pane only while a flag icon is shown.
   */
  private final JPanel mainFlagPane = new JPanel(new BorderLayout(4,0));
  private final JPanel pane = new JPanel(new BorderLayout(8,0));
  private final ObjectPresentation<Object> presentation;

  //------------------------------------------------------------
  //                        CONSTRUCTION
  //------------------------------------------------------------

  public GenericTableRenderer2(ObjectPresentation<Object> presentation) {
    this.presentation = presentation;
    mainFlagPane.add(main, BorderLayout.WEST);
    mainFlagPane.add(flag, BorderLayout.EAST);
    pane.add(mainFlagPane, BorderLayout.WEST);
    // The initial hierarchy includes mainFlagPane, which matches flagVisible starting as true.
    pane.add(info, BorderLayout.CENTER);
  }

  //------------------------------------------------------------
  //                      IMPLEMENTATION
  //------------------------------------------------------------

  private boolean flagVisible = true;

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (!presentation.isValid(value)) {
      return super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
    }
    if (isSelected) {
      pane.setBackground(table.getSelectionBackground());
      // mainFlagPane is opaque as a JPanel, so it needs the same background as pane or it would
      // show a different colour behind the title.
      mainFlagPane.setBackground(table.getSelectionBackground());
      main.setForeground(table.getSelectionForeground());
      flag.setForeground(table.getSelectionForeground());
      info.setForeground(table.getSelectionForeground());
    } else {
      pane.setBackground(table.getBackground());
      mainFlagPane.setBackground(table.getBackground());
      main.setForeground(table.getForeground());
      flag.setForeground(table.getForeground());
      info.setForeground(table.getForeground());
    }
    main.setEnabled(table.isEnabled());
    flag.setEnabled(table.isEnabled());
    // info is always drawn disabled, so it uses the look and feel's disabled text colour.
    info.setEnabled(false);
    final Color color = getColor(value);
    if (color != null) main.setForeground(color);
    // The check compares references, so any font object that differs from lastFont clears the
    // cache. The new base for derivation is main's current font.
    if (table.getFont()!=lastFont) {
      lastFont = main.getFont();
      derivedFonts.clear();
    }
    Integer style = getStyle(value);
    // A null style from the presentation is treated as PLAIN.
    if (style==null) style = DEFAULT;
    Font derivedFont = derivedFonts.get(style);
    if (derivedFont==null) {
      // If the requested style equals the base style, the base font is cached as is; otherwise
      // deriveFont builds it once per style.
      derivedFont = lastFont.getStyle()!= style ? lastFont.deriveFont(style) : lastFont;
      derivedFonts.put(style, derivedFont);
    }    
    main.setFont(derivedFont);
    info.setFont(derivedFont);
    main.setIcon(getIcon(value));
    main.setText(getTitle(value));
    flag.setIcon(getFlag(value));
    // The hierarchy changes only when the presence of a flag differs from the last layout. Without
    // a flag, main goes straight into pane, so mainFlagPane's 4-pixel gap is not reserved.
    if ((flag.getIcon()!=null)!=flagVisible) {
      if (! flagVisible) { // flag not displayed yet
        flagVisible=true;
        pane.remove(main);
        mainFlagPane.add(main,BorderLayout.WEST);
        pane.add(mainFlagPane,BorderLayout.WEST);
      } else { // flaga is displayed
        flagVisible=false;
        pane.remove(mainFlagPane);
        mainFlagPane.remove(main);
        pane.add(main,BorderLayout.WEST);
      }
    }
    info.setText(getInfo(value));
    pane.setToolTipText(getHint(value));
    // Shows the table focus border on the focused cell and the inherited empty border otherwise.
    pane.setBorder(hasFocus ? UIManager.getBorder ("Table.focusCellHighlightBorder") : noFocusBorder);
    // Lays out pane and its children now, so labels moved between containers above get bounds
    // before the component is painted.
    pane.validate();
    return pane;
  }

  private Icon getIcon(Object object) {
    try {
      return presentation.getIcon(object);
    } catch (ResultUnavailableException e) {
      return null;
    }
  }

  private String getTitle(Object object) {
    try {
      final String title = presentation.getTitle(object);
      // An empty title becomes a single space, so the label never gets empty text.
      return JavaUtils.isEmpty(title) ? " " : title;
    } catch (ResultUnavailableException e) {
      // UNAVAILABLE shows "Loading ..."; any other variant shows "Not exist!".
      return e.getVariant()==ResultUnavailableException.Variant.UNAVAILABLE ? "Loading ...":"Not exist!";
    }
  }

  private Icon getFlag(Object object) {
    try {
      return presentation.getFlag(object);
    } catch (ResultUnavailableException e) {
      return null;
    }
  }

  private String getInfo(Object object) {
    try {
      final String info = presentation.getInfo(object);
      // For example, info "3 items" becomes "(3 items)"; empty info yields null.
      return JavaUtils.isEmpty(info) ? null:'('+info+')';
    } catch (ResultUnavailableException e) {
      return e.getVariant()==ResultUnavailableException.Variant.UNAVAILABLE ? "...":null;
    }
  }

  private String getHint(Object object) {
    try {
      return presentation.getHint(object);
    } catch (ResultUnavailableException e) {
      // Only the UNAVAILABLE variant gets a placeholder tooltip; other variants clear it.
      return e.getVariant()==ResultUnavailableException.Variant.UNAVAILABLE ? "Zbieranie informacji ...":null;
    }
  }

  private Color getColor(Object object) {
    try {
      return presentation.getColor(object);
    } catch (ResultUnavailableException e) {
      return null;
    }
  }
  
  /**
   * Boxed PLAIN style, used when the presentation gives no style or none is available.
   */
  private final static Integer DEFAULT = Font.PLAIN;

  private Integer getStyle(Object object) {
    try {
      return presentation.getStyle(object);
    } catch (ResultUnavailableException e) {
      return DEFAULT;
    }
  }
}
