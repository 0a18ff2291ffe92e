package torn.editor.sticky;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * <code>StickyNote<code> stores sticky notes used within text type
 * documents.
 *
 * @see       StickyNotes
 *
 */
public class StickyNote {

    /**
     * Default background color for a freshly created
     * <code>StickyNote</code> instances.
     *
     */
    private static final Color DEFAULT_COLOR = new Color(255, 255, 200);

    /**
     * Object carrying property change events management.
     * <code>PropertyChange</code> events are fired for the
     * <code>text</code>, <code>color</code> and <code>position</code>
     * properties.
     *
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Text displayed by the sticky note.
     *
     * @see       #setText(String)
     * @see       #getText()
     */
    private String text;

    /**
     * Background color of the sticky note.
     *
     * @see       #setColor(Color)
     * @see       #getColor()
     */
    private Color color = DEFAULT_COLOR;

    /**
     * A position within docuemnt associated with this sticky note.
     *
     * @see       #setPosition(int)
     * @see       #getPosition()
     */
    private int position;

    /**
     * Constructs a <code>StickyNote</code> instance with no text.
     * The newly created instance has position attribute set to 0 and
     * color set to default light yellow.
     *
     */
    public StickyNote() {
    }

    /**
     * Constructs a <code>StickyNote</code> instance with the given
     * text displayed by the sticky note. The newly created instance has
     * position attribute set to 0 and color set to default light yellow.
     *
     */
    public StickyNote(String text) {
        this.text = text;
    }

    /**
     * Constructs a <code>StickyNote</code> instance with the given
     * text and color. The newly created instance has position
     * attribute set to 0.
     *
     */
    public StickyNote(String text, Color color) {
        this.text = text;
        this.color = color;
    }

    /**
     * Constructs a <code>StickyNote</code> instance with the given
     * text and position displayed by the sticky note. The newly created
     * instance has color set to default light yellow.
     *
     */
    public StickyNote(String text, int position) {
        this.text = text;
        this.position = position;
    }

    /**
     * Constructs a <code>StickyNote</code> instance with the given
     * text, color and position displayed by the sticky note.
     *
     */
    public StickyNote(String text, Color color, int position) {
        this.text = text;
        this.color = color;
        this.position = position;
    }

    /**
     * Sets text of this sticky note.
     *
     */
    public void setText(String newText) {
        String oldText = text;
        this.text = newText;
        propertyChangeSupport.firePropertyChange("text", oldText, newText);
    }

    /**
     * Returns text of this sticky note.
     *
     */
    public String getText() {
        return text;
    }

    /**
     * Sets a <code>Color</code> instance to be used as a background
     * for this sticky note.
     *
     */
    public void setColor(Color newColor) {
        Color oldColor = color;
        this.color = newColor;
        propertyChangeSupport.firePropertyChange("color", oldColor, newColor);
    }

    /**
     * Returns a <code>Color</code> instance to be used as a background
     * for this sticky note.
     *
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets position of this sticky note.
     *
     */
    public void setPosition(int newPosition) {
        int oldPosition = position;
        this.position = newPosition;
        propertyChangeSupport.firePropertyChange("position", oldPosition, newPosition);
    }

    /**
     * Returns position of this sticky note.
     *
     */
    public int getPosition() {
        return position;
    }

    /**
     * Adds a <code>PropertyChangeListener<code> to this sticky note.
     * The listener will receives a <code>PropertyChangeEvent</code>
     * for all properties. A <code>PropertyChangeEvent</code> is not
     * dispatched if oldValue and newValue are equal and non null.
     *
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a <code>PropertyChangeListener<code> from this sticky note.
     *
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a <code>PropertyChangeListener<code> for a specific property
     * to this sticky note. The listener will receives a
     * <code>PropertyChangeEvent</code> only when this specific property
     * has changed. A <code>PropertyChangeEvent</code> is not dispatched
     * if oldValue and newValue are equal and non null.
     *
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a <code>PropertyChangeListener<code> for a specific
     * property from this sticky note.
     *
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
