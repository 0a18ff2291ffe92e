/*
 * Renders a list cell from an ObjectPresentation as one panel holding the icon and title, a flag
 * icon and a bracketed info text. Values the presentation rejects fall back to the inherited
 * DefaultListCellRenderer label. Instead of a layout manager, the panel places its three labels
 * side by side by hand, clipping them to its width. Each call rewrites colours, fonts, texts,
 * icons and the tooltip on the shared labels. Derived fonts are cached per style and cleared when
 * the list font reference changes.
 */
package torn.omea.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.utils.JavaUtils;

public class GenericListRenderer3 extends DefaultListCellRenderer {

  //------------------------------------------------------------
  //                          FIELDS
  //------------------------------------------------------------

  private Font lastFont = null;
  private HashMap<Integer, Font> derivedFonts = new HashMap<Integer, Font>(7);
  private final JLabel iconTitle = new JLabel();
  private final JLabel flag = new JLabel();
  private final JLabel info = new JLabel();

  /**
   * The panel has no layout manager; doLayout and getPreferredSize below define its geometry.
   */
  private final JPanel pane = new JPanel(null) { // straight calculations ...

    public void doLayout() {
      final int myWidth = pane.getWidth();
      final int applicableGap = 4;
      int x = 0;
      // The labels go left to right with a 4-pixel gap. For example, at width 100 with preferred
      // widths 70, 0 and 50: the title gets 0..70, the empty flag gets zero width at x=74, and
      // info gets min(26, 50) = 26.
      x = setBounds(x, myWidth, applicableGap, iconTitle);
      x = setBounds(x, myWidth, applicableGap, flag);
      setBounds(x, myWidth, applicableGap, info);
    }

    private int setBounds(int x, int maxX, int gap, Component label) {
      int width = Math.min(maxX-x, label.getPreferredSize().width);
      // A label with zero width adds no gap, so an absent flag leaves no space between title and
      // info.
      if (width==0) {
        label.setBounds(x, 0, 0, 0);
        return x;
      }
      label.setBounds(x, 0, width, getHeight());
      // The clamp to maxX keeps later labels at zero width rather than a negative one once space
      // runs out.
      return Math.min(x+width+gap, maxX);
    }

    // The width is title + 8 + flag + info, where 8 matches the two 4-pixel gaps in doLayout; for
    // example 70 + 8 + 16 + 40 = 134. The height comes from the title label only.
    public Dimension getPreferredSize() { // simple & prompt ...
      final Dimension mainPreferred = iconTitle.getPreferredSize();
      mainPreferred.width += 8;
      mainPreferred.width += flag.getPreferredSize().width;
      mainPreferred.width += info.getPreferredSize().width;
      return mainPreferred;
    }
  };

  private final ObjectPresentation<Object> presentation;

  //------------------------------------------------------------
  //                        CONSTRUCTION
  //------------------------------------------------------------

  public GenericListRenderer3(ObjectPresentation<Object> presentation) {
    this.presentation = presentation;
    pane.add(iconTitle);
    pane.add(flag);
    pane.add(info);
  }

  //------------------------------------------------------------
  //                      IMPLEMENTATION
  //------------------------------------------------------------

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (!presentation.isValid(value)) {
      return super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
    }
    pane.setComponentOrientation(list.getComponentOrientation());   
    if (isSelected) {
      // The background is set on pane directly; this class does not override setBackground.
      pane.setBackground(list.getSelectionBackground());
      iconTitle.setForeground(list.getSelectionForeground());
      flag.setForeground(list.getSelectionForeground());
      info.setForeground(list.getSelectionForeground());
   } else {
      pane.setBackground(list.getBackground());
      iconTitle.setForeground(list.getForeground());
      flag.setForeground(list.getForeground());
      info.setForeground(list.getForeground());
    }
    iconTitle.setEnabled(list.isEnabled());
    flag.setEnabled(list.isEnabled());
    info.setEnabled(false);
    final Color color = getColor(value);
    // A colour supplied by the presentation replaces the foreground set above, including on
    // selected rows.
    if (color != null) iconTitle.setForeground(color);
    // The check compares references, so any font object that differs from lastFont clears the
    // cache. The new base for derivation is iconTitle's current font.
    if (list.getFont()!=lastFont) {
      lastFont = iconTitle.getFont(); // !!! NIE list.getFont()
      derivedFonts.clear();
    }
    Integer style = getStyle(value);
    if (style==null) style = DEFAULT;
    Font derivedFont = derivedFonts.get(style);
    if (derivedFont==null) {
      // If the requested style equals the base style, the base font is cached as is; otherwise
      // deriveFont builds it once.
      derivedFont = lastFont.getStyle()!= style ? lastFont.deriveFont(style) : lastFont;
      derivedFonts.put(style, derivedFont);
    }
    iconTitle.setFont(derivedFont);
    info.setFont(derivedFont);
    iconTitle.setIcon(getIcon(value));
    iconTitle.setText(getTitle(value));
    flag.setIcon(getFlag(value));
    info.setText(getInfo(value));
    pane.setToolTipText(getHint(value));
    return pane;
  }

  /**
   * Returns the icon of the most recently rendered valid value, because iconTitle is shared across
   * cells.
   */
  public Icon getLastIcon() {
    return iconTitle.getIcon();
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
      // For example, info "3 items" becomes "(3 items)"; empty info yields null, so the info label
      // shows nothing.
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
