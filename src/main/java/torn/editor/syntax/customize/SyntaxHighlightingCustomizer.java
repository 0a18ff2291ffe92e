/*
 * A Swing panel for editing the colors and font flags of named styles in a StyleContext, with a
 * syntax-highlighted preview that shows the result. Selecting a style name in the list copies its
 * six attributes into color fields and check boxes through customizeData. Editing a control writes
 * the value back into the selected style, or removes the attribute when the control's value is
 * null. Change listeners on the styles refresh the controls when a style changes from elsewhere,
 * and isModifyingStyle mutes that echo while the panel is writing. Pressing on a token in the
 * preview selects that token's style, and setStyleNames must be called to fill the list.
 */
package torn.editor.syntax.customize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import torn.editor.syntax.ParagraphState;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.editor.syntax.TokenInfo;
import torn.editor.syntax.Tokenizer;
import torn.gui.ColorField;
import torn.gui.DataModels;
import torn.gui.GUIUtils;
import torn.gui.customize.UI;
import torn.gui.customize.UIPreferences;
import torn.plug.DataSource;
import torn.plug.DataStore;

/**
 * X is the paragraph state type of the tokenizer that drives the preview document.
 */
public class SyntaxHighlightingCustomizer<X extends ParagraphState> extends JPanel {
  /**
   * Holds style names as Strings; its selection decides which Style the customize controls show
   * and edit.
   */
  private JList stylesList;
  private Preview preview; // preview area
  private StyleContext styleContext; // set at constructor
  private SyntaxDocument syntaxDocument; // the SyntaxDocument for preview area

  /**
   * Key under which a Style may carry display text for the list; getStyleDescription falls back to
   * the plain style name when it is absent.
   */
  public static final Object StyleDescriptionAttribute = "StyleDescription";

  /**
   * The order matters: preview needs syntaxDocument, and stylesList is only assigned inside
   * createStylesList, so the selection listener can be added only after the three add calls.
   */
  public SyntaxHighlightingCustomizer(StyleContext styleContext, Tokenizer<X> tokenizer) {
    super(new BorderLayout());
    this.styleContext = styleContext;

    syntaxDocument = new SyntaxDocument<X>(styleContext, tokenizer);
    preview = new Preview(syntaxDocument);

    this.add(createStylesList(), BorderLayout.CENTER);
    this.add(createCustomizePane(), BorderLayout.EAST);
    this.add(createPreviewPane(), BorderLayout.SOUTH);

    this.setBorder(new EmptyBorder(2, 2, 2, 2));

//  listeners
    stylesList.getSelectionModel().addListSelectionListener(
      new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          styleSelected(getSelectedStyle());
        }
      }
    );

    // Copies the editor's foreground into the document's root attributes, so getPreviewForeground
    // returns a color before any setter is called.
    setPreviewForeground(preview.getPreviewTextComponent().getForeground());
  } // constructor

  /**
   * Pushes the style's values into the controls; a null style clears every control, which unchecks
   * the boxes and leaves the color fields empty.
   */
  private void styleSelected(Style style) {
    if( style != null ) {
      for( Object attrName : attributes ) {
        // isDefined checks only the style's own attributes, while getAttribute would also resolve
        // through a parent style, so inherited values show as unset here.
        Object attrValue = style.isDefined(attrName) ? style.getAttribute(attrName) : null;
        customizeData.setField(attrName, attrValue);
      }
    } else { // style == null
      for( Object attrName : attributes )
        customizeData.setField(attrName, null);
    }
  }

//
//  change handler for style changes
//
  private boolean isModifyingStyle = false;

  private class StyleChangeHandler implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      if( !isModifyingStyle ) {
        Style style = (Style)e.getSource();
        // Identity comparison: a change to any style other than the selected one leaves the
        // controls untouched.
        if( style == getSelectedStyle() ) {
          styleSelected(style);
        }
      }
    }  // stateChanged
  } // StyleChangeHandler

  /**
   * One shared instance, attached to every listed style by setStyleNames.
   */
  private final StyleChangeHandler styleChangeHandler = new StyleChangeHandler();

  // .................................................................................................................
