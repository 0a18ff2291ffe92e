/*
 * Builds a Swing form out of typed fields, such as text, prompted text, numeric, color, date,
 * time, choice, tree choice, multiple choice, assemble, check box, header, external and invisible
 * fields, each registered under an id the caller picks. Each field-adding method builds a field
 * object around its control, hands it to the FormLayout, then calls installField. installField
 * records the id in a map and an ordered list, attaches the field's generic validator if it has
 * one, clears the pending hyperlink listener and fires a field-added event. Look-and-feel settings
 * live in a property map. Forms share that map with a static default map until one side writes to
 * it, and the writer copies the map first.
 */
package torn.gui.form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.tree.TreeModel;

import torn.gui.AssembleList;
import torn.gui.AssembleListPopup;
import torn.gui.Bevel;
import torn.gui.DataModels;
import torn.gui.DefaultItemSelectionModel;
import torn.gui.GUIUtils;
import torn.gui.ItemSelectionModel;
import torn.gui.JTreeComboBox;
import torn.gui.MultipleChoiceList;
import torn.util.Disposable;
import torn.util.NumberRange;

/**
 * Field classes register themselves as listeners on their control's change, action or document
 * events. createLabelAsHyperlink affects only the next field built. dispose releases models held
 * by fields that implement Disposable.
 */
public class StandardForm extends AbstractForm implements Disposable {

    private static final ResourceBundle bundle = 
	ResourceBundle.getBundle("torn/text/validators");

    /**
     * Flag bits for the flags argument of the field-adding methods, combined with bitwise OR. For
     * example, TRIM | ALLOW_NULL gives 4 | 8 = 12, and DEFAULT (0) sets none of them.
     */
    public static final int DEFAULT = 0;
    /**
     * Makes createTextFieldControl build a JPasswordField in place of a plain JTextField, so it
     * only matters for fields whose control comes from that method.
     */
    public static final int PASSWORD = 1;
    /**
     * YesNoField uses it to pick IMPORTANT_COLOR and IMPORTANT_FONT over the standard ones.
     */
    public static final int IMPORTANT = 1 << 1;
    /**
     * Read by the string, prompted string and text area fields when they return contents. The text
     * shown in the control is left untouched.
     */
    public static final int TRIM = 1 << 2;       // Trim user input
    /**
     * With this bit an empty value comes back as null and counts as valid. Without it, string
     * fields return "" for empty text, and the numeric, color, date and timestamp validity checks
     * fail on an empty value.
     */
    public static final int ALLOW_NULL = 1 << 3; // Allow null values
    public static final int LINE_WRAP = 1 << 4;  // Line wrapping for TEXTAREA 
    /**
     * Checked at construction. Text and choice fields show a read-only control, numeric and color
     * controls get setEditable(false), the check box is disabled and multiple choice lists become
     * non-editable.
     */
    public static final int NOT_EDITABLE = 1 << 5; // Control within a StandardFormField cannot be modified 
    public static final int EDITABLE = 1 << 6;
    public static final int DONT_GROW_DOWN = 1 << 7;
    /**
     * Takes effect only together with NOT_EDITABLE, and only in StringField and
     * PromptedStringField.
     */
    public static final int KEEP_ORIGINAL_VALUE = 1 << 8; // Non-editable field returns the value it was set to
    /**
     * Changes the mode passed to the numeric control from 3 to 17. It has no effect when
     * NOT_EDITABLE is set, because that case uses mode 0.
     */
    public static final int CALCULATOR = 1 << 9; // Use calculator on numeric field
    /**
     * Only addTextAreaField, addMultipleChoiceField and addAssembleField test this bit, and each
     * then builds its LabelAtLeft variant.
     */
    public static final int PLACE_LABEL_AT_LEFT_SIDE = 1 << 10; // Place label at left side of multiple choice, assemble and text area controls

    //------------------------------------------------------------------------

    public static final class Property extends torn.util.Enum {
	/**
	 * Type that every value of this property must have, checked before any value enters a
	 * properties map.
	 */
	final Class propertyClass;
	private Property(String name, Class propertyClass) {
	    super(name);
	    this.propertyClass = propertyClass;
	}
	/**
	 * Also rejects null, since Class.isInstance(null) is false. Once the default map is built,
	 * setProperty and setDefaultProperty can therefore never store null.
	 */
	void checkValue(Object value) {
	    if ( ! propertyClass.isInstance(value) )
		throw new IllegalArgumentException("Value of property " + this + " must be instance of " + propertyClass.getName() + " class");	
	}
    }

    /**
     * Width properties hold Integer pixel values. Each field constructor receives one of them as a
     * key to look up in the form's map, not a fixed number.
     */
    public static final Property MINIMUM_CONTROL_WIDTH =          new Property("minimumControlWidth",Integer.class);
    public static final Property NUMERIC_CONTROL_PREFERRED_WIDTH = new Property("numericControlPreferredWidth",Integer.class);
    public static final Property COLOR_CONTROL_PREFERRED_WIDTH = new Property("colorControlPreferredWidth",Integer.class);
    public static final Property TEXT_FIELD_CONTROL_PREFERRED_WIDTH = new Property("textFieldControlPreferredWidth",Integer.class);
    public static final Property TEXT_AREA_CONTROL_PREFERRED_WIDTH =  new Property("textAreaControlPreferredWidth",Integer.class);
    public static final Property DATE_CONTROL_PREFERRED_WIDTH =       new Property("dateControlPreferredWidth",Integer.class);
    public static final Property SIMPLE_DATE_CONTROL_PREFERRED_WIDTH = new Property("simpleDateControlPreferredWidth",Integer.class);
    public static final Property TIME_CONTROL_PREFERRED_WIDTH =       new Property("timeControlPreferredWidth",Integer.class);
    public static final Property TIMESTAMP_CONTROL_PREFERRED_WIDTH =          new Property("timestampControlPreferredWidth",Integer.class);
    /**
     * Font and colour properties. YesNoField reads STANDARD or IMPORTANT ones and HeaderField
     * reads the HEADER ones, each when the field is built.
     */
    public static final Property STANDARD_FONT =       new Property("standardFont",Font.class);
    public static final Property IMPORTANT_FONT =      new Property("importantFont",Font.class);
    public static final Property HEADER_FONT =         new Property("headerFont",Font.class);
    public static final Property STANDARD_COLOR =      new Property("standardColor",Color.class);
    public static final Property IMPORTANT_COLOR =     new Property("importantColor",Color.class);
    public static final Property HEADER_COLOR =        new Property("headerColor",Color.class);
    public static final Property BORDER =              new Property("border",Border.class);

    public static final Property SELECT_ALL_WHEN_FOCUSED = new Property("selectAllWhenFocused",Boolean.class);

    /**
     * Separator character handed to each numeric control when its NumericField is built. The cast
     * there relies on this key always holding a Character.
     */
    public static final Property DECIMAL_POINT_CHARACTER = new Property("decimalPointCharacter",Character.class);
	     
    /**
     * No default exists for the two style properties or FOCUS_HANDLER, so getProperty returns null
     * for them until they are set, and the control factories then skip styling.
     */
    public static final Property TEXT_FIELD_CONTROL_STYLE = new Property("textFieldStyle",ControlStyle.class);
    public static final Property TEXT_AREA_CONTROL_STYLE =  new Property("textFieldStyle",ControlStyle.class);

    public static final Property FOCUS_HANDLER  =           new Property("focusHandler",FocusHandler.class);

    /**
     * Checked once when each NumericField is built. A true value right-aligns the number inside
     * its text component.
     */
    public static final Property RIGHT_ALIGNED_NUMERIC_CONTROLS = new Property("rightAlignedNumericControls",Boolean.class);

    //------------------------------------------------------------------------

    /**
       Creates new default properties map for forms.
    */
    public static Map<Property, Object> createDefaultPropertiesMap() {
	// Fresh map on each call, so callers may change it without touching the static defaults.
	HashMap<Property, Object> map = new HashMap<Property, Object>(27);

	map.put(MINIMUM_CONTROL_WIDTH,40);
	map.put(NUMERIC_CONTROL_PREFERRED_WIDTH,140);
	map.put(TEXT_FIELD_CONTROL_PREFERRED_WIDTH,220);
	map.put(TEXT_AREA_CONTROL_PREFERRED_WIDTH,300);
	map.put(DATE_CONTROL_PREFERRED_WIDTH,120);
	map.put(COLOR_CONTROL_PREFERRED_WIDTH,80);
	map.put(SIMPLE_DATE_CONTROL_PREFERRED_WIDTH,120);
	map.put(TIME_CONTROL_PREFERRED_WIDTH,120);
	map.put(TIMESTAMP_CONTROL_PREFERRED_WIDTH,200);
	map.put(RIGHT_ALIGNED_NUMERIC_CONTROLS,Boolean.FALSE);

	// Fonts derive from the look and feel's label font. With a 12 point label font, IMPORTANT_FONT
	// and HEADER_FONT become bold at 12 * 1.01 = 12.12 points.
	Font baseFont = UIManager.getFont("Label.font");

	map.put(STANDARD_FONT,baseFont.deriveFont(Font.PLAIN));
	map.put(IMPORTANT_FONT,baseFont.deriveFont(Font.BOLD,1.01f * baseFont.getSize()));
	map.put(HEADER_FONT,baseFont.deriveFont(Font.BOLD,1.01f * baseFont.getSize()));

	map.put(STANDARD_COLOR,Color.black);
	map.put(IMPORTANT_COLOR,Color.black);
	map.put(HEADER_COLOR,Color.black);
	// Empty margin of 4 pixels on every side of the form pane, applied by the constructor and
	// again whenever BORDER is set.
	map.put(BORDER,new EmptyBorder(4,4,4,4));
	map.put(SELECT_ALL_WHEN_FOCUSED,Boolean.FALSE);
	map.put(DECIMAL_POINT_CHARACTER,'.');

	return map;
    }

