package torn.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * This component is an alternative to <code>HyperlinkLabel</code>. It
 * inherits from <code>JTextArea</code> not from <code>JLabel</code> so it is
 * able to display multi-line text. It changes its text color on user
 * interaction and fires an action event on release of the mouse button over
 * the component.
 */
public class HyperlinkTextArea extends JTextArea
{
    // --- Public constants -----------------------------------------------
    
    public final static int MODE_NEVER = 0;
    /**
     * Same ordering as in HyperlinkLabel; setUnderlineMode() and setHighlightMode() accept only 0
     * to 3.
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
     * The default normal color comes from the label foreground key, so this area matches
     * HyperlinkLabel rather than the text area defaults.
     */
    private Color highlightColor = new Color(20, 0, 180);
    private int underlineMode = MODE_ON_ROLLOVER;
    private int highlightMode = MODE_ON_ROLLOVER;
    
    /**
     * Both flags are read by getForeground() and changed only by the mouse listener, setEnabled()
     * and the ancestor listener.
     */
    private boolean rollover = false;
    private boolean mousePressed = false;
    
    // --- Public interface -----------------------------------------------
    
    /**
     * Constructs new empty hyperlink text area.
     */
    public HyperlinkTextArea() {
        super();
        setup();
    }
    
    /**
     * Constructs new hyperlink text area with the given text.
     */
    public HyperlinkTextArea(String text) {
        super(text);
        setup();
    }

    /**
     * Installs the given text color as normal color.
     */
    public void setForeground(Color color) {
        // Only normalColor is stored; getForeground() chooses the color on each read.
        normalColor = color;
        repaint();
    }
    
    private void setup() {
        setCursor(rolloverCursor);
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                // A disabled area ignores the mouse; setEnabled(false) clears rollover itself.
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
                // Only a release that follows a press here can fire, and only while the mouse is
                // still over the area; dragging out cancels.
                if (isEnabled() && mousePressed) {
                    mousePressed = false;
                    if (rollover) {
                        repaint();
                        // The listeners run after mousePressed has been cleared.
                        fireHyperlinkActivated();
                    }
                }
            }
        });
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                // rollover is reset on any hierarchy change because a mouseExited may be missed;
                // no repaint is requested.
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
        // The hand cursor marks an enabled area; a disabled one shows the default cursor.
        setCursor(enabled ? rolloverCursor : normalCursor);
        if (!enabled && rollover) {
            rollover = false;
            repaint();
        }
    }
    
    /**
     * Command is passed via <code>ActionEvent</code> to the listener. So it
     * identifies the hyperlink. Command can be changed by
     * <code>setActionCommand</code> method.
     */
    private String command = "ACTIVATED";
    
    /**
     * Short string describing the action. This is passed to listeners as part
     * of the <code>ActionEvent</code>.
     */
    public void setActionCommand(String command) {
        this.command = command;
    }
    
    /**
     * Returns the actionCommand property of this component.
     */
    public String getActionCommand() {
        return command;
    }
    
    /**
     * Sets underline mode to one of <code>MODE_XXX</code > constants.
     */
    public void setUnderlineMode(int mode) {
        // Out-of-range values throw and leave the mode unchanged.
        if (mode < 0 || mode > 3) throw new IllegalArgumentException();
        underlineMode = mode;
        repaint();
    }
    
    /**
     * Sets highlight mode to one of <code>MODE_XXX</code > constants. With
     * mode set to <code>MODE_ON_ROLLOVER</code> the text color changes to
     * the highlight color (by default 20, 0, 180) under the mouse. If the
     * highlight color is set to the normal color by
     * <code>setHighlightColor()</code>, the text color doesn't change.
     */
    public void setHighlightMode(int mode) {
        if (mode < 0 || mode > 3) throw new IllegalArgumentException();
        highlightMode = mode;
        repaint();
    }
    
    /**
     * Returns underline mode set for this component.
     */
    public int getUnderlineMode() {
        return underlineMode;
    }
    
    /**
     * Returns hightlight mode set for this component.
     */
    public int getHighlightMode() {
        return highlightMode;
    }
    
    /**
     * Sets the highlight color.
     */
    public void setHighlightColor(Color color) {
        // No repaint is requested, so the color shows at the next repaint.
        highlightColor = color;
    }
    
    /**
     * Returns the current text color: the highlight color while the highlight
     * mode applies, otherwise the normal color.
     */
    public Color getForeground() {
        // MODE_ON_ACTIVATE highlights only while the mouse is inside and pressed; MODE_NEVER
        // always yields normalColor.
        if (highlightMode == MODE_ALWAYS) return highlightColor;
        else if (highlightMode == MODE_ON_ROLLOVER && rollover) return highlightColor;
        else if (highlightMode == MODE_ON_ACTIVATE && rollover && mousePressed) return highlightColor;
        else return normalColor;
    }
    
    // --- ActionListener support -----------------------------------------
    
    public void addActionListener(ActionListener l) {
        // Kept in the inherited listenerList under the ActionListener key.
        listenerList.add(ActionListener.class, l);
    }
    
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }
    
    protected void fireHyperlinkActivated() {
        // Pairs of class and listener are walked from the end, so the most recently added listener
        // is called first.
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // A single event, built only when a listener exists, is passed to every listener.
                if (e == null) e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }
    
}
