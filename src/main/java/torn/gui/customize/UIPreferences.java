/*
 * Keeps texts, colors, icons and component styles in one map keyed by id, and each getter casts
 * the stored value to the requested type. A style can be registered lazily as a factory, which the
 * first getComponentStyle call replaces with the created style.
 */
package torn.gui.customize;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.Icon;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.gui.ComponentStyle;

/** A collection of values used to specify look and behavior
  * of various user interface components.
  */

public class UIPreferences {



  public UIPreferences() {
  }



  public String getText(String textId) {
    return (String)resources.get(textId);
  }



  public void setText(String textId, String text) {
    resources.put(textId, text);
  }



  public Color getColor(String colorId) {
    return (Color)resources.get(colorId);
  }



  public void setColor(String colorId, Color color) {
    resources.put(colorId, color);
  }



  public void setIcon(String iconId, Icon icon) {
    resources.put(iconId, icon);
  }



  public Icon getIcon(String iconId) {
    return (Icon)resources.get(iconId);
  }



  public ComponentStyle getComponentStyle(String styleId) {
    Object style = resources.get(styleId);
    // Later calls for the same id get that stored instance back.
    if (style instanceof Factory) {
      style = ((Factory)style).createObject();
      resources.put(styleId, style);
    }
    return (ComponentStyle)style;
  }



  public void setComponentStyle(String styleId, ComponentStyle style) {
    resources.put(styleId, style);
  }



  public void setLazyComponentStyle(String styleId, String name) {
    resources.put(styleId, Dynamic.factory(name, ComponentStyle.class));
  }



  /**
   * All kinds share one id namespace, so reusing an id across kinds makes a getter's cast throw
   * ClassCastException. An unknown id yields null.
   */
  protected HashMap resources = new HashMap();
}
