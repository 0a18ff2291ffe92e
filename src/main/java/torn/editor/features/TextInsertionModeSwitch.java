package torn.editor.features;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;

import torn.editor.common.SegmentCache;
import torn.util.WeakCollection;

/**
 * Insert -&gt; Overwrite mode switch for typing text into text components.
 * Provides caret that changes its aspect according to the current mode.
 * The mode can be changed by pressing <code>Insert</code> key or by
 * invocation of the {@link #setMode} method. Check {@link #getMode}
 * method for determining current mode. The default mode is {@link #MODE_INS}.
 */
public class TextInsertionModeSwitch
{
    /**
     * Insertion mode.
     */
    public static final boolean MODE_INS = false;

    /**
     * Deletion mode.
     */
    public static final boolean MODE_DEL = true;

    private static final KeyStroke INSERT = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

    private boolean mode = MODE_INS;

    private JTextComponent textComponent;
    private Caret oldCaret;

    private final class ModeAwareCaret extends DefaultCaret {
        private final Rectangle rect = new Rectangle();
        private int lastWidth = 10;

        public void paint(Graphics g) {
            if (isVisible()) {
                try {
                    TextUI mapper = textComponent.getUI();
                    int dot = getDot();
                    Rectangle r;

                    if (mode == MODE_INS) {
                        r = mapper.modelToView(textComponent, dot, Position.Bias.Forward);
                        if (r == null) return;
                        r.width = 2;
                        super.paint(g);
                    } else {
                        Rectangle r1 = mapper.modelToView(textComponent, dot, Position.Bias.Forward);
                        Rectangle r2 = mapper.modelToView(textComponent, dot + 1, Position.Bias.Backward);
                        if (r1 == null || r2 == null) return;

                        // Block caret spanning the character at the dot.
                        r = new Rectangle(r1.x, r1.y, r2.x - r1.x, r1.height);
                        if (r.width <= 0) r.width = lastWidth; // End of line.
                        lastWidth = r.width;
                    }

                    if (width > 0 && height > 0 && !contains(r)) {
                        Rectangle clip = g.getClipBounds();
                        if (clip != null && !clip.contains(this))
                            repaint();
                        damage(r);
                    }

                    g.setColor(textComponent.getCaretColor());
                    g.fillRect(r.x, r.y, r.width, r.height);

                    if (mode == MODE_DEL) {
                        // Draw the character that is to be deleted in the block caret.
                        Insets insets = textComponent.getInsets();
                        rect.setBounds(insets.left, insets.bottom, 0, 0);
                        g.setXORMode(Color.white);
                        g.setClip(r.x, r.y, r.width, r.height);
                        View root = mapper.getRootView(textComponent);
                        int viewIndex = root.getViewIndex(dot, Position.Bias.Forward);
                        root.getView(viewIndex).paint(g, root.getChildAllocation(viewIndex, rect));
                        g.setPaintMode();
                    }
                }
                catch (BadLocationException ex) {}
            }
        }

        protected synchronized void damage(Rectangle r) {
            if (r != null) {
                // Repaint area extends beyond the caret bounds on both sides.
                x = r.x - 4;
                y = r.y;
                width = r.width + 10;
                height = r.height;
                repaint();
            }
        }

        protected void adjustVisibility(Rectangle nloc) {
            nloc.width += 2;
            super.adjustVisibility(nloc);
        }
        
        public void notifyModeChanged() {
            super.repaint();
        }
    }

