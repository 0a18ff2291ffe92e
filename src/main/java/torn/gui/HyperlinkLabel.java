package torn.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Label which behaves like hypertext link.<P>
 * The label can change its text color and underline its text depending on
 * user interaction, and it fires an action event on release of the mouse
 * button over the label. Normal color can be set with
 * <code>setForeground()</code> method and highlight color with
 * <code>setHighlightColor()</code> method.<P>
 * There 4 constants for highlight or underline mode. If you want to make a
 * simulation of HTML hyperlinks, set both underline and highlight modes to
 * <code>MODE_ON_ROLLOVER</code>. One or both of them can be set to other modes.
 * <p>The actionCommand property of the label is passed with
 * <code>ActionEvent</code> to listeners registered by
 * <code>addActionListener()</code> method.<p>A disabled label shows the normal
 * cursor and does not react on the mouse.
 */
public class HyperlinkLabel extends JLabel
{
    // --- Public constants -----------------------------------------------
    
    public final static int MODE_NEVER = 0;
    /**
     * The modes are ordered from never to always; the setters accept only 0 to 3, so a new mode
     * needs their range checks changed too.
     */
    public final static int MODE_ON_ACTIVATE = 1;
    public final static int MODE_ON_ROLLOVER = 2;
    public final static int MODE_ALWAYS = 3;
    
    // --- Private constants ----------------------------------------------
    private final static Cursor rolloverCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private final static Cursor normalCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    
    // --- Private variables ----------------------------------------------
    private Color normalColor = UIManager.getColor("Label.foreground");
    /**
     * Default highlight color; the setter javadocs quote the same 20, 0, 180.
     */
    private Color highlightColor = new Color(20, 0, 180);
    private int underlineMode = MODE_ON_ROLLOVER;
    private int highlightMode = MODE_ON_ROLLOVER;
    
    /**
     * Both flags feed getForeground() and paint(), and only the mouse listener, setEnabled() and
     * the ancestor listener change them.
     */
    private boolean rollover = false;
    private boolean mousePressed = false;
    
    // --- Public interface -----------------------------------------------
    
    /**
     * Constructs new empty hyperlink label.
     */
    public HyperlinkLabel() {
        super();
        // Listeners and the cursor are installed only after the JLabel constructor has finished.
        setup();
    }
    
    /**
     * Constructs new hyperlink label with the given text.
     */
    public HyperlinkLabel(String text) {
        super(text);
        setup();
    }

    /**
     * Constructs new hyperlink label with the given text and alignment.
     */
    public HyperlinkLabel(String text, int align) {
        super(text, align);
        setup();
    }

    /**
     * Installs the given text color as normal color.
     */
    public void setForeground(Color color) {
        // Only normalColor is stored; getForeground() picks the color each time it is read, so
        // this value shows only while no highlight applies.
        normalColor = color;
        repaint();
    }
    
    /**
     * Sets underline mode to one of <code>MODE_XXX</code > constants. A label
     * with mode set to <code>MODE_ON_ROLLOVER</code> can imitate HTML
     * hyperlinks (under normal conditions it's not underlined, under mouse
     * it is underlined and its color changes to 20, 0, 180). If some of the
     * modes (highlight or underline) isn't changing text color, it can be also
     * disabled by <code>setHighlightColor()</code> call which sets the same
     * color like normal text.
     */
    public void setUnderlineMode(int mode) {
        // Accepts MODE_NEVER through MODE_ALWAYS; anything else throws without changing the mode.
        if (mode < 0 || mode > 3) throw new IllegalArgumentException();
        underlineMode = mode;
        repaint();
    }
    
    /**
     * Sets highlight mode to one of <code>MODE_XXX</code > constants. A label
     * with mode set to <code>MODE_ON_ROLLOVER</code> can imitate HTML
     * hyperlinks (under normal conditions it's not underlined, under mouse
     * it is underlined and its color changes to 20, 0, 180). If some of the
     * modes (highlight or underline) isn't changing text color, it can be also
     * disabled by <code>setHighlightColor()</code> call which sets the same
     * color like normal text.
     */
    public void setHighlightMode(int mode) {
        if (mode < 0 || mode > 3) throw new IllegalArgumentException();
        highlightMode = mode;
        repaint();
    }
    
    /**
     * Returns underline mode set for this label.
     */
    public int getUnderlineMode() {
        return underlineMode;
    }
    
    /**
     * Returns hightlight mode set for this label.
     */
    public int getHighlightMode() {
        return highlightMode;
    }
    
    /**
     * Sets the highlight color.
     */
    public void setHighlightColor(Color color) {
        // No repaint here, so a new color appears only at the next repaint.
        highlightColor = color;
    }
    
