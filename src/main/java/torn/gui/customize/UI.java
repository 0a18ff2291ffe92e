package torn.gui.customize;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import java.util.ResourceBundle;

import torn.gui.ComponentStyle;
import torn.util.ResourceManager;

/** Texts, icons and styles of the library's own panels (search dialogs, syntax
  * color customizer, preferences editors), kept in one global UIPreferences.
  * Texts not set there come from the bundle <code>torn/text/ui</code>; so do the
  * image names of icons, loaded through the ResourceManager. Styles apply only
  * where they are set.
  */

public class UI {



  private UI() {
  }



  public static UIPreferences getPreferences() {
    return preferences;
  }



  public static MessageDialogStyle getMessageDialogStyle() {
    return MessageDialogStyle.getGlobalInstance();
  }



  /** Applies the style to the component if a style with this id is set.
    */

  public static void maybeApplyStyle(JComponent component, String styleId) {
    ComponentStyle style = preferences.getComponentStyle(styleId);
    if (style != null)
      style.setupComponent(component);
  }



  public static JButton createButton(String textId, String iconId, String styleId) {
    JButton button = new JButton(preferences.getText(textId), preferences.getIcon(iconId));
    maybeApplyStyle(button, styleId);
    return button;
  }



  public static JCheckBox createCheckBox(String textId) {
    return new JCheckBox(preferences.getText(textId));
  }



  public static JLabel createLabelFor(JComponent component, String textId) {
    JLabel label = new JLabel(preferences.getText(textId));
    label.setLabelFor(component);
    return label;
  }



  private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/ui");

  private static final UIPreferences preferences = new UIPreferences() {
    public String getText(String textId) {
      String text = super.getText(textId);
      return (text == null && bundle.containsKey(textId)) ? bundle.getString(textId) : text;
    }

    public Icon getIcon(String iconId) {
      Icon icon = super.getIcon(iconId);
      if (icon == null && bundle.containsKey(iconId)) {
        icon = ResourceManager.getIcon(bundle.getString(iconId));
        setIcon(iconId, icon);
      }
      return icon;
    }
  };
}