    private final ModeAwareCaret modeAwareCaret = new ModeAwareCaret();
    private final Action switchAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            setMode(!mode);
        }
    };

    /**
     * Installs <code>Insert</code> key action and replacement caret to
     * the text component.
     *
     * @see #uninstall
     */
    public void install(JTextComponent textComponent) {
        if (textComponent == null)
            throw new IllegalArgumentException("Null component to install to");
        if (this.textComponent != null)
            throw new IllegalArgumentException("Already installed to : " + this.textComponent);

        InputMap inputMap = textComponent.getInputMap();
        ActionMap actionMap = textComponent.getActionMap();
        inputMap.put(INSERT, "switch-text-insertion-mode");
        actionMap.put("switch-text-insertion-mode", switchAction);
        
        oldCaret = textComponent.getCaret();
        exchangeCaret(textComponent, oldCaret, modeAwareCaret);

        this.textComponent = textComponent;
    }

    /**
     * Uninstalls the text components from the {@link TextInsertionModeSwitch}.
     *
     * @throws IllegalArgumentException When the passed text component is different
     *  to that previously {@link #install}ed one.
     */
    public void uninstall(JTextComponent textComponent) {
        if (textComponent == null)
            throw new IllegalArgumentException("Null component to uninstall from");
        if (textComponent != this.textComponent)
            throw new IllegalArgumentException("Bad component to uninstall from");
            
        InputMap inputMap = textComponent.getInputMap();
        ActionMap actionMap = textComponent.getActionMap();
        inputMap.remove(INSERT);
        actionMap.remove("switch-text-insertion-mode");
        exchangeCaret(textComponent, modeAwareCaret, oldCaret);

        this.textComponent = null;
    }

    private static void exchangeCaret(JTextComponent textComponent, Caret oldCaret, Caret newCaret) {
        int blinkRate = oldCaret.getBlinkRate();
        textComponent.setCaret(newCaret);
        newCaret.setBlinkRate(blinkRate);
        newCaret.setVisible(textComponent.hasFocus());
    }

    /**
     * Mode switch can be installed only to one component at the time.
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * The list of <code>JLabel</code>s synced with the current mode
     * of this mode switch. The text displayed in created components is
     * determined by the {@link #formatMode} and is updated every time
     * the mode changes.
     */
    private final WeakCollection labelComponents = new WeakCollection(new ArrayList());

    /**
     * Create a <code>JLabel</code> component simultaneously adopting
     * current mode presentation. The particular representation
     * is provided by {@link #formatMode} method.
     */
    public JLabel createLabelComponent() {
        JLabel label = new JLabel(formatMode(mode), JLabel.CENTER);
        labelComponents.add(label);
        return label;
    }

    /**
     * Format the state of the current mode into some string presentation.
     * The default implementation returns string "INS" for insertion
     * mode and "DEL" for deletion mode.
     */
    protected String formatMode(boolean mode) {
        return mode == MODE_INS ? "INS" : "DEL"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns state of the current mode of this switch.
     */
    public boolean getMode() {
        return mode;
    }

    /**
     * Changes state of the current text mode of this switch.
     */
    public void setMode(boolean value) {
        if (mode != value) {
            mode = value;

            String text = formatMode(mode);
            modeAwareCaret.notifyModeChanged();
            for (Iterator i = labelComponents.iterator(); i.hasNext(); )
                ((JLabel)i.next()).setText(text);
        }
    }

    /**
     * In deletion mode, when there is no selection and a single character
     * is about to be inserted, removes the character following the caret,
     * unless it is <code>'\n'</code>.
     *
     * @param textComponent The text component for some modifications of its
     *  model to be prepared for sequence replacement of the current
     *  selection.
     * @param content The content to replace the selection with.
     */
    public void prepareReplaceSelection(JTextComponent textComponent, String content) {
        if (mode == MODE_DEL && textComponent == this.textComponent && content != null && content.length() == 1) {
            Caret caret = textComponent.getCaret();
            int dot;

            // If selection is a caret...
            if ((dot = caret.getDot()) == caret.getMark()) {
                Segment text = SegmentCache.getSegment();
                try {
                    Document document = textComponent.getDocument();
                    document.getText(dot, 1, text);
                    if (text.array[text.offset] != '\n')
                        document.remove(dot, 1);
                }
                catch (BadLocationException ex) {}
                finally { SegmentCache.releaseSegment(text); }
            }
        }
    }
}