    /**
     * Returns the current text color: the highlight color while the highlight
     * mode applies, otherwise the normal color.
     */
    public Color getForeground() {
        // MODE_ON_ACTIVATE needs the mouse both inside and pressed; pressing and then dragging out
        // reverts to normalColor. MODE_NEVER always falls through to normalColor.
        if (highlightMode == MODE_ALWAYS) return highlightColor;
        else if (highlightMode == MODE_ON_ROLLOVER && rollover) return highlightColor;
        else if (highlightMode == MODE_ON_ACTIVATE && rollover && mousePressed) return highlightColor;
        else return normalColor;
    }
    
    private void setup() {
        // The hand cursor is the enabled default; setEnabled() swaps it for the default cursor.
        setCursor(rolloverCursor);
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                // While the label is disabled, mouse events leave the state untouched;
                // setEnabled(false) clears rollover itself.
                if (isEnabled()) {
                    rollover = true;
                    repaint();
                }
            }
            
            public void mouseExited(MouseEvent e) {
                if (isEnabled()) {
                    rollover = false;
                    repaint();
                }
            }

            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    mousePressed = true;
                    repaint();
                }
            }
            
            public void mouseReleased(MouseEvent e) {
                // A release counts only after a press on this label. The pressed flag is cleared
                // even when the mouse has left, so press, drag out and release fires nothing.
                if (isEnabled() && mousePressed) {
                    mousePressed = false;
                    if (rollover) {
                        repaint();
                        // Fired after mousePressed is cleared, so listeners read the released
                        // state.
                        fireHyperlinkActivated();
                    }
                }
            }
        });
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                // A mouseExited may never arrive when the label is added, removed or shown again,
                // so rollover is reset here without a repaint.
                rollover = false; // for sure
            }
            
            public void ancestorMoved(AncestorEvent event) { }
            
            public void ancestorRemoved(AncestorEvent event) {
                rollover = false; // for sure
            }
        });
    }
    
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // mousePressed is left as it is; a release while disabled does not clear it.
        setCursor(enabled ? rolloverCursor : normalCursor);
        if (!enabled && rollover) {
            rollover = false;
            repaint();
        }
    }
    
    /**
     * These rectangles are shared by every instance, so paint() relies on running only on the
     * event dispatch thread and refills them on each use.
     */
    private static final Rectangle viewR = new Rectangle();
    private static final Rectangle iconR = new Rectangle();
    private static final Rectangle textR = new Rectangle();
    
    public void paint(Graphics g) {
        // The underline is drawn over the normally painted label and uses the same conditions as
        // getForeground(), with underlineMode in place of highlightMode.
        super.paint(g);
        if (underlineMode == MODE_ALWAYS
        ||  (underlineMode == MODE_ON_ROLLOVER && rollover)
        ||  (underlineMode == MODE_ON_ACTIVATE && rollover && mousePressed)) {
            Insets i = getInsets();
            viewR.x = i.left;
            viewR.y = i.top;
            viewR.width = getWidth() - i.left - i.right;
            viewR.height = getHeight() - i.top - i.bottom;
            FontMetrics fm = getFontMetrics(getFont());
            // layoutCompoundLabel writes into textR and iconR, so values from the last paint are
            // zeroed first.
            textR.x = textR.y = textR.width = textR.height = 0;
            iconR.x = iconR.y = iconR.width = iconR.height = 0;
            // The cast assumes the paint Graphics is a Graphics2D.
            LineMetrics lm = getFont().getLineMetrics(getText(),((Graphics2D)g).getFontRenderContext());
            SwingUtilities.layoutCompoundLabel(this, fm, getText(), getIcon(), getVerticalAlignment(), getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewR, iconR, textR, getIconTextGap());
            // underline drawn 2 pixels below the baseline of the text
            int y = textR.y + (int) lm.getAscent() + 2;
            // getForeground() makes the underline follow the current text color, including the
            // highlight.
            g.setColor(getForeground());
            // With textR.x = 5 and width 40 the line runs from x 5 to 44. With textR.y = 3 and an
            // ascent of 12.8 it sits at y = 3 + 12 + 2 = 17.
            g.drawLine(textR.x, y, textR.x + textR.width - 1, y);
        }
    }
    
    // --- ActionListener support -----------------------------------------
    
    private String command = "ACTIVATED";
    
    /**
     * The string is passed unchecked as the ActionEvent command; null is stored as given.
     */
    public void setActionCommand(String command) {
        this.command = command;
    }
    
    public String getActionCommand() {
        return command;
    }
    
    public void addActionListener(ActionListener l) {
        // Stored in JComponent's listenerList under the ActionListener key, next to any other
        // listener types.
        listenerList.add(ActionListener.class, l);
    }
    
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }
    
    protected void fireHyperlinkActivated() {
        // The array holds pairs of listener class and listener. Walking it from the end notifies
        // the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // One event is created lazily and shared by all listeners; none is built if no
                // ActionListener is registered.
                if (e == null) e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

}
