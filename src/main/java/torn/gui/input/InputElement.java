/*
 * Pairs a Swing editor component with its untyped value and a focus request.
 */
package torn.gui.input;

import java.awt.Component;

public interface InputElement {

  public abstract Component getComponent();

  public abstract Object getValue();

  public abstract void setValue(Object value);

  public abstract void focus();
}