    /**
     * Static defaults that new forms start from. The cast is needed because
     * createDefaultPropertiesMap is declared to return Map, while clone is called on a HashMap.
     */
    static private HashMap<Property, Object> defaultPropertiesMap = (HashMap)createDefaultPropertiesMap();
    /**
     * Becomes true once some form is built on the current default map. setDefaultProperty then
     * copies the map before writing, so forms already created keep the values they started with.
     */
    static private boolean defaultPropertiesMapShared = false;

    /**
     * Unset properties such as FOCUS_HANDLER give null. A null property argument throws instead.
     */
    public static Object getDefaultProperty(Property property) {
	if ( property == null ) throw new IllegalArgumentException("Null property");
	return defaultPropertiesMap.get(property);
    }

    /**
     * Copy-on-write. If a form has been created since the last copy, the map is cloned first, so
     * the new value reaches only forms created afterwards. Without such a form, the value is
     * written straight into the current map, which no form refers to.
     */
    public static void setDefaultProperty(Property property, Object value) {
	if ( property == null ) throw new IllegalArgumentException("Null property");
	property.checkValue(value);
	if ( defaultPropertiesMapShared ) {
	    defaultPropertiesMap = (HashMap)defaultPropertiesMap.clone();
	    defaultPropertiesMapShared = false;
	}
	defaultPropertiesMap.put(property,value);
    }

    /**
       Properties of this form are for example fonts, colors and other parameters that affect
       look and feel of the form
    */
    private HashMap<Property, Object> propertiesMap = defaultPropertiesMap;
    /**
     * True while propertiesMap is still the static default map. The first setProperty replaces it
     * with a private copy, so neither the defaults nor other forms change.
     */
    private boolean propertiesMapShared = true;

    /**
     * Reads from the private copy if one exists, otherwise from the default map this form was
     * created with.
     */
    public Object getProperty(Property property) {
	if ( property == null ) throw new IllegalArgumentException("Null property");
	return propertiesMap.get(property);
    }

    /**
     * Checks the type, copies the shared map on the first write, stores the value, then lets the
     * fields and the pane react through formPropertyChanged.
     */
    public void setProperty(Property property, Object value) {
	if ( property == null ) throw new IllegalArgumentException("Null property");

	property.checkValue(value);
	if ( propertiesMapShared ) {
	    propertiesMap = (HashMap)propertiesMap.clone();
	    propertiesMapShared = false;
	}
	propertiesMap.put(property,value);

	formPropertyChanged(property);
    }
    
    /**
     * Fields are told first, then the pane is refreshed. BORDER is set directly on the pane, while
     * every other property only triggers revalidate and repaint. Fields that are not
     * StandardFormField instances are skipped.
     */
    protected void formPropertyChanged(Property property) {
	for ( FormField field : getFormFields() ) {
	    if ( field instanceof StandardFormField )
		((StandardFormField)field).formPropertyChanged(property);
	}
	if ( property == BORDER ) layout.getPane().setBorder((Border)getProperty(BORDER));
	else {
	    JComponent pane = layout.getPane();
	    pane.revalidate();
	    pane.repaint();
	}
    }

    //------------------------------------------------------------------------

    void dataChangedNotify(Object fieldId) {
	fireDataChanged(true, fieldId);
    }

    /**
     * Replaces the component's document with a delegating wrapper, so the listener hears about
     * each change only after the real document has applied it. Each remove and each insertString
     * notifies once, so an edit that replaces text can notify twice. Every notification reuses one
     * ChangeEvent whose source is the wrapper.
     */
    private void addPostDocumentChangeListener(final JTextComponent c, final ChangeListener listener) {
	// Im listener wird ein event ohne Info uebergeben.

	final Document doc = c.getDocument();

	// From here on getDocument on the component returns this anonymous wrapper, which implements
	// Document only. Document and undo listeners still go to the real document, so the events they
	// get name that document.
	c.setDocument(new Document() {
		final ChangeEvent event = new ChangeEvent(this);

		public int getLength() { return doc.getLength(); }
		public void addDocumentListener(DocumentListener listener) { doc.addDocumentListener(listener); }
		public void removeDocumentListener(DocumentListener listener) { doc.removeDocumentListener(listener); }
		public void addUndoableEditListener(UndoableEditListener listener) { doc.addUndoableEditListener(listener); }
		public void removeUndoableEditListener(UndoableEditListener listener) { doc.removeUndoableEditListener(listener); }
		public Object getProperty(Object key) { return doc.getProperty(key); }
		public void putProperty(Object key, Object value) { doc.putProperty(key, value); }
		// The listener runs only after the delegate returns normally. If BadLocationException is
		// thrown, it propagates and no change event is sent.
		public void remove(int offs, int len) throws BadLocationException {
		    doc.remove(offs,len); listener.stateChanged(event);
		}
		// Same rule as remove: notify only after a successful insert into the real document.
		public void insertString(int offset, String str, AttributeSet attr) 
		    throws BadLocationException {
		    doc.insertString(offset,str,attr); listener.stateChanged(event); 
		}
		public String getText(int offset, int length) throws BadLocationException {
		    return doc.getText(offset,length);
		}
		public void getText(int offset, int length, Segment txt) throws BadLocationException {
		    doc.getText(offset, length, txt);
		}
		public Position getStartPosition() { return doc.getStartPosition(); }
		public Position getEndPosition() { return doc.getEndPosition(); }
		public Position createPosition(int offs) throws BadLocationException {
		    return doc.createPosition(offs);
		}
		public Element[] getRootElements() { return doc.getRootElements(); }
		public Element getDefaultRootElement() { return doc.getDefaultRootElement(); }
		public void render(Runnable r) { doc.render(r); }
	    });	
    }

    //------------------------------------------------------------------------
    /*
      Establish relationship between identifiers and fields.
    */

    private final HashMap<Object, FormField> fieldsMap = new HashMap<Object, FormField>(51); 
    /**
     * Ids in installation order, parallel to fieldsMap. Installing an id twice replaces the map
     * entry but lists the id twice here.
     */
    private final ArrayList<Object> fields = new ArrayList<Object>(); // Ordered list of fields
    /**
     * Cached unmodifiable view of fields. Being a view, it also shows ids installed after it was
     * first requested.
     */
    private Collection<Object> exportableFields = null;

    /**
     * Returns ids, not field objects, in the order they were installed.
     */
    public Collection getFields() {
	if ( exportableFields == null ) // Laziness!
	    exportableFields = Collections.unmodifiableCollection(fields);

	return exportableFields;
    }

    /**
     * Field objects in HashMap order, not installation order; getFields gives the order.
     */
    protected Collection<FormField> getFormFields() {
	return Collections.unmodifiableCollection(fieldsMap.values());
    }

    //------------------------------------------------------------------------
    /**
       Generic validator for fields that lets the field examine
       its own contents to verify their validity.
    */
    private static class GenericValidator implements FieldValidator {

	/**
	 * Key into the validators bundle. The message found there is formatted with the field
	 * description as argument {0}.
	 */
	final String errorId;

	GenericValidator(String errorId) {
	    this.errorId = errorId;
	}
	/**
	 * Delegates the decision to the field's own areContentsValid and turns a false result into a
	 * localized FieldValidationException.
	 */
	public void validate(FormField field) throws FieldValidationException {
	    if ( ! field.areContentsValid() ) 
		throw new FieldValidationException(MessageFormat.format(bundle.getString(errorId), field.getDescription()));
	}
    }

    /**
       Installs a field in the Field-Map so that it can be referenced later with the identifier.
    */
    protected void installField(Object id, FormField field) {
	// Registration happens before fireFieldAdded, so a listener can already find the field by id
	// when the event arrives.
	fieldsMap.put(id, field);
	fields.add(id);

	// Install generic validator based on validation flags (if any):

	FieldValidator genericValidator = field.createGenericValidator();
	if ( genericValidator != null )
	    addFieldValidator(id, genericValidator);

	// Headers added without an id never reach installField and so leave a pending hyperlink
	// listener in place for the next field.
	hyperlinkListener = null;  // Consumed (until next addXXXField whatsoever)

	fireFieldAdded(id);
    }

    /**
       Returns the field associated with the identifier.
    */
    public FormField getFormField(Object id) { return fieldsMap.get(id); }

    //------------------------------------------------------------------------

    private JTextField createTextFieldControl(boolean editable, int flags) {
	// The cast lets both branches of the conditional share the JTextField type, which
	// JPasswordField extends.
	JTextField control = ((flags & PASSWORD) != 0) ? (JTextField)new JPasswordField(): new JTextField();
	Object style = getProperty(TEXT_FIELD_CONTROL_STYLE);

	// The control becomes read-only if the caller asks for it or if NOT_EDITABLE is set. Neither
	// path ever turns editing back on.
	if ( ! editable ) control.setEditable(false);
	else {
	    if ( (flags & NOT_EDITABLE) != 0 ) 
		control.setEditable(false);
	}

	// Styling is optional. Without TEXT_FIELD_CONTROL_STYLE in the map, the control keeps its
	// plain Swing look.
	if ( style != null )
	    ((ControlStyle)style).setupComponent(control, flags);

	return control;
    }

    private JTextArea createTextAreaControl(boolean editable, int flags) {
	JTextArea control = new JTextArea();

	if ( ! editable ) control.setEditable(false);
	else {
	    if ( (flags & NOT_EDITABLE) != 0 ) 
		control.setEditable(false);
	}

	// Same optional styling as text fields, but keyed on TEXT_AREA_CONTROL_STYLE and applied after
	// the editable state is settled.
	Object style = getProperty(TEXT_AREA_CONTROL_STYLE);
	if ( style != null ) ((ControlStyle)style).setupComponent(control, flags);

	return control;
    }

