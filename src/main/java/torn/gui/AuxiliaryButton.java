package torn.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A small button beside a text field, as high as the text field,
 * that does not take the focus from it.
 */

final class AuxiliaryButton extends JButton
{
 private final JComponent textField;


 public AuxiliaryButton(JComponent textField, Icon icon)
 {
  super(icon);
  this.textField = textField;
  setRequestFocusEnabled(false);
  setFocusPainted(false);
 }


 public Dimension getMinimumSize()
 { return getPreferredSize(); }


 public Dimension getPreferredSize()
 {
  Dimension size = super.getPreferredSize();
  size.height = textField.getPreferredSize().height;
  return size;
 }
}
