/*
 * Shows the current colour as a swatch button labelled with its hex code, plus an optional button
 * that clears the colour. Clicking the swatch opens a JColorChooser seeded with the current
 * colour. A chosen colour, like any value passed to setValue, is stored only if it differs.
 * updateButtons then refreshes the label, the enabled states and the swatch, and listeners get a
 * ChangeEvent.
 */
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A control for choosing a color: a button showing the color that opens a
 * color chooser and, if the field allows no color (<code>null</code>),
 * a button that clears the color.
 */

public class ColorField extends AbstractControl {


  public ColorField() {
    this(true);
  }

  public ColorField(boolean allowNull) {
    setLayout(new BorderLayout());
    colorButton.setHorizontalAlignment(JButton.LEFT);
    colorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { chooseColor(); }
    });
    add(colorButton, BorderLayout.CENTER);
    if (allowNull) {
      clearButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
      clearButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { setValue(null); }
      });
      add(clearButton, BorderLayout.EAST);
    }
    updateButtons();
  }



  /** Returns the chosen color, or <i>null</i> if none.
    */

  public Color getValue() {
    return value;
  }

  public void setValue(Object value) {
    setValue((Color)value);
  }

  public void setValue(Color color) {
    // An equal colour, or null when the value is already null, leaves the value alone and fires
    // nothing.
    if (color == null ? value == null : color.equals(value))  return;
    value = color;
    updateButtons();
    fireStateChanged();
  }



  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean state) {
    editable = state;
    updateButtons();
  }



  /** Sets the text shown when no color is chosen.
    */

  public void setNullColorText(String text) {
    nullColorText = text;
    updateButtons();
  }



/////////////////////////////////////////////////////////////////////////////
// Private implementation.


  private void chooseColor() {
    // The dialog returns null on cancel, which keeps the current colour.
    Color color = JColorChooser.showDialog(this, null, value);
    if (color != null)
      setValue(color);
  }

  private void updateButtons() {
    // ORing in 0xFF000000 makes the hex string always eight digits long, so dropping two leaves
    // six: Color(0, 128, 255) gives ff0080ff, shown as #0080FF.
    colorButton.setText(value == null ? nullColorText
      : "#" + Integer.toHexString(value.getRGB() | 0xFF000000).substring(2).toUpperCase());
    colorButton.setEnabled(editable);
    clearButton.setEnabled(editable && value != null);
    repaint();
  }


  /**
   * Declared before colorButton because instance fields are initialised in text order; if it were
   * placed after colorButton, the button would get a null icon.
   */
  private final Icon swatch = new Icon() {
    public int getIconWidth() { return 24; }
    public int getIconHeight() { return 12; }
    public void paintIcon(Component c, Graphics g, int x, int y) {
      // With no colour, only the grey outline is drawn.
      if (value != null) {
        g.setColor(value);
        g.fillRect(x, y, 24, 12);
      }
      g.setColor(Color.gray);
      g.drawRect(x, y, 23, 11);
    }
  };

  private final JButton colorButton = new JButton(swatch);
  private final JButton clearButton = new JButton("\u00d7");
  private Color value = null;
  private boolean editable = true;
  private String nullColorText = "";

}