//
//  preview API
//
  public void setPreviewText(String text) {
    preview.setText(text);
  }

  public String getPreviewText() {
    return preview.getText();
  }

  // names of styles of this document
  public void setStyleNames(String[] styleNames) {
    // Cloning the array keeps later writes to the caller's array out of the list model; selecting
    // index 0 then fires the selection listener, which fills the controls.
    stylesList.setModel(DataModels.createListModel((Object[])styleNames.clone()));

    if( stylesList.getModel().getSize() > 0 )
      stylesList.setSelectedIndex(0);

    // Names with no Style in the context stay in the list but get no listener, and selecting them
    // clears the controls because getSelectedStyle returns null.
    for( String styleName : styleNames ) {
      Style st = styleContext.getStyle(styleName);

      if( st != null ) {
        st.addChangeListener(styleChangeHandler);
      }
    }
  }

  public void setPreviewVisibleRowCount(int count) {
    preview.setVisibleRowCount(count);
  }

  public int getPreviewVisibleRowCount() {
    return preview.getVisibleRowCount();
  }

  public void setPreviewFontSize(int size) {
    preview.setFontSize(size);
  }

  public int getPreviewFontSize() {
    return preview.getFontSize();
  }

  public void setPreviewFontFamily(String fontFamily) {
    preview.setFontFamily(fontFamily);
  }

  public String getPreviewFontFamily() {
    return preview.getFontFamily();
  }

  public void setPreviewFontAntialiasing(boolean antialiasing) {
    preview.setAntialiasing(antialiasing);
  }

  public boolean isPreviewFontAntialiasing() {
    return preview.isAntialiasing();
  }

  public Color getPreviewForeground() {
    // Reads the foreground back from the preview document's root element, where
    // setPreviewForeground stores it.
    return (Color)syntaxDocument.getDefaultRootElement().getAttributes().getAttribute(StyleConstants.Foreground);
  }

  public void setPreviewForeground(Color color) {
    SimpleAttributeSet attr = new SimpleAttributeSet();
    attr.addAttribute(StyleConstants.Foreground, color);
    syntaxDocument.setRootAttributes(attr, false);
  }

  public Color getPreviewBackground() {
    return preview.getPreviewTextComponent().getBackground();
  }

  public void setPreviewBackground(Color color) {
    // The background lives on the editor component, not in the document, so reInitEditor must copy
    // it to the replacement editor.
    preview.getPreviewTextComponent().setBackground(color);
  }

  // .................................................................................................................
  private Component createStylesList() {
    stylesList = new StylesList();
    stylesList.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

    stylesList.setCellRenderer(
      new DefaultListCellRenderer() {
        // Shows the style's description instead of the raw name; values that are not Strings keep
        // the default renderer text.
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

          if( value instanceof String )
            setText(getStyleDescription((String)value));

          return this;
        } // getListCellRendererComponent
      }  // DefaultListCellRenderer
    ); // setCellRenderer

    stylesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    stylesList.setBorder(new EmptyBorder(2, 2, 2, 2));
    return GUIUtils.borderComponent(new JScrollPane(stylesList), new EmptyBorder(2, 2, 2, 2));
  }

  /**
   * Example: a style "keyword" whose StyleDescriptionAttribute is "Keywords" shows as "Keywords";
   * if the style or the attribute is missing, it shows as "keyword".
   */
  private String getStyleDescription(String styleName) {
    Style style = styleContext.getStyle(styleName);
    if( style == null )
      return styleName;

    Object description = style.isDefined(StyleDescriptionAttribute) ? style.getAttribute(StyleDescriptionAttribute) : null;
    if( description == null )
      return styleName;

    return description.toString();
  }

  // .................................................................................................................
  // temporary storage for data obtained from customize pane components
  private ComponentDataStore customizeData = new ComponentDataStore();

  /**
   * The six attributes styleSelected copies, in this order, from a style into the controls.
   */
  private static final Object[] attributes = new Object[] {
    StyleConstants.Foreground,
    StyleConstants.Background,
    StyleConstants.Italic,
    StyleConstants.Bold,
    StyleConstants.StrikeThrough,
    StyleConstants.Underline
  };

  /**
   * Each control is wired to preferenceChanged with its attribute key and registered in
   * customizeData under that same key, which is what ties the controls to the style attributes.
   */
  private Component createCustomizePane() {
    UIPreferences preferences = UI.getPreferences();
    JPanel colorPane = new JPanel(new GridBagLayout());
    colorPane.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(), preferences.getText("colorPreferences")));

    GridBagConstraints bag = new GridBagConstraints();
    bag.gridwidth = 1;
    bag.gridheight = 1;
    bag.weighty = -1;
    bag.insets = new Insets(2, 6, 2, 6);

    bag.fill = GridBagConstraints.VERTICAL;
    JLabel foregroundLabel = new JLabel(preferences.getText("foregroundColor"));
    foregroundLabel.setForeground(Color.black);

    bag.gridx = 0;
    bag.gridy = 0;
    bag.anchor = GridBagConstraints.WEST;
    bag.weightx = -1;
    colorPane.add(foregroundLabel, bag);

    ColorField foregroundChoice = new ColorField();
    foregroundChoice.setMaximumSize(foregroundChoice.getPreferredSize());
    foregroundChoice.setNullColorText(preferences.getText("default"));

    bag.gridx = 1;
    bag.gridy = 0;
    bag.anchor = GridBagConstraints.EAST;
    bag.weightx = 1;
    colorPane.add(foregroundChoice, bag);
    // Color fields report through ChangeListener, while check boxes below use ActionListener,
    // which Swing fires on user clicks but not on the setSelected calls that styleSelected makes.
    foregroundChoice.addChangeListener(preferenceChangeWatcher(StyleConstants.Foreground));
    customizeData.addComponent(StyleConstants.Foreground, foregroundChoice);

    JLabel backgroundLabel = new JLabel(preferences.getText("backgroundColor"));
    backgroundLabel.setForeground(Color.black);

    bag.gridx = 0;
    bag.gridy = 1;
    bag.anchor = GridBagConstraints.WEST;
    bag.weightx = -1;
    colorPane.add(backgroundLabel, bag);

    ColorField backgroundChoice = new ColorField();
    backgroundChoice.setNullColorText(preferences.getText("default"));

    bag.gridx = 1;
    bag.gridy = 1;
    bag.anchor = GridBagConstraints.EAST;
    bag.weightx = 1;
    colorPane.add(backgroundChoice, bag);
    // Reuses the foreground field's preferred size, so both color fields share the same maximum
    // size.
    backgroundChoice.setMaximumSize(foregroundChoice.getPreferredSize());
    backgroundChoice.addChangeListener(preferenceChangeWatcher(StyleConstants.Background));
    customizeData.addComponent(StyleConstants.Background, backgroundChoice);