    /**
     * Uses the text field font and shows up to 20 rows before the list scrolls.
     */
    private static JComboBox createComboBox(ComboBoxModel model) {
	JComboBox combo = new FormComboBox(model);

	combo.setFont(UIManager.getFont("TextField.font"));
	combo.setMaximumRowCount(20);

	return combo;
    }

    /**
     * Like createComboBox but editable, so the user can type text that is not in the prompt list.
     */
    private static JComboBox createPromptComboBox(ComboBoxModel model) {
	JComboBox combo = new FormComboBox(model);

	combo.setFont(UIManager.getFont("TextField.font"));
	combo.setMaximumRowCount(20);
	combo.setEditable(true);

	return combo;
    }

    //------------------------------------------------------------------------

    private static boolean eq(Object a, Object b) {
	// Null-safe equality: two nulls are equal, and null never equals a non-null value.
	if ( a == null ) return b == null;
	else return a.equals(b);
    }

    //------------------------------------------------------------------------

    private final class PromptedStringField extends BasicStandardFormField {

	/**
	 * Editable combo whose list is the prompt list and whose editor wraps the text field that
	 * carries the document wrapper.
	 */
	final JComboBox comboControl;
	final FormComboEditor editor;
	/**
	 * Model wrapping promptList; its selection is stored as a string.
	 */
	final ComboBoxModel prompt;
	/**
	 * Value last passed to setContentsImpl, kept only when NOT_EDITABLE and KEEP_ORIGINAL_VALUE
	 * are both set. getContentsImpl then returns it unchanged instead of reading the editor.
	 */
	Object origValue;

	/**
	 * The text field gets the document wrapper before it goes into the editor, so each typed
	 * change reaches this field as a change event. The focus handler is installed on the editor
	 * component fetched back from the combo.
	 */
	PromptedStringField(Object id, String description, ListModel promptList, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  TEXT_FIELD_CONTROL_PREFERRED_WIDTH, true);
	    assert promptList != null; // Use StringField if you don't need prompt 

	    JTextField textField = new JTextField();
	    addPostDocumentChangeListener(textField,this);

	    editor = new FormComboEditor(textField);

	    comboControl = createPromptComboBox(prompt = new PromptComboBoxModel(promptList));
	    comboControl.setEditor(editor);

	    setControl(comboControl);
	    setOptional(optionalPane);
	    installFocusHandler((JTextField)comboControl.getEditor().getEditorComponent());
	}

	/**
	 * Null becomes empty text. When the editor text already equals the value, a state change is
	 * fired without touching the model. Otherwise the value goes to the combo model, which stores
	 * its toString. For example, editor "abc" and value "abc" only fires, while Integer 42 is not
	 * equal to the text "42" and so goes to the model.
	 */
	public void setContentsImpl(Object value) {
	    if ( value == null ) value = "";

	    Object oldValue = editor.getText();
	    if ( eq(oldValue,value) )
		fireStateChanged();
	    else comboControl.getModel().setSelectedItem(value);

	    if ( isFlagSet(NOT_EDITABLE) && isFlagSet(KEEP_ORIGINAL_VALUE) ) 
		origValue = value;
	}

	/**
	 * Examples: with TRIM, "  x  " gives "x". With TRIM and ALLOW_NULL, "   " gives null; with
	 * TRIM alone it gives "".
	 */
	public Object getContentsImpl() {
	    if ( isFlagSet(NOT_EDITABLE) && isFlagSet(KEEP_ORIGINAL_VALUE) ) 
		return origValue;

	    String strValue = editor.getText();

	    // Same behaviour as StringField
	    if ( isFlagSet(TRIM) ) strValue = strValue.trim();

	    if ( strValue.isEmpty() ) {
		if ( isFlagSet(ALLOW_NULL) ) return null;
		else return "";
	    }
	    else return strValue;
	}

	/**
	 * A non-editable JComboBox still lets the user pick an entry from the prompt list; only typing
	 * is turned off.
	 */
	protected void setEditableImpl(boolean state) {
	    comboControl.setEditable(state);
	}

	public boolean isEditable() { return comboControl.isEditable(); }

