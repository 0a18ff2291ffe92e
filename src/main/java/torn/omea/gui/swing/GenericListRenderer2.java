/*
 * Renders a list cell as a panel that shows an object's icon and title, an optional flag icon and
 * a bracketed info text, all fetched from an ObjectPresentation. Values the presentation rejects
 * fall back to the inherited DefaultListCellRenderer label. One panel and its labels are reused
 * for every cell, so each call rewrites every property the cell depends on. Private helpers turn
 * ResultUnavailableException into placeholder text, a default style or null. Fonts derived for
 * each style are cached, and the cache is cleared when the list font reference changes.
 */
package torn.omea.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.utils.JavaUtils;

public class GenericListRenderer2 extends DefaultListCellRenderer {

  //------------------------------------------------------------
  //                          FIELDS
  //------------------------------------------------------------

  private Font lastFont = null;
  /**
   * Cache from a Font style constant to the font derived from lastFont with that style.
   */
  private HashMap<Integer, Font> derivedFonts = new HashMap<Integer, Font>(7);
  private final JLabel main = new JLabel();
  private final JLabel flag = new JLabel();
  private final JLabel info = new JLabel();
  /**
   * Groups the title label and the flag label; it sits inside pane only while a flag icon is
   * shown.
   */
  private final JPanel mainFlagPane = new JPanel(new BorderLayout(4, 0));
  /**
   * The component actually returned for valid values; the title group goes on the west side and
   * info takes the centre.
   */
  private final JPanel pane = new JPanel(new BorderLayout(8, 0));
  private final ObjectPresentation<Object> presentation;

  //------------------------------------------------------------
  //                        CONSTRUCTION
  //------------------------------------------------------------

  public GenericListRenderer2(ObjectPresentation<Object> presentation) {
    // The initial hierarchy includes mainFlagPane, which matches flagVisible starting as true.
    this.presentation = presentation;
    mainFlagPane.add(main,BorderLayout.WEST);
    mainFlagPane.add(flag,BorderLayout.EAST);
    pane.add(mainFlagPane,BorderLayout.WEST);
    pane.add(info,BorderLayout.CENTER);
  }

  //------------------------------------------------------------
  //                      IMPLEMENTATION
  //------------------------------------------------------------

  private boolean flagVisible = true;

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (!presentation.isValid(value)) {
      return super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
    }
    pane.setComponentOrientation(list.getComponentOrientation());   
    if (isSelected) {
      // setBackground is overridden to paint pane and mainFlagPane, so this colours the returned
      // panel rather than the inherited label.
      setBackground(list.getSelectionBackground());
      main.setForeground(list.getSelectionForeground());
      flag.setForeground(list.getSelectionForeground());
      info.setForeground(list.getSelectionForeground());
   } else {
      setBackground(list.getBackground());
      main.setForeground(list.getForeground());
      flag.setForeground(list.getForeground());
      info.setForeground(list.getForeground());
    }
    main.setEnabled(list.isEnabled());
    flag.setEnabled(list.isEnabled());
    // info is always drawn disabled, so it uses the look and feel's disabled text colour whatever
    // the list state.
    info.setEnabled(false);
    final Color color = getColor(value);
    // A colour supplied by the presentation replaces the foreground set above, including on
    // selected rows.
    if (color != null) main.setForeground(color);
    // The check compares references, so any font object that differs from lastFont clears the
    // cache. The new base for derivation is main's current font.
    if (list.getFont()!=lastFont) {
      lastFont = main.getFont(); // !!! NIE list.getFont()
      derivedFonts.clear();
    }
    Integer style = getStyle(value);
    // A null style from the presentation is treated as PLAIN.
    if (style==null) style = DEFAULT;
    Font derivedFont = derivedFonts.get(style);
    if (derivedFont==null) {
      // For example, with a PLAIN base and a BOLD style, deriveFont(Font.BOLD) is built once and
      // then served from the cache. When the style already matches, the base font itself is
      // stored.
      derivedFont = lastFont.getStyle()!= style ? lastFont.deriveFont(style) : lastFont;
      derivedFonts.put(style, derivedFont);
    }
    main.setFont(derivedFont);
    info.setFont(derivedFont);
    main.setIcon(getIcon(value));
    main.setText(getTitle(value));
    flag.setIcon(getFlag(value));
    // The hierarchy is rebuilt only when the presence of a flag differs from the last layout.
    // Without a flag, main goes straight into pane, so mainFlagPane's 4-pixel gap to the empty
    // flag label is not reserved.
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
    // Shows the look and feel's focus border on the focused cell and the inherited empty border
    // otherwise.
    pane.setBorder(cellHasFocus ? UIManager.getBorder ("List.focusCellHighlightBorder") : noFocusBorder);
    return pane;
  }

  /**
   * Returns the icon of the most recently rendered valid value, because main is shared across
   * cells.
   */
  public Icon getLastIcon() {
    return main.getIcon();
  }

  public Color getBackground() {
    // pane is null while the superclass constructor runs, because field initialisers run after it.
    // Until then, background calls go to the inherited label.
    return pane==null ? super.getBackground():pane.getBackground();
  }

  public void setBackground(Color background) {
    if (pane==null) {
      super.setBackground(background);
    } else {
      pane.setBackground(background);
      mainFlagPane.setBackground(background);
    }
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
      // For example, info "3 items" becomes "(3 items)"; empty info yields null, so no text shows.
      return JavaUtils.isEmpty(info) ? null:'('+info+')';
    } catch (ResultUnavailableException e) {
      return e.getVariant()==ResultUnavailableException.Variant.UNAVAILABLE ? "...":null;
    }
  }

  private String getHint(Object object) {
    try {
      return presentation.getHint(object);
    } catch (ResultUnavailableException e) {
      // Only the UNAVAILABLE variant gets a placeholder tooltip; other variants clear the tooltip.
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
