/*
 * Stacks an up and a down arrow button in a two-row grid beside a text field. A click fires the
 * button's action once through its action listener, and holding the left mouse button fires it
 * again and again through the inherited autoRepeater. The preferred size is a square whose side is
 * the text field's preferred height, so the pair is as tall as the field.
 */
package torn.gui;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import torn.delegate.Getter;

/**
 * Up/down control for look and feels other than Metal: two arrow buttons
 * one above the other, as high together as the text field.
 */

final class DefaultSpinner extends Spinner
{
 private final JComponent textField;
 private final BasicArrowButton upButton = new BasicArrowButton(SwingConstants.NORTH);
 private final BasicArrowButton downButton = new BasicArrowButton(SwingConstants.SOUTH);


 public DefaultSpinner(JComponent textField, final Action upAction, final Action downAction)
 {
  this.textField = textField;
  setLayout(new GridLayout(2, 1));
  upButton.addActionListener(upAction);
  downButton.addActionListener(downAction);
  // Each getter always returns the same action. The repeater calls that action on every tick while
  // the button is held, in addition to the single call the action listener makes for the click.
  autoRepeater.install(upButton, new Getter() { public Object get() { return upAction; } });
  autoRepeater.install(downButton, new Getter() { public Object get() { return downAction; } });
  add(upButton);
  add(downButton);
 }


 /**
  * A container does not pass its enabled state down to its children, so the buttons are switched
  * along with the spinner. The repeater also checks the button's enabled state before it starts.
  */
 public void setEnabled(boolean state)
 {
  super.setEnabled(state);
  upButton.setEnabled(state);
  downButton.setEnabled(state);
 }


 public Dimension getPreferredSize()
 {
  int height = textField.getPreferredSize().height;
  return new Dimension(height, height);
 }
}