//
//  text properties
//
    JPanel textPropertiesPane = GUIUtils.createVerticalPanel();
    textPropertiesPane.setBorder(
      new CompoundBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(), preferences.getText("fontPreferences")),
        new EmptyBorder(2, 6, 2, 6)
      )
    );
    textPropertiesPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

    JCheckBox italicChoice = new JCheckBox(preferences.getText("italic"));
    italicChoice.setForeground(Color.black);
    textPropertiesPane.add(italicChoice);
    italicChoice.addActionListener(preferenceActionWatcher(StyleConstants.Italic));
    customizeData.addComponent(StyleConstants.Italic, italicChoice);

    JCheckBox boldChoice = new JCheckBox(preferences.getText("bold"));
    boldChoice.setForeground(Color.black);
    textPropertiesPane.add(boldChoice);
    boldChoice.addActionListener(preferenceActionWatcher(StyleConstants.Bold));
    customizeData.addComponent(StyleConstants.Bold, boldChoice);

    JCheckBox strikeThroughChoice = new JCheckBox(preferences.getText("strikethrough"));
    strikeThroughChoice.setForeground(Color.black);
    textPropertiesPane.add(strikeThroughChoice);
    strikeThroughChoice.addActionListener(preferenceActionWatcher(StyleConstants.StrikeThrough));
    customizeData.addComponent(StyleConstants.StrikeThrough, strikeThroughChoice);

    JCheckBox underlineChoice = new JCheckBox(preferences.getText("underline"));
    underlineChoice.setForeground(Color.black);
    textPropertiesPane.add(underlineChoice);
    underlineChoice.addActionListener(preferenceActionWatcher(StyleConstants.Underline));
    customizeData.addComponent(StyleConstants.Underline, underlineChoice);

    JPanel pane = new JPanel(new BorderLayout());
    pane.add(colorPane, BorderLayout.NORTH);
    pane.add(textPropertiesPane, BorderLayout.SOUTH);

    return GUIUtils.align(pane, 1);
  }

  private Component createPreviewPane() {
    return GUIUtils.borderComponent(preview, new EmptyBorder(2, 2, 2, 2));
  }

  // .................................................................................................................
  private ActionListener preferenceActionWatcher(final Object attrName) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        preferenceChanged(attrName);
      }
    };
  }

  private ChangeListener preferenceChangeWatcher(final Object attrName) {
    return new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        preferenceChanged(attrName);
      }
    };
  }

  /**
   * Example: checking Bold on a style without Bold gives old null and new TRUE, so TRUE is added;
   * unchecking gives new FALSE, which is stored as FALSE rather than removed, because check boxes
   * never yield null; only a null color value removes its attribute.
   */
  private void preferenceChanged(Object attrName) {
    Style style = getSelectedStyle();

    isModifyingStyle = true;

    if( style != null ) {
      Object oldValue = style.getAttribute(attrName);
      Object newValue = customizeData.getField(attrName);

      if( valueChanged(oldValue, newValue) ) {
        if( newValue != null )
          style.addAttribute(attrName, newValue);
        else
          style.removeAttribute(attrName);
      }
    }

    isModifyingStyle = false;
  }

  private static boolean valueChanged(Object oldValue, Object newValue) {
    // Null-safe inequality: both null gives false, old red with new null gives true, and red with
    // red gives false.
    return newValue != null ? !newValue.equals(oldValue) : oldValue != null;
  }

  /**
   * Returns null when nothing is selected or the selected name has no Style in the context.
   */
  private Style getSelectedStyle() {
    String styleName = (String)stylesList.getSelectedValue();
    return styleName != null ? styleContext.getStyle(styleName) : null;
  }

  // .................................................................................................................
  final class StylesList extends JList {
    StylesList() {
      super(GUIUtils.emptyComboBoxModel);
    }

    public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      size.width = Math.max(size.width, 120);
      return size;
    }
  }

  /**
   * A scroll pane around a read-only editor that shares the customizer's syntaxDocument; font size
   * and family are mirrored into the document's root attributes, and mouse presses on the editor
   * select styles.
   */
  final class Preview extends JScrollPane implements MouseListener {
    int visibleRowCount = 4;
    /**
     * Field initializers run before the constructor body, so the editor exists when the
     * constructor sets its document.
     */
    JEditorPane editor = initEditor();

    int fontSize;
    String fontFamily;

    boolean antialiasing; // font antialiasing
    // .................................................................................................................
    Preview(SyntaxDocument document) { // constructs new Preview
      editor.setDocument(document);
      setViewportView(editor);

      // Seeds fontSize and fontFamily from the look and feel's EditorPane font and pushes them
      // into the document, so the getters and the rendered text agree from the start.
      Font font = UIManager.getFont("EditorPane.font");
      fontSize = font.getSize();
      fontFamily = font.getFamily();

      SimpleAttributeSet attr = new SimpleAttributeSet();
      attr.addAttribute(StyleConstants.FontSize, new Integer(fontSize));
      attr.addAttribute(StyleConstants.FontFamily, fontFamily);
      document.setRootAttributes(attr, false);

      editor.addMouseListener(this);
    }

    private JEditorPane initEditor() {
      JEditorPane editor = new JEditorPane() {
        protected void paintComponent(Graphics g) {
          // Antialiasing is set on the Graphics before the normal painting, and the paint code
          // reads the field on every call.
          GUIUtils.setupAntialiasing(g, antialiasing);
          super.paintComponent(g);
        }
      };
      editor.setEditable(false);
      editor.setEditorKit(new SyntaxEditorKit());
      return editor;
    }

    /**
     * Builds a fresh editor over the same document, then copies the background and moves the mouse
     * listener from the old editor; fonts and foreground carry over because they live in the
     * document.
     */
    private JEditorPane reInitEditor() {
      Document document = editor.getDocument();
      JEditorPane editor = initEditor();
      editor.setDocument(document);
      editor.setBackground(this.editor.getBackground());
      this.editor.removeMouseListener(this);
      editor.addMouseListener(this);
      setViewportView(editor);
      this.editor = editor;
      return editor;
    }

    // only to allow customize text view from plublic level
    public JEditorPane getPreviewTextComponent() {
      return editor;
    }

    public int getVisibleRowCount() {
      return visibleRowCount;
    }

    public void setVisibleRowCount(int count) {
      if( visibleRowCount == count )
        return;
      visibleRowCount = count;
      // Revalidate so layout asks again for getPreferredSize, whose height depends on the row
      // count.
      revalidate();
    }

    public int getFontSize() {
      return fontSize;
    }

    /**
     * The size goes into the document's root attributes for rendering, and into fontSize for the
     * preferred height, so both must change together.
     */
    public void setFontSize(int size) {
      if( fontSize == size )
        return;
      fontSize = size;

      SimpleAttributeSet attr = new SimpleAttributeSet();
      attr.addAttribute(StyleConstants.FontSize, new Integer(fontSize));
      ((SyntaxDocument)editor.getDocument()).setRootAttributes(attr, false);

      revalidate();
    }

    public String getFontFamily() {
      return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
      if( this.fontFamily.equals(fontFamily) )
        return;
      this.fontFamily = fontFamily;

      SimpleAttributeSet attr = new SimpleAttributeSet();
      attr.addAttribute(StyleConstants.FontFamily, fontFamily);
      ((SyntaxDocument)editor.getDocument()).setRootAttributes(attr, false);

      revalidate();
    }

    public boolean isAntialiasing() {
      return antialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
      if( this.antialiasing == antialiasing )
        return;
      this.antialiasing = antialiasing;

      // Swaps in a new editor; the paint override reads the field that was just updated.
      reInitEditor();
    }

    // ! TODO: this code are not valid for line spacings other than 0
    public Dimension getMinimumSize() {
      // A zero minimum lets the enclosing layout shrink the preview fully.
      return new Dimension(0, 0);
    }

    /**
     * Example: fontSize 12, 4 rows, insets of 1 and margins of 3 on top and bottom give (12 + 5) *
     * 4 + 2 + 6 = 76 pixels; the width comes from the scroll pane.
     */
    public Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      int lineHeight = fontSize + 5;
      Insets insets = getInsets();
      Insets margin = editor.getMargin();
      return new Dimension(
        size.width,
        lineHeight * visibleRowCount + insets.top + insets.bottom + margin.top + margin.bottom
      );
    }

    public Dimension getMaximumSize() {
      return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public String getText() {
      return editor.getText();
    }

    public void setText(String text) {
      editor.setText(text);
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
      // Maps the click point to a document offset; offset 0 and negative results are ignored.
      int pos = editor.viewToModel(event.getPoint());
      if( pos > 0 ) {
        TokenInfo token = syntaxDocument.getTokenInfoForPosition(pos);
        // Selecting the token's style name scrolls to it and fires styleSelected; JList clears the
        // selection when the value is null or not in the list.
        stylesList.setSelectedValue(token.getTokenStyle(), true);
      }
    }
  }  // Preview

  /**
   * Moves values between the customize controls and plain objects: check boxes as Booleans and
   * color fields as their values, keyed by style attribute.
   */
  final class ComponentDataStore implements DataStore {
    final HashMap<Object,Component> components = new HashMap<Object,Component>();

    public void addComponent(Object id, Component c) {
      components.put(id, c);
    }

    public Collection getFields() {
      // Returns the map's live key set, not a copy.
      return components.keySet();
    }

    public Object getField(Object id) {
      Object component = components.get(id);

      // The result is an autoboxed Boolean and never null, which is why preferenceChanged never
      // removes a flag attribute.
      if( component instanceof JCheckBox )
        return ((JCheckBox)component).isSelected();

      if( component instanceof ColorField )
        return ((ColorField)component).getValue();

      throw new IllegalArgumentException();
    }

    public void setField(Object id, Object value) {
      Object component = components.get(id);

      // Any value other than Boolean.TRUE, including null and FALSE, unchecks the box.
      if( component instanceof JCheckBox )
        ((JCheckBox)component).setSelected(Boolean.TRUE.equals(value));

      else if( component instanceof ColorField )
        ((ColorField)component).setValue((Color)value);

      else
        throw new IllegalArgumentException();
    }

    /**
     * Unsupported here: values enter only through setField.
     */
    public void importData(DataSource ds) {
      throw new RuntimeException("This method should not be called");
    }
  } // ComponentDataStore
}
