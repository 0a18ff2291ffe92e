/*
 * Serves as the base for toolbar drag handles: a transparent component 8 pixels wide and 20, 7 or
 * 40 pixels high as its preferred, minimum or maximum size. Subclasses, such as those in
 * HandleFactory, supply the painting.
 */
package torn.gui.toolbar;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public abstract class ToolBarHandle extends JComponent {

    private static final Dimension MAX_SIZE = new Dimension(8, 40);
    private static final Dimension PREF_SIZE = new Dimension(8, 20);
    private static final Dimension MIN_SIZE = new Dimension(8, 7);

    public ToolBarHandle() {
        setOpaque(false);
    }

    /** This is what subclasses must implement.  */
    abstract public void paintComponent(Graphics g);

    public Dimension getPreferredSize() { return PREF_SIZE; }
    public Dimension getMinimumSize()   { return MIN_SIZE;  }
    public Dimension getMaximumSize()   { return MAX_SIZE;  }

}