	/**
	 * Swapping in an empty model detaches the combo from the prompt model, which drops its own
	 * subscription to promptList once no listeners remain.
	 */
	public void dispose() { comboControl.setModel(GUIUtils.emptyComboBoxModel); }
    }

    /**
     * Shows the items of another ListModel as they are and keeps its own selection as a string. It
     * re-fires the inner model's add, remove and change events with itself as source. It
     * subscribes to the inner model only while it has listeners of its own.
     */
    private static class PromptComboBoxModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
	
	private static final long serialVersionUID = -6406723284602359920L;

	final ListModel listModel;
	/**
	 * Selecting item X stores X.toString(), so getSelectedItem returns a String or null even when
	 * the list holds other objects.
	 */
	Object selectedItem;

	PromptComboBoxModel(ListModel listModel) { this.listModel = listModel; }

	public int getSize() { return listModel.getSize(); }
	public Object getElementAt(int index) { return listModel.getElementAt(index); }

	public Object getSelectedItem() { return selectedItem; }
	public void setSelectedItem(Object item) {

	    // Selection is kept as a string:
	    selectedItem = item == null ? null : item.toString();
	    // The index range -1..-1 is the Swing convention for a selection change, which JComboBox
	    // reacts to by refreshing what it displays.
	    fireContentsChanged(this, -1, -1);
	}

	public void intervalAdded(ListDataEvent e) {
	    fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
	}
	
	public void intervalRemoved(ListDataEvent e) {
	    fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
	}

	public void contentsChanged(ListDataEvent e) {
	    fireContentsChanged(this, e.getIndex0(), e.getIndex1());
	}
	/**
	 * The count is checked before the listener is added, so the first listener of any type
	 * triggers the subscription to the inner model.
	 */
	public void addListDataListener(ListDataListener l) {
	    if ( listenerList.getListenerCount() == 0 ) listModel.addListDataListener(this);
	    super.addListDataListener(l);
	}
	/**
	 * The listener is removed first, then the subscription is dropped once the count reaches 0, so
	 * the inner model stops referring to this model after its last listener leaves.
	 */
	public void removeListDataListener(ListDataListener l) {
	    super.removeListDataListener(l);
	    if ( listenerList.getListenerCount() == 0 ) listModel.removeListDataListener(this);
	}
    }

    //------------------------------------------------------------------------

    private final class StringField extends BasicStandardFormField {

	/**
	 * Built by createTextFieldControl, so PASSWORD, NOT_EDITABLE and the text field style all
	 * apply to it.
	 */
	final JTextField textControl;
	/**
	 * Same rule as the prompted field: filled only when NOT_EDITABLE and KEEP_ORIGINAL_VALUE are
	 * both set.
	 */
	Object origValue;

	/**
	 * The document wrapper is attached after the control is styled, so each edit then reaches this
	 * field as a state change.
	 */
	StringField(Object id, String description, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  TEXT_FIELD_CONTROL_PREFERRED_WIDTH, true);

	    textControl = createTextFieldControl(true, flags);
	    addPostDocumentChangeListener(textControl,this);

	    setControl(textControl);
	    setOptional(optionalPane);
	    installFocusHandler(textControl);
	}

	/**
	 * Any object is accepted and shown through toString. For example, Integer 7 shows "7". With
	 * NOT_EDITABLE and KEEP_ORIGINAL_VALUE the Integer itself comes back from getContentsImpl;
	 * otherwise the String "7" does.
	 */
	public void setContentsImpl(Object value) { 
	    textControl.setText(value == null ? "" : value.toString());

	    if ( isFlagSet(NOT_EDITABLE) && isFlagSet(KEEP_ORIGINAL_VALUE) ) 
		origValue = value;
	}
	/**
	 * Examples: with TRIM, " a " gives "a". With TRIM and ALLOW_NULL, "   " gives null. Without
	 * TRIM, "   " is returned as it is.
	 */
	public Object getContentsImpl() { 
	    if ( isFlagSet(NOT_EDITABLE) && isFlagSet(KEEP_ORIGINAL_VALUE) ) 
		return origValue;

	    String strValue = textControl.getText();

	    if ( isFlagSet(TRIM) ) strValue = strValue.trim();

	    if ( strValue.isEmpty() ) {
		if ( isFlagSet(ALLOW_NULL) ) return null;
		else return "";
	    }
	    else return strValue;
	}
	protected void setEditableImpl(boolean state) { textControl.setEditable(state); }
	public boolean isEditable() { return textControl.isEditable(); }
    }

    //------------------------------------------------------------------------  

    private static FieldValidator genericNumericValidator = null;

    private static FieldValidator genericNumericFieldValidator() {
	if ( genericNumericValidator == null ) 
	    genericNumericValidator = new GenericValidator("invalidNumberFormat");

	return genericNumericValidator;
    }

    private final class NumericField extends BasicStandardFormField {

	/**
	 * Also reached from setMaxDecimalDigits, which changes its decimal settings after the field is
	 * built.
	 */
	final torn.gui.NumericField numericControl;

	/**
	 * With NOT_EDITABLE the control is built with mode 0 and editing turned off. Otherwise the
	 * mode is 1 | 16 = 17 with CALCULATOR, or 1 | 2 = 3 without.
	 */
	NumericField(Object id, String description, Class numericClass, NumberRange range, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  NUMERIC_CONTROL_PREFERRED_WIDTH, false);	

	    if ( isFlagSet(NOT_EDITABLE) ) {
		numericControl = new torn.gui.NumericField(numericClass, 0);
		numericControl.setEditable(false);
	    }
	    else {
		numericControl = new torn.gui.NumericField(numericClass, 
							   1 | (isFlagSet(CALCULATOR) ? 16 : 2));
	    }

	    // Alignment is decided from the property value in force when the field is built.
	    if ( Boolean.TRUE.equals(getProperty(RIGHT_ALIGNED_NUMERIC_CONTROLS)) )
		numericControl.setHorizontalAlignment(JTextField.RIGHT);

	    // A null range leaves the control's own range in place. The convenience overloads pass an
	    // unlimited range instead.
	    if ( range != null ) numericControl.setRange(range);
	    numericControl.addChangeListener(this);
	    // Starts with a null value, so a newly added numeric field holds no number.
	    numericControl.setValue(null);

	    // The cast relies on the map holding a Character for this key, which the defaults and
	    // checkValue ensure.
	    char decimalPoint = ((Character)getProperty(DECIMAL_POINT_CHARACTER)).charValue();
	    numericControl.setDecimalPointCharacter(decimalPoint);

	    setControl(numericControl);
	    setOptional(optionalPane);
	    installFocusHandler(numericControl.getTextComponent());
	}

	/**
	 * The cast to Number means a non-Number value fails with ClassCastException, not
	 * illegalContentType.
	 */
	public void setContentsImpl(Object value) { numericControl.setValue((Number)value); }
	public Object getContentsImpl() { return numericControl.getValue(); }
	protected void setEditableImpl(boolean state) { numericControl.setEditable(state); }
	public boolean isEditable() { return numericControl.isEditable(); }

	/**
	 * The control's own format check comes first. Then, unless ALLOW_NULL is set, getValue(true)
	 * must be non-null. An empty field without ALLOW_NULL is therefore invalid, and the generic
	 * validator reports invalidNumberFormat for it.
	 */
	public boolean areContentsValid() {
	    if ( ! numericControl.isContentValid() ) return false;
	    
	    // Additional check for ALLOW_NULL:
	    
	    if ( ! isFlagSet(ALLOW_NULL) && numericControl.getValue(true) == null )
		return false;
	    
	    return true;
	}

	/**
	 * The shared validator returned here is attached by installField, so form validation ends up
	 * calling areContentsValid.
	 */
	public FieldValidator createGenericValidator() {
	    return genericNumericFieldValidator();
	}
    }

    //------------------------------------------------------------------------

    private final class ColorField extends BasicStandardFormField {

	/**
	 * Built with ALLOW_NULL passed in both branches of the constructor.
	 */
	final torn.gui.ColorField colorControl;

	/**
	 * NOT_EDITABLE only adds setEditable(false) on top of the same construction. Color fields take
	 * no optional pane and no focus handler.
	 */
	ColorField(Object id, String description, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  COLOR_CONTROL_PREFERRED_WIDTH, false);	

	    if ( isFlagSet(NOT_EDITABLE) ) {
		colorControl = new torn.gui.ColorField(isFlagSet(ALLOW_NULL));
		colorControl.setEditable(false);
	    }
	    else colorControl = new torn.gui.ColorField(isFlagSet(ALLOW_NULL));

	    // The field listens to the control's change events and starts with a null colour.
	    colorControl.addChangeListener(this);
	    colorControl.setValue(null);

	    // No decimal point in a color:
	    
	    ((Character)getProperty(DECIMAL_POINT_CHARACTER)).charValue();

	    setControl(colorControl);
	}

	/**
	 * The cast to Color means other value types fail with ClassCastException.
	 */
	public void setContentsImpl(Object value) { colorControl.setValue((Color)value); }
	public Object getContentsImpl() { return colorControl.getValue(); }
	protected void setEditableImpl(boolean state) { colorControl.setEditable(state); }
	public boolean isEditable() { return colorControl.isEditable(); }
	/**
	 * An empty colour is invalid unless ALLOW_NULL is set. Any non-null colour passes.
	 */
	public boolean areContentsValid() {	

	    // Validate for ALLOW_NULL:
	    
	    if ( ! isFlagSet(ALLOW_NULL) && 
		 colorControl.getValue() == null ) return false;
	    
	    return true;
	}

    }

    //------------------------------------------------------------------------  

    private static FieldValidator genericDateValidator = null;

    private static FieldValidator genericDateFieldValidator() {
	if ( genericDateValidator == null ) 
	    genericDateValidator = new GenericValidator("invalidDateFormat");

	return genericDateValidator;
    }

    private final class DateField extends BasicStandardFormField {

	/**
	 * Its input check and value drive both areContentsValid and getContentsImpl.
	 */
	final torn.gui.DateField dateControl;

	/**
	 * The caller's DateFormat decides parsing and display. The control's change events drive this
	 * field.
	 */
	DateField(Object id, String description, DateFormat dateFormat, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  DATE_CONTROL_PREFERRED_WIDTH, false);	

	    dateControl = new torn.gui.DateField(dateFormat);

	    dateControl.addChangeListener(this);

	    setControl(dateControl);
	    setOptional(optionalPane);
	    installFocusHandler(dateControl.getTextComponent());
	}

	public Object getContentsImpl() { return dateControl.getValue(); }

	/**
	 * Only null or a java.util.Date is accepted, so a java.sql.Timestamp passes as a Date subclass
	 * while a String ends in illegalContentType.
	 */
	public void setContentsImpl(Object value) { 
	    if ( value == null ) dateControl.setValue(null);
	    else {
		if ( value instanceof Date ) dateControl.setValue((Date)value);
		else illegalContentType(value); // throws
	    }
	}

	protected void setEditableImpl(boolean state) { dateControl.setEditable(state); }

	public boolean isEditable() { return dateControl.isEditable(); }

	/**
	 * Invalid when the control's input check fails, or, unless ALLOW_NULL is set, when it holds no
	 * date.
	 */
	public boolean areContentsValid() {
	    if ( ! dateControl.isInputValid() ) return false;
	    
	    // Additional check for ALLOW_NULL:
	    
	    if ( ! isFlagSet(ALLOW_NULL) && dateControl.getValue() == null )
		return false;
	    
	    return true;
	}

	public FieldValidator createGenericValidator() {
	    return genericDateFieldValidator();
	}

    }

    //------------------------------------------------------------------------  

    private final class TimestampField extends BasicStandardFormField {

	/**
	 * Built with the caller's format, a Calendar for the default time zone and locale, and a fixed
	 * 1.
	 */
	final torn.gui.TimestampField control;

	/**
	 * The focus handler is installed with null, not with a text component of the control.
	 */
	TimestampField(Object id, String description, DateFormat dateFormat, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  TIMESTAMP_CONTROL_PREFERRED_WIDTH, false);	

	    control = new torn.gui.TimestampField(dateFormat, Calendar.getInstance(), 1);
	    control.addChangeListener(this);

	    setControl(control);
	    setOptional(optionalPane);
	    installFocusHandler(null);
	}

	public Object getContentsImpl() { return control.getValue(); }

	/**
	 * Same type rule as DateField: null clears, a Date is set, anything else throws.
	 */
	public void setContentsImpl(Object value) { 
	    if ( value == null ) control.setValue(null);
	    else {
		if ( value instanceof Date ) control.setValue((Date)value);
		else illegalContentType(value); // throws
	    }
	}

	protected void setEditableImpl(boolean state) { control.setEditable(state); }

	public boolean isEditable() { return control.isEditable(); }

	/**
	 * Same two checks as DateField: the input must pass the control's check, and it must be
	 * non-null unless ALLOW_NULL is set.
	 */
	public boolean areContentsValid() {
	    if( ! control.isInputValid() )
		return false;

	    // Additional check for ALLOW_NULL:
	    
	    if ( ! isFlagSet(ALLOW_NULL) && control.getValue() == null )
		return false;
	    
	    return true;
	}

	/**
	 * Timestamp errors are reported with the date message key invalidDateFormat.
	 */
	public FieldValidator createGenericValidator() {
	    return genericDateFieldValidator();
	}

    }

    //------------------------------------------------------------------------  

    private static FieldValidator genericTimeValidator = null;

    private static FieldValidator genericTimeFieldValidator() {
	if ( genericTimeValidator == null ) 
	    genericTimeValidator = new GenericValidator("invalidTimeFormat");

	return genericTimeValidator;
    }

    private final class TimeField extends BasicStandardFormField {

	/**
	 * Holds the time as a Date, accepted and returned by the contents methods.
	 */
	final torn.gui.TimeField timeControl;

	/**
	 * No format is passed, unlike the date and timestamp fields.
	 */
	TimeField(Object id, String description, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  TIME_CONTROL_PREFERRED_WIDTH, false);	

	    timeControl = new torn.gui.TimeField();
	    timeControl.addChangeListener(this);

	    setControl(timeControl);
	    setOptional(optionalPane);
	    installFocusHandler(timeControl.getTextComponent());
	}

	public Object getContentsImpl() { return timeControl.getValue(); }

	/**
	 * Accepts only null or a Date, matching what the control's getValue returns.
	 */
	public void setContentsImpl(Object value) { 
	    if ( value == null ) timeControl.setValue(null);
	    else {
		if ( value instanceof Date ) timeControl.setValue((Date)value);
		else illegalContentType(value); // throws
	    }
	}

	protected void setEditableImpl(boolean state) { timeControl.setEditable(state); }

	public boolean isEditable() { return timeControl.isEditable(); }

	/**
	 * Accepts any content, so the time validator attached via createGenericValidator never rejects
	 * this field.
	 */
	public boolean areContentsValid() {
	    return true;
	}

	public FieldValidator createGenericValidator() {
	    return genericTimeFieldValidator();
	}

    }

    //------------------------------------------------------------------------  

    private final class SimpleDateField extends BasicStandardFormField {

	/**
	 * Plain text field built through createTextFieldControl, so PASSWORD and NOT_EDITABLE apply
	 * here too.
	 */
	final JTextField control;
	/**
	 * Used both to parse the text and to format values written into it.
	 */
	final DateFormat dateFormat;

	/**
	 * The width property comes from the caller; addSimpleDateField passes
	 * SIMPLE_DATE_CONTROL_PREFERRED_WIDTH. No optional pane is added.
	 */
	SimpleDateField(Object id, String description, DateFormat dateFormat, Property preferredWidthProperty, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  preferredWidthProperty, false);	

	    control = createTextFieldControl(true, flags);

	    this.dateFormat = dateFormat;
	    addPostDocumentChangeListener(control, this);

	    setControl(control);
	    installFocusHandler(control);
	}

	/**
	 * Parses the trimmed text. Text that does not parse, or a date followed by extra characters,
	 * yields null just as empty text does. For example, a valid date followed by " x" stops
	 * parsing before the space, so the position falls short of the length and null is returned.
	 */
	public Object getContentsImpl() { 
	    final String text = control.getText().trim();
	    final ParsePosition pos = new ParsePosition(0);
	    final Date parsedDate = dateFormat.parse(text,pos);

	    // Only a full match counts as a date.

	    if ( parsedDate == null ||
		 pos.getIndex() != text.length() ) return null;
	    else return parsedDate;
	}

	/**
	 * Writes the Date in the field's DateFormat. Null clears the text, and any other type throws.
	 */
	public void setContentsImpl(Object value) { 
	    if ( value == null ) control.setText("");
	    else {
		if ( value instanceof Date ) control.setText(dateFormat.format((Date)value));
		else illegalContentType(value); // throws
	    }
	}
	protected void setEditableImpl(boolean state) { control.setEditable(state); }
	public boolean isEditable() { return control.isEditable(); }

	/**
	 * Empty text is judged on its own: it is valid only with ALLOW_NULL. Non-empty text must parse
	 * completely, the same rule getContentsImpl applies.
	 */
	public boolean areContentsValid() {
	    final String text = control.getText().trim();

	    if ( text.isEmpty() ) return isFlagSet(ALLOW_NULL);

	    final ParsePosition pos = new ParsePosition(0);
	    final Date parsedDate = dateFormat.parse(text,pos);
	    
	    // Only a full match counts as a date.

	    if ( parsedDate == null ||
		 pos.getIndex() != text.length() ) return false;
	    else return true;
	}

	public FieldValidator createGenericValidator() {
	    return genericDateFieldValidator();
	}
    }

    //------------------------------------------------------------------------  

    private final class TextAreaField extends BoxStandardFormField {

	/**
	 * Scrolled JTextArea whose visible row count comes from the caller.
	 */
	final JTextArea control;

	/**
	 * Used when PLACE_LABEL_AT_LEFT_SIDE is absent. LINE_WRAP turns on word wrapping, and the
	 * document wrapper reports each edit.
	 */
	TextAreaField(Object id, String description, int visibleRows, int flags) {
	    super(id, StandardForm.this, flags,description, hyperlinkListener,
		  TEXT_AREA_CONTROL_PREFERRED_WIDTH, true, true);
	    setIsScrolled(true);

	    control = createTextAreaControl(true, flags);
	    control.setRows(visibleRows);
	    if ( isFlagSet(LINE_WRAP) ) { // Line wrapping
		control.setLineWrap(true);  
		control.setWrapStyleWord(true);  // Wrap between words instead of characters
	    }

	    addPostDocumentChangeListener(control, this);

	    setControl(control);
	    installFocusHandler(null);
	}

	/**
	 * The ALLOW_NULL check runs after trimming. Without ALLOW_NULL, empty text comes back as "",
	 * and with TRIM off, a blank area comes back as its blanks.
	 */
	public Object getContentsImpl() { 
	    String text = isFlagSet(TRIM) ? control.getText().trim() : control.getText();
	    return (isFlagSet(ALLOW_NULL) && text.isEmpty()) ? null : text;
	}
	/**
	 * Any value is shown through toString, and null clears the area.
	 */
	public void setContentsImpl(Object value) { control.setText(value == null ? "" : value.toString()); }
	protected void setEditableImpl(boolean state) { control.setEditable(state); }
	public boolean isEditable() { return control.isEditable(); }
    }

    //------------------------------------------------------------------------  

    private final class TextAreaFieldLabelAtLeft extends BasicStandardFormField {

	/**
	 * Same text area setup as TextAreaField.
	 */
	final JTextArea control;

	/**
	 * Built on BasicStandardFormField and chosen when PLACE_LABEL_AT_LEFT_SIDE is set. Otherwise
	 * it behaves like TextAreaField.
	 */
	TextAreaFieldLabelAtLeft(Object id, String description, int visibleRows, int flags) {
	    super(id, StandardForm.this, flags,description, hyperlinkListener,
		      TEXT_AREA_CONTROL_PREFERRED_WIDTH, true);
	    setIsScrolled(true);

	    control = createTextAreaControl(true, flags);
	    control.setRows(visibleRows);
	    if ( isFlagSet(LINE_WRAP) ) { // Line wrapping
		control.setLineWrap(true);  
		control.setWrapStyleWord(true);  // Wrap between words instead of characters
	    }

	    addPostDocumentChangeListener(control, this);

	    setControl(control);

	    installFocusHandler(null);
	}

	/**
	 * Same trimming and ALLOW_NULL rule as TextAreaField.
	 */
	public Object getContentsImpl() { 
	    String text = isFlagSet(TRIM) ? control.getText().trim() : control.getText();
	    return (isFlagSet(ALLOW_NULL) && text.isEmpty()) ? null : text;
	}
	public void setContentsImpl(Object value) { control.setText(value == null ? "" : value.toString()); }
	protected void setEditableImpl(boolean state) { control.setEditable(state); }
	public boolean isEditable() { return control.isEditable(); }
    }

    //------------------------------------------------------------------------

    private final class ChoiceField extends BasicStandardFormField {

	final JPanel pane = new JPanel(new BorderLayout());
	/**
	 * Always created and always the holder of the selection, even when a text field is the control
	 * on screen.
	 */
	JComboBox comboControl; // Nicht angezeigt bei NOT_EDITABLE
	JTextField textControl; // Wird erst benoetigt bei editable == false
	boolean enabled = true;
	/**
	 * Tracks which control is shown: true for the combo, false for the read-only text field.
	 */
	boolean editable = true;

	/**
	 * The combo is created and listened to in every case. With NOT_EDITABLE, a text field from
	 * createTextFieldControl, which turns editing off for that flag, is shown instead.
	 */
	ChoiceField(Object id, String description, ComboBoxModel dataModel, 
		    Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  TEXT_FIELD_CONTROL_PREFERRED_WIDTH, true);

	    comboControl = createComboBox(dataModel);
	    comboControl.addActionListener(this);
	    if ( isFlagSet(NOT_EDITABLE) ) {
		textControl = createTextFieldControl(true, flags);
		editable = false;
		setControl(textControl);
	    }
	    else setControl(comboControl);

	    setOptional(optionalPane);
	    installFocusHandler(null);
	}

	/**
	 * Always read from the combo model, so the text field serves only as a display.
	 */
	public Object getContentsImpl() { 
	    return comboControl.getModel().getSelectedItem();
	}

	/**
	 * Sets the model's selection, mirrors it into the text field when that one is shown, then
	 * fires a state change itself.
	 */
	public void setContentsImpl(Object value) { 
	    comboControl.getModel().setSelectedItem(value);
	    if ( ! editable ) textControl.setText(value != null ? value.toString() : "");
	    fireStateChanged();
	}

	/**
	 * Applies the state to whichever controls exist, since either may be swapped in later.
	 */
	public void setEnabled(boolean state) {
	    super.setEnabled(state);
	    if ( comboControl != null ) comboControl.setEnabled(state);
	    if ( textControl != null ) textControl.setEnabled(state);
	    enabled = state;
	}

	/**
	 * Going read-only creates the text field on first need, copies the selected item's text into
	 * it and swaps it in. Going editable shows the combo again. The explicit setEditable(false)
	 * covers fields built without NOT_EDITABLE, where createTextFieldControl leaves the control
	 * editable.
	 */
	protected void setEditableImpl(boolean state) { 
	    editable = state;
	    if ( ! editable ) {
		if ( textControl == null ) {
		    textControl = createTextFieldControl(true, flags);
		    textControl.setEditable(false);
		}
		Object item = comboControl.getSelectedItem();
		textControl.setText(item != null ? item.toString() : "");
		setControl(textControl);
	    }
	    else setControl(comboControl);
	}
	public boolean isEditable() { return editable; }

	/**
	 * An empty model detaches the combo from the caller's model.
	 */
	public void dispose() { comboControl.setModel(GUIUtils.emptyComboBoxModel); }

    }

    //------------------------------------------------------------------------
    /*
      Choice field backed by an external ItemSelectionModel; the selected
      item is shown as text and changes are reported as data changes.
    */

    private final class StubChoiceField extends BasicStandardFormField implements ChangeListener {

	/**
	 * Built with editable false, so it only displays the selected item's text.
	 */
	final JTextField control;
	/**
	 * Supplied by the caller and holds the field's contents.
	 */
	final ItemSelectionModel selectionModel;
	boolean enabled = true;
	boolean editable = true;

	/**
	 * Registers with the selection model, then calls stateChanged(null) once so the text shows the
	 * current item. That call also fires a data-changed event before the field is installed.
	 */
	StubChoiceField(Object id, String description, 
			ItemSelectionModel selectionModel, Component optionalPane, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  TEXT_FIELD_CONTROL_PREFERRED_WIDTH, true);	

	    this.selectionModel = selectionModel;
	    selectionModel.addChangeListener(this);

	    control = createTextFieldControl(false, flags);

	    setControl(control);
	    setOptional(optionalPane);
	    stateChanged(null);
	    installFocusHandler(null);
	}

	/**
	 * Contents live in the selection model. Changes the model reports come back through
	 * stateChanged, which refreshes the text.
	 */
	public Object getContentsImpl() { return selectionModel.getSelectedItem();  }
	public void setContentsImpl(Object value) { selectionModel.setSelectedItem(value);}
	/**
	 * The text field stays read-only in both states; only the optional component is enabled or
	 * disabled and the flag recorded.
	 */
	public void setEditableImpl(boolean state) { 
	    if ( optionalComponent != null ) optionalComponent.setEnabled(state);
	    editable = state;
	}
	public boolean isEditable() { return editable; }
	/**
	 * Unregisters from the caller's selection model, so it stops calling this field.
	 */
	public void dispose() { selectionModel.removeChangeListener(this); }
	/**
	 * The event argument is not read, which lets the constructor pass null.
	 */
	public void stateChanged(ChangeEvent event) {
	    // Update
	    Object value = selectionModel.getSelectedItem();
	    control.setText(value == null ? "" : value.toString());
	    dataChangedNotify(id);
	}
    }

    //------------------------------------------------------------------------

    private final class TreeChoiceField extends BasicStandardFormField {

	/**
	 * JTree over the caller's TreeModel, showing 12 rows, used by the combo to pick an item.
	 */
	final JTree tree; 
	JTreeComboBox comboControl;
	JTextField textControl; // for editable==false needed 
	boolean enabled = true;
	boolean editable = true;

	/**
	 * The read-only text field is created up front and not editable, ready for
	 * setEditableImpl(false).
	 */
	TreeChoiceField(Object id, String description, 
			ItemSelectionModel selectionModel, TreeModel elements, 
			Component optionalPane, int flags) {
	    
	    super(id, StandardForm.this, flags, description, hyperlinkListener, 
		  null, true); // preferredControlWidth not specified yet
	    tree = new JTree(elements);
	    comboControl = new JTreeComboBox(selectionModel,tree);
	    comboControl.setFont(UIManager.getFont("TextField.font"));
	    tree.setVisibleRowCount(12);

	    comboControl.addActionListener(this);
	    setControl(comboControl);
	    textControl = new JTextField();
	    textControl.setEditable(false);
	    setOptional(optionalPane);
	}

	public Object getContentsImpl() { return comboControl.getSelectedItem();  }
	/**
	 * Reads the selection back after setting it, so the text shows what the combo holds rather
	 * than the value passed in.
	 */
	public void setContentsImpl(Object value) { 
	    
	    comboControl.setSelectedItem(value);
	    Object item = comboControl.getSelectedItem();
	    if ( ! editable ) textControl.setText(item != null ? item.toString() : "");
	}
	/**
	 * Swaps between the combo and the read-only text field, refreshing the text from the current
	 * selection each time it goes read-only.
	 */
	public void setEditableImpl(boolean state) { 
	    editable = state;
	    if ( ! editable ) {
		Object item = comboControl.getSelectedItem();
		textControl.setText(item != null ? item.toString() : "");
		setControl(textControl);
	    }
	    else setControl(comboControl);
	}
	public boolean isEditable() { return editable; }
	/**
	 * Replaces the tree's model with an empty tree whose root is labelled "ROOT".
	 */
	public void dispose() {
	    tree.setModel(DataModels.emptyTreeModel("ROOT"));
	}
    }

    //------------------------------------------------------------------------  

    private final class YesNoField extends BasicStandardFormField {

	/**
	 * Holds the yes/no value in its button model's selected state.
	 */
	final JCheckBox control = new JCheckBox();

	/**
	 * NOT_EDITABLE disables the check box, since JCheckBox has no separate editable state. Colour
	 * and font follow IMPORTANT, taken from the properties in force now.
	 */
	YesNoField(Object id, String description, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener,
		  null, true); // preferredControlWidth not specified yet
	    
	    if ( isFlagSet(NOT_EDITABLE) )
		control.setEnabled(false); 

	    control.setForeground((Color)getProperty(isFlagSet(IMPORTANT) ? IMPORTANT_COLOR : STANDARD_COLOR));
	    control.setFont((Font)getProperty(isFlagSet(IMPORTANT) ? IMPORTANT_FONT : STANDARD_FONT));
	    control.addActionListener(this);

	    setControl(control);  // YesNoField has no optionalPane
	    installFocusHandler(null);
	}

	/**
	 * Always returns a Boolean, never null, even with ALLOW_NULL.
	 */
	public Object getContentsImpl() {
	    return control.getModel().isSelected() ? Boolean.TRUE : Boolean.FALSE; 
	}
	/**
	 * Null and FALSE clear the box and TRUE ticks it. Any other value, including the String
	 * "true", throws through illegalContentType.
	 */
	public void setContentsImpl(Object value) { 
	    if ( value == null || value.equals(Boolean.FALSE) )	control.setSelected(false);
	    else if ( value.equals(Boolean.TRUE) ) control.setSelected(true);
	    else illegalContentType(value); // throws
	}
	/**
	 * Editable maps to enabled, so a read-only check box also looks disabled.
	 */
	protected void setEditableImpl(boolean state) { control.setEnabled(state); }
	public boolean isEditable() { return control.isEnabled(); }
    }

    //------------------------------------------------------------------------  

    static final Dimension dim0x4 = new Dimension(0,4);
    static final Dimension dim0x5 = new Dimension(0,5);
    static final Dimension dim0x12 = new Dimension(0,12);

    /**
     * Owns the Swing pane, and visible fields and separators are added to it in call order.
     */
    private final FormLayout layout;

    private final class HeaderField extends StandardFormField {

	/**
	 * The label whose text is the field's contents.
	 */
	final JLabel header;
	/**
	 * Chooses between the plain label and the label framed by bevels in createPane.
	 */
	final boolean bevel;

	/**
	 * Passes a null description. The font and colour come from HEADER_FONT and HEADER_COLOR as
	 * they stand at construction.
	 */
	HeaderField(Object id, String text, boolean bevel, int flags) {
	    super(id, StandardForm.this, null, flags);
	    this.bevel = bevel;

	    header = new JLabel(text,JLabel.LEFT);
	    header.setFont((Font)getProperty(HEADER_FONT));
	    header.setForeground((Color)form.getProperty(HEADER_COLOR));
	}

	/**
	 * With bevel set, the label sits between two Bevel components in a horizontal BoxLayout.
	 * Otherwise the label itself is the pane.
	 */
	protected JComponent createPane() {
	    if ( bevel ) {
		JPanel box = new JPanel(); box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
		box.add(new Bevel(2,1));
		Box.createRigidArea(dim0x4);
		box.add(header);
		Box.createRigidArea(dim0x4);
		box.add(new Bevel(2,1));
		return box;
	    }
	    else return header;
	}

	/**
	 * Contents are the header text, so an installed header can be relabelled through the form.
	 */
	public Object getContentsImpl() { return header.getText(); }
	public void setContentsImpl(Object value) { header.setText(value == null ? "" : value.toString()); }

	/**
	 * Fixed answers: a header always reports enabled and editable, and setEditableImpl ignores the
	 * state.
	 */
	public boolean isEnabled() { return true; }
	public boolean isEditable() { return true; }

	protected void setEditableImpl(boolean state) {}
    }

    //------------------------------------------------------------------------  

    private final class MultipleChoiceField extends BoxStandardFormField {

	/**
	 * List with check-box style selection over the caller's ListModel.
	 */
	final MultipleChoiceList control;

	/**
	 * Used without PLACE_LABEL_AT_LEFT_SIDE. NOT_EDITABLE makes the list non-editable, and
	 * selection changes reach this field as its listener.
	 */
	MultipleChoiceField(Object id, String description, ListModel items, 
			    int visibleRows, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener, 
		  null, true, false);  // preferredControlWidth not specified yet

	    control = new MultipleChoiceList(items, visibleRows, true);
	    if ( isFlagSet(NOT_EDITABLE) ) 
		control.setEditable(false);

	    control.addMultipleSelectionListener(this);
	    setControl(control);

	    installFocusHandler(null);
	}
	/**
	 * Returns the control's selected items. An empty selection becomes null only under ALLOW_NULL.
	 */
	public Object getContentsImpl() { 
	    Collection items = control.getSelectedItems();
	    if ( isFlagSet(ALLOW_NULL) && items.isEmpty() ) return null;

	    return items;
	}
	/**
	 * Accepts null to clear, an Object[] or a Collection. Anything else throws through
	 * illegalContentType.
	 */
	public void setContentsImpl(Object value) {
	    if ( value == null ) control.deselectAll();
	    else {
		if ( value instanceof Object[] ) control.setSelectedItems((Object[])value);
		else if ( value instanceof Collection ) control.setSelectedItems((Collection)value);
		else illegalContentType(value); // throws
	    }
	}
	protected void setEditableImpl(boolean state) { control.setEditable(state); }
	public boolean isEditable() { return control.isEditable(); }

	/**
	 * An empty list model detaches the control from the caller's model.
	 */
	public void dispose() { control.setListModel(GUIUtils.emptyListModel); }
    }

    //------------------------------------------------------------------------  

    private final class MultipleChoiceFieldLabelAtLeft extends BasicStandardFormField {

	/**
	 * Same list control as MultipleChoiceField.
	 */
	final MultipleChoiceList control;

	/**
	 * Built on BasicStandardFormField for PLACE_LABEL_AT_LEFT_SIDE. Contents and editing rules
	 * match MultipleChoiceField.
	 */
	MultipleChoiceFieldLabelAtLeft(Object id, String description, ListModel items, 
				       int visibleRows, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener, 
		  null, true);  // preferredControlWidth not specified yet

	    control = new MultipleChoiceList(items, visibleRows, true);
	    if ( isFlagSet(NOT_EDITABLE) ) 
		control.setEditable(false);

	    control.addMultipleSelectionListener(this);
	    setControl(control);

	    installFocusHandler(null);
	}
	/**
	 * Same rule: the selected items, or null for none under ALLOW_NULL.
	 */
	public Object getContentsImpl() { 
	    Collection items = control.getSelectedItems();
	    if ( isFlagSet(ALLOW_NULL) && items.isEmpty() ) return null;

	    return items;
	}
	/**
	 * Accepts null, Object[] or Collection, like MultipleChoiceField.
	 */
	public void setContentsImpl(Object value) {
	    if ( value == null ) control.deselectAll();
	    else {
		if ( value instanceof Object[] ) control.setSelectedItems((Object[])value);
		else if ( value instanceof Collection ) control.setSelectedItems((Collection)value);
		else illegalContentType(value); // throws
	    }
	}
	protected void setEditableImpl(boolean state) { control.setEditable(state); }
	public boolean isEditable() { return control.isEditable(); }

	public void dispose() { control.setListModel(GUIUtils.emptyListModel); }

    }
    
    //------------------------------------------------------------------------  

    private final class AssembleField extends BoxStandardFormField {
	/**
	 * Each AssembleField owns its own AssembleList, created with argument 4.
	 */
	final AssembleList jalControl = new AssembleList(4);

	/**
	 * Used without PLACE_LABEL_AT_LEFT_SIDE. The popup supplies items to add, and change events
	 * from the list reach this field.
	 */
	AssembleField(Object id, String description, AssembleListPopup popup, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener, 
		  null, true, false);  // preferredControlWidth not specified yet
	    jalControl.setPopup(popup);
	    jalControl.addChangeListener(this);
	    setControl(jalControl);
	    installFocusHandler(null);
	}
	/**
	 * Returns the assembled items. An empty list becomes null only under ALLOW_NULL.
	 */
	public Object getContentsImpl() {
	    Collection items = jalControl.getItems();

	    if ( isFlagSet(ALLOW_NULL) && items.isEmpty() ) return null;

	    return items;
	}   
	/**
	 * Null removes all items. An Object[] or a Collection replaces them, and anything else throws.
	 */
	public void setContentsImpl(Object value) { 
	    if ( value == null ) jalControl.removeAll();
	    else {
		if ( value instanceof Object[] ) jalControl.setItems((Object[])value);
		else if ( value instanceof Collection ) jalControl.setItems((Collection)value);
		else illegalContentType(value); // throws
	    }
	}
	protected void setEditableImpl(boolean state) { jalControl.setEditable(state); }
	public boolean isEditable() { return jalControl.isEditable(); }
    }

    //------------------------------------------------------------------------  

    private final class AssembleFieldLabelAtLeft extends BasicStandardFormField {
	/**
	 * Same control setup as AssembleField.
	 */
	final AssembleList jalControl = new AssembleList(4);

	/**
	 * Built on BasicStandardFormField for PLACE_LABEL_AT_LEFT_SIDE. Otherwise it behaves like
	 * AssembleField.
	 */
	AssembleFieldLabelAtLeft(Object id, String description, AssembleListPopup popup, int flags) {
	    super(id, StandardForm.this, flags, description, hyperlinkListener, 
		  null, true  // preferredControlWidth not specified yet
		  );  
	    jalControl.setPopup(popup);
	    jalControl.addChangeListener(this);
	    setControl(jalControl);
	    installFocusHandler(null);
	}
	public Object getContentsImpl() {
	    Collection items = jalControl.getItems();

	    if ( isFlagSet(ALLOW_NULL) && items.isEmpty() ) return null;

	    return items;
	}   
	public void setContentsImpl(Object value) { 
	    if ( value == null ) jalControl.removeAll();
	    else {
		if ( value instanceof Object[] ) jalControl.setItems((Object[])value);
		else if ( value instanceof Collection ) jalControl.setItems((Collection)value);
		else illegalContentType(value); // throws
	    }
	}
	protected void setEditableImpl(boolean state) { jalControl.setEditable(state); }
	public boolean isEditable() { return jalControl.isEditable(); }
    }

    //------------------------------------------------------------------------

    private static class DummyField extends AbstractFormField {

	/**
	 * Holds whatever value was last set, with no control, no conversion and no validation.
	 */
	private Object content = null;

	public Object getContentsImpl() { return content; }
	public void setContentsImpl(Object value) { content = value; }

	public boolean isEnabled() { return true; }
	public boolean isEditable() { return true; }
    }

    //------------------------------------------------------------------------

    public JComponent getPane() { return layout.getPane(); }

    /**
     * Uses a DefaultFormLayout.
     */
    public StandardForm() { this(new DefaultFormLayout()); }

    /**
     * The propertiesMap field was initialised to the current default map, so that map is marked
     * shared here. The pane border comes from it.
     */
    public StandardForm(FormLayout layout) {
	this.layout = layout;
	defaultPropertiesMapShared = true;
	layout.getPane().setBorder((Border)getProperty(BORDER));
    }

    /*
      Adds a form field that is invisible and not part 
      of the layout.
    */
    public void addInvisibleField(Object id) {
	// The field has no control and is not passed to the layout; it only stores a value under the
	// id.
	FormField field = new DummyField();

	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addExternalField(final Object id, ExternalFormField field) {
	// The external field is laid out before installation. Its change events become data-changed
	// events carrying id.
	layout.addField(field);
	field.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent event) { fireDataChanged(true, id); }
	    });
	installField(id, field);
    }

    /**
     * Adds a 12 pixel high empty gap.
     */
    public void addSeparator() { layout.addSeparator(Box.createRigidArea(dim0x12)); }

    public void addBevelSeparator() { 
	// Adds a 5 pixel gap, a Bevel line, then another 5 pixel gap.
	layout.addSeparator(Box.createRigidArea(dim0x5));
	layout.addSeparator(new Bevel(2,1));
	layout.addSeparator(Box.createRigidArea(dim0x5));
    }

    //------------------------------------------------------------------------

    public void addStringField(Object id, String description) { addStringField(id, description, null, DEFAULT); }
    /**
     * Both shorter overloads pass no optional pane.
     */
    public void addStringField(Object id, String description, int flags) { addStringField(id, description, null, flags); }

    /**
     * The field is built before installField runs, so it still sees any pending hyperlink
     * listener.
     */
    public void addStringField(Object id, String description, Component optionalPane, int flags) {
	StringField field = new StringField(id,description,optionalPane, flags);
	layout.addField(field);
	installField(id,field);
    }
    
    /**
     * promptList must not be null; the constructor asserts it.
     */
    public void addStringField(Object id, String description, ListModel promptList, Component optionalPane, int flags) {
	PromptedStringField field = new PromptedStringField(id,description,promptList, optionalPane, flags);
	layout.addField(field);
	installField(id,field);
    }

    public void addColorField(Object id, String description) { addColorField(id, description, DEFAULT); }

    /**
     * Color fields take no optional pane.
     */
    public void addColorField(Object id, String description, int flags) {
	ColorField field = new ColorField(id, description, flags);
	layout.addField(field);
	installField(id,field);
    }

    //------------------------------------------------------------------------

    private static NumberRange unlimitedRange = new NumberRange(null, null);
    /**
     * Set by createLabelAsHyperlink, read by the next field constructor and cleared by
     * installField.
     */
    private ActionListener hyperlinkListener;

    /**
     * Goes through the range overload with an unlimited range and DEFAULT flags.
     */
    public void addNumericField(Object id, String description, Class numericClass) {
	addNumericField(id, description, numericClass, unlimitedRange, DEFAULT);
    }

    /**
     * Same unlimited range, with no optional pane.
     */
    public void addNumericField(Object id, String description, Class numericClass, int flags) {
	addNumericField(id, description, numericClass, unlimitedRange, null, flags);
    }

    /**
     * Passes no optional pane to the full overload.
     */
    public void addNumericField(Object id, String description, Class numericClass, NumberRange range, int flags) {
	addNumericField(id, description, numericClass, range, null, flags);
    }

    /**
     * The field reads the form's properties while being built, so properties set later do not
     * change its alignment or decimal separator.
     */
    public void addNumericField(Object id, String description, Class numericClass, NumberRange range, Component optionalPane, int flags) {
	NumericField field = new NumericField(id, description, numericClass, range, optionalPane, flags);
	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addSimpleDateField(Object id, String description, DateFormat dateFormat, int flags) {
	SimpleDateField field = new SimpleDateField(id, description, dateFormat, 
						    SIMPLE_DATE_CONTROL_PREFERRED_WIDTH, flags);
	layout.addField(field);
	installField(id, field);
    }

    public void addDateField(Object id, String description, DateFormat dateFormat) {
	addDateField(id, description, dateFormat, DEFAULT);
    }

    /**
     * No optional pane is passed for date fields.
     */
    public void addDateField(Object id, String description, DateFormat dateFormat, int flags) {
	DateField field = new DateField(id, description, dateFormat, null, flags);
	layout.addField(field);
	installField(id, field);
    }

    public void addTimestampField(Object id, String description, DateFormat dateFormat) {
	addTimestampField(id, description, dateFormat, DEFAULT);
    }

    /**
     * No optional pane is passed for timestamp fields.
     */
    public void addTimestampField(Object id, String description, DateFormat dateFormat, int flags) {
	TimestampField field = new TimestampField(id, description, dateFormat, null, flags);
	layout.addField(field);
	installField(id, field);
    }
  
    /**
     * Delegates to addTimeField with DEFAULT flags.
     */
    public void addTImeField(Object id, String description) {
	addTimeField(id, description, DEFAULT);
    }

    /**
     * No optional pane is passed for time fields.
     */
    public void addTimeField(Object id, String description, int flags) {
	TimeField field = new TimeField(id, description, null, flags);
	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addTextAreaField(Object id, String description, int rows) {
	addTextAreaField(id, description, rows, DEFAULT);
    }

    /**
     * rows sets the visible row count. PLACE_LABEL_AT_LEFT_SIDE selects the variant.
     */
    public void addTextAreaField(Object id, String description, int rows, int flags) {
	StandardFormField field;
	if ( (flags & PLACE_LABEL_AT_LEFT_SIDE ) != 0 ) 
	    field = new TextAreaFieldLabelAtLeft(id, description, rows, flags);
	else 
	    field = new TextAreaField(id, description, rows, flags);

	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addYesNoField(Object id, String description) {
	addYesNoField(id, description, DEFAULT);
    }

    /**
     * The check box is the whole control, with no optional pane.
     */
    public void addYesNoField(Object id, String description, int flags) {
	YesNoField field = new YesNoField(id, description, flags);
	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addChoiceField(Object id, String description, Collection elements) {
	addChoiceField(id, description, elements, null, DEFAULT);
    }

    public void addChoiceField(Object id, String description, Collection elements, int flags) {
	addChoiceField(id, description, elements, null, flags);
    }

    /**
     * The collection is copied into an array, so later changes to it do not reach the combo.
     */
    public void addChoiceField(Object id, String description, Collection elements, Component optionalPane, int flags) {
	ChoiceField field = new ChoiceField(id, description, DataModels.createComboBoxModel(elements.toArray()),
					    optionalPane, flags);
	layout.addField(field);
	installField(id, field);
    }

    public void addChoiceField(Object id, String description, ComboBoxModel model) {
	addChoiceField(id, description, model, null, DEFAULT);
    }

    public void addChoiceField(Object id, String description, ComboBoxModel model, int flags) {
	addChoiceField(id, description, model, null, flags);
    }

    /**
     * The caller's model is used directly, so changes to it show in the combo until dispose
     * replaces it.
     */
    public void addChoiceField(Object id, String description, ComboBoxModel model, Component optionalPane, int flags) {
	ChoiceField field = new ChoiceField(id, description, model, optionalPane, flags);
	layout.addField(field);
	installField(id, field);
    }

    /**
     * Shows the external selection as read-only text in place of a combo.
     */
    public void addChoiceField(Object id, String description, ItemSelectionModel selectionModel, Component optionalPane, int flags) {
	StubChoiceField field = new StubChoiceField(id, description, selectionModel, optionalPane, flags);
	layout.addField(field);
	installField(id, field);
    }

    /**
     * Creates a fresh DefaultItemSelectionModel to hold the selection.
     */
    public void addChoiceField(Object id, String description, TreeModel elements, int flags) {
	addChoiceField(id, description, new DefaultItemSelectionModel(), elements, null, flags);
    }

    public void addChoiceField(Object id, String description, ItemSelectionModel selectionModel, TreeModel elements, int flags) {
	addChoiceField(id, description, selectionModel, elements, null, flags);
    }

    /**
     * The caller's selection model holds the selection and the TreeModel supplies the items.
     */
    public void addChoiceField(Object id, String description, ItemSelectionModel selectionModel, TreeModel elements, Component optionalPane, int flags) {
	TreeChoiceField field = new TreeChoiceField(id, description, selectionModel, 
						    elements, optionalPane, flags);
	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addMultipleChoiceField(Object id, String description, ListModel model) {
	// Visible rows equal the model's size at call time. For example, 7 items show 7 rows, and an
	// empty model gives 0.
	addMultipleChoiceField(id, description, model, model.getSize(), DEFAULT);
    }

    public void addMultipleChoiceField(Object id, String description, ListModel model, int flags) {
	addMultipleChoiceField(id, description, model, model.getSize(), flags);
    }

    /**
     * PLACE_LABEL_AT_LEFT_SIDE chooses between the two list field classes.
     */
    public void addMultipleChoiceField(Object id, String description, ListModel model, int visibleRows, int flags) {
	StandardFormField field;
	if ( (flags & PLACE_LABEL_AT_LEFT_SIDE ) != 0 ) 
	    field = new MultipleChoiceFieldLabelAtLeft(id, description, model, visibleRows, flags);
	else 
	    field = new MultipleChoiceField(id, description, model, visibleRows, flags);
	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void setRendererForField(Object fieldId, ListCellRenderer renderer) {
	// Applies only to choice and multiple-choice fields. An unknown id or another field type is
	// ignored without error.
	final FormField x = getFormField(fieldId);
	if ( x instanceof ChoiceField ) {
	    ChoiceField field = ((ChoiceField)x);
	    if ( field.comboControl != null ) field.comboControl.setRenderer(renderer);
	}
	else if ( x instanceof MultipleChoiceField ) {
	    MultipleChoiceField field = ((MultipleChoiceField)x);
	    if ( field.control != null ) field.control.setRenderer(renderer);
	}
	else if ( x instanceof MultipleChoiceFieldLabelAtLeft ) {
	    MultipleChoiceFieldLabelAtLeft field = ((MultipleChoiceFieldLabelAtLeft)x);
	    if ( field.control != null ) field.control.setRenderer(renderer);
	}
    }

    //------------------------------------------------------------------------

    public void addAssembleField(Object id, String description, AssembleListPopup popup) {
	addAssembleField(id, description, popup, DEFAULT);
    }

    /**
     * PLACE_LABEL_AT_LEFT_SIDE chooses between the two assemble field classes.
     */
    public void addAssembleField(Object id, String description, AssembleListPopup popup, int flags) {
	StandardFormField field;
	if ( (flags & PLACE_LABEL_AT_LEFT_SIDE ) != 0 ) 
	    field = new AssembleFieldLabelAtLeft(id, description, popup, flags);
	else 
	    field = new AssembleField(id, description, popup, flags);
	layout.addField(field);
	installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addBevelHeader(String text) { addBevelHeader(null, text, DEFAULT); }
    public void addBevelHeader(String text, int flags) { addBevelHeader(null, text, flags); }
    public void addBevelHeader(Object id, String text) { addBevelHeader(id, text, DEFAULT); }
    /**
     * The header's pane is placed as a separator. Only with a non-null id is the header installed
     * and found through getFormField.
     */
    public void addBevelHeader(Object id, String text, int flags) {
	final HeaderField field = new HeaderField(id, text, true, flags);
	layout.addSeparator(field.getPane());
	if ( id != null ) installField(id, field);
    }

    //------------------------------------------------------------------------

    public void addHeader(Object id, String text) { addHeader(id, text, DEFAULT); }
    /**
     * Same as addBevelHeader but the pane is the bare label.
     */
    public void addHeader(Object id, String text, int flags) {
	final HeaderField field = new HeaderField(id, text, false, flags);
	layout.addSeparator(field.getPane());
	if ( id != null ) installField(id, field);
    }

    public void addHeader(String text) { addHeader(null, text, DEFAULT); }
    public void addHeader(String text, int flags) { addHeader(null, text, flags); }

    //------------------------------------------------------------------------

    public void dispose() {
	// Disposes each field that implements Disposable. The property maps and the layout are left as
	// they are.
	for( FormField field : getFormFields() ) {
	    if ( field instanceof Disposable ) {
		((Disposable)field).dispose();
	    }
	}
    }

    //------------------------------------------------------------------------

    public void nextLine() { layout.nextLine(); }

    //------------------------------------------------------------------------

    public void createLabelAsHyperlink(ActionListener hyperlinkListener) {
	// Takes effect for the next field constructed only, because installField resets it to null.
	this.hyperlinkListener = hyperlinkListener;
    }

    //------------------------------------------------------------------------

    /**
     * Maximale Nachkommastellen eines Zahlenfeldes einstellen,
     * optional mit Nullen aufgefuellt.
     */
    public void setMaxDecimalDigits(Object numericFieldId, int digitsCount, boolean padWithZeros) {
	// Throws IllegalArgumentException when the id is unknown or belongs to a non-numeric field.
	// Otherwise it changes the control's decimal digit limit and zero padding.
	FormField _field = fieldsMap.get(numericFieldId);
	if ( _field == null ) 
	    throw new IllegalArgumentException("No field exists in this form with id " + numericFieldId);
	if ( ! (_field instanceof NumericField) ) 
	    throw new IllegalArgumentException("Can only set maximum decimal digits for a numeric field");
	
	torn.gui.NumericField numericControl = ((NumericField)_field).numericControl;
	numericControl.setMaxDecimalDigits(digitsCount);
	numericControl.setPadWithZeros(padWithZeros);
    }

    //------------------------------------------------------------------------

    public void setControlWidthPreferences(Object fieldId, int minWidth, int prefWidth, int maxWidth) {
	// Writes the three widths straight onto the field and revalidates the pane. Ids that are
	// unknown or not StandardFormField, such as external fields, throw IllegalArgumentException.
	FormField _field = fieldsMap.get(fieldId);
	if ( _field == null ) 
	    throw new IllegalArgumentException("No field exists in this form with id " + fieldId);
	
	if ( ! (_field instanceof StandardFormField) ) 
	    throw new IllegalArgumentException("Cannot set control width preferences in external field : " + fieldId);

	StandardFormField field = (StandardFormField)_field;
	field.minimumControlWidth = minWidth;
	field.preferredControlWidth = prefWidth;
	field.maximumControlWidth = maxWidth;
	layout.getPane().revalidate();
    }

}
