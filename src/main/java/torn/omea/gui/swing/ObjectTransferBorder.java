/*
 * Wraps one component in a panel whose 2-pixel border shows an object transfer model's state:
 * tinted yellow while waiting, green when ready and red after failure. The panel registers as the
 * model's listener and applies the model's current state in the constructor. The ready border is
 * replaced by an empty border through the dropBorder timeout, while the waiting and failed borders
 * stay until the next event. Border colours come from three shared caches that blend each
 * indicator colour half and half with the panel's background.
 */
package torn.omea.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.util.Timeout;

public class ObjectTransferBorder extends JPanel implements ObjectTransferListener
{
    //
    // Fields
    //

    private final Timeout dropBorder = new Timeout(1000,
        Dynamic.runnable(new MethodInvocation(this,"dropBorder")));
    /**
     * Its 2-pixel insets match the thickness of the line borders, so the panel's size does not
     * change when the state border is removed.
     */
    public static final Border emptyBorder = new EmptyBorder(2,2,2,2);

    public void dropBorder()
    {
        setBorder(emptyBorder);
    }

    /**
     * The pending timeout is stopped first, so a drop scheduled by an earlier completion cannot
     * clear a border set later.
     */
    private void setBorder(boolean useTimeoutToDrop,Border border)
    {
        dropBorder.stop();
        setBorder(border);
        if (useTimeoutToDrop) dropBorder.start();
    }


    //
    // Border cache, 3 instances
    //

    public static class BorderCache
    {
        private Color  background = null;
        private Border border     = null;
        private final Color indicator;

        public BorderCache(Color indicator)
        {
            this.indicator = indicator;
        }
        /**
         * Holds one border for the last background seen and builds a new line border only when a
         * different background is passed in.
         */
        public Border getBorder(Color background)
        {
            if (this.background==null || !background.equals(this.background))
            {
                this.background = background;
                border = BorderFactory.createLineBorder(mixColors(indicator,background,0.5f),2);
            }
            return border;
        }

        /**
         * Mixes two colors component-wise, weighting 'x' by xSaturation
         * and 'y' by (1 - xSaturation).
         */
        private static Color mixColors(Color x,Color y,float xSaturation)
        {
            // Each channel is a weighted average, cut down to an integer. For example, yellow
            // (255,255,0) mixed with white at 0.5 gives (255,255,127).
            float ySaturations = 1.0f - xSaturation;
            int r = (int)(xSaturation*x.getRed() + ySaturations*y.getRed());
            int g = (int)(xSaturation*x.getGreen() + ySaturations*y.getGreen());
            int b = (int)(xSaturation*x.getBlue() + ySaturations*y.getBlue());
            return new Color(r,g,b);
        }
    }

    public static final BorderCache waitingIndicator = new BorderCache(Color.YELLOW);
    public static final BorderCache readyIndicator   = new BorderCache(Color.GREEN);
    public static final BorderCache failedIndicator  = new BorderCache(Color.RED);


    //
    // Constructor
    //

    private final Component comp;

    public ObjectTransferBorder(Component comp,ObjectTransferModel model)
    {
        // A null layout leaves placement to doLayout, which makes the wrapped component fill the
        // area inside the border.
        super(null);
        this.comp  = comp;
        add(comp);
        model.addObjectTransferListener(this);

        ObjectTransferState state = model.getObjectTransferState();
        // Any state other than READY or WAITING is shown with the failed border.
        if (state == ObjectTransferState.READY)       objectTransferCompleted();
        else if (state == ObjectTransferState.WAITING) objectTransferStarted();
        else                                          objectTransferFailed();
    }


    //
    // Layout
    //

    @Override
    public void doLayout()
    {
        Insets insets = getInsets();
        comp.setBounds(insets.left,insets.top,
                       getWidth()-(insets.left+insets.right),
                       getHeight()-(insets.top+insets.bottom));
    }

    @Override
    public Dimension getMinimumSize()
    {
        Insets insets = getInsets();
        Dimension size = comp.getMinimumSize();
        return new Dimension(size.width+insets.left+insets.right,
                             size.height+insets.top+insets.bottom);
    }

    @Override
    public Dimension getPreferredSize()
    {
        Insets insets = getInsets();
        Dimension size = comp.getPreferredSize();
        return new Dimension(size.width+insets.left+insets.right,
                             size.height+insets.top+insets.bottom);
    }

    @Override
    public Dimension getMaximumSize()
    {
        Insets insets = getInsets();
        Dimension size = comp.getMaximumSize();
        return new Dimension(size.width+insets.left+insets.right,
                             size.height+insets.top+insets.bottom);
    }


    //
    // Border status listening
    //

    public void objectTransferStarted()
    {
        setBorder(false,waitingIndicator.getBorder(getBackground()));
    }

    public void objectTransferCompleted()
    {
        // Only completion starts the timeout, so only the green border is later replaced by the
        // empty border.
        setBorder(true,readyIndicator.getBorder(getBackground()));
    }

    public void objectTransferFailed()
    {
        setBorder(false,failedIndicator.getBorder(getBackground()));
    }

    public void objectTransferError(OmeaException ex)
    {
    }
}
