/*
 * Renders tree nodes that the presentation accepts as a panel holding three labels in a row: icon
 * and title, a flag icon, and info text. Values the presentation rejects fall back to the default
 * label rendering. Each call restyles the same panel and labels using the selection state and the
 * presentation's colour, style, icon, title, flag, info and hint for that object. The returned
 * component therefore only reflects the latest call. Lookups that throw ResultUnavailableException
 * become placeholder text or null, and fonts derived for each style are cached until the tree's
 * font changes.
 */
package torn.omea.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.utils.JavaUtils;

class GenericTreeRenderer3 extends DefaultTreeCellRenderer
{
    private Font lastFont = null;
    /**
     * Maps a font style value to the font derived from lastFont with that style, so deriveFont is
     * not called again for every painted row.
     */
    private HashMap<Integer,Font> derivedFonts = new HashMap<Integer,Font>(7);
    private final JLabel iconTitle = new JLabel();
    private final JLabel flag      = new JLabel();
    private final JLabel info      = new JLabel();

    /**
     * Uses a null layout manager, so the overridden doLayout is the only thing that places the
     * three labels.
     */
    private final JPanel pane = new JPanel(null)
        {
            @Override
            public void doLayout()
            {
                // Places the labels left to right with 4-pixel gaps, clipping each one to the
                // space left. For example, with width 100 and preferred widths 60, 16 and 50, the
                // title spans 0–60, the flag spans 64–80 and the info is cut to 84–100.
                int myWidth = pane.getWidth();
                int x;
                x = setBounds(0,myWidth,4,iconTitle);
                x = setBounds(x,myWidth,4,flag);
                    setBounds(x,myWidth,4,info);
            }

            // Gives the label its preferred width, capped at the space remaining, and returns the
            // x for the next label, never beyond maxX.
            private int setBounds(int x,int maxX,int gap,Component label)
            {
                int width = Math.min(maxX-x,label.getPreferredSize().width);
                // A label with no preferred width, or with no room left, is collapsed at x and
                // adds no gap, so empty labels leave no spacing behind.
                if (width == 0)
                {
                    label.setBounds(x,0,0,0);
                    return x;
                }
                label.setBounds(x,0,width,getHeight());
                return Math.min(x+width+gap,maxX);
            }

            @Override
            public Dimension getPreferredSize()
            {
                Dimension mainPreferred = iconTitle.getPreferredSize();
                // The 8 pixels cover the two 4-pixel gaps that doLayout inserts between the three
                // labels.
                mainPreferred.width += 8;
                mainPreferred.width += flag.getPreferredSize().width;
                mainPreferred.width += info.getPreferredSize().width;
                return mainPreferred;
            }
        };
    private final ObjectPresentation<Object> presentation;

    public GenericTreeRenderer3(ObjectPresentation<Object> presentation) {
        this.presentation = presentation;
        pane.add(iconTitle);
        pane.add(flag);
        pane.add(info);
    }

    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,
      boolean expanded,boolean leaf,int row,boolean hasFocus)
    {
        // Values the presentation does not accept are drawn by the inherited label renderer rather
        // than by the panel.
        if (!presentation.isValid(value))
            return super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);

        pane.setComponentOrientation(tree.getComponentOrientation());
        if (sel)
        {
            pane.setBackground(getBackgroundSelectionColor());
            iconTitle.setForeground(getTextSelectionColor());
            flag.setForeground(getTextSelectionColor());
            info.setForeground(getTextSelectionColor());
        }
        else
        {
            pane.setBackground(getBackgroundNonSelectionColor());
            iconTitle.setForeground(getTextNonSelectionColor());
            flag.setForeground(getTextNonSelectionColor());
            info.setForeground(getTextNonSelectionColor());
        }
        iconTitle.setEnabled(tree.isEnabled());
        flag.setEnabled(tree.isEnabled());
        // The info label keeps the disabled look whatever the tree's state, which sets it apart
        // from the title.
        info.setEnabled(false);

        // The object's own colour is applied after the selection colours, so it overrides the
        // title's foreground even on a selected row.
        Color color = getColor(value);
        if (color != null)
            iconTitle.setForeground(color);

        // Propagate style to the title and info labels
        if (tree.getFont() != lastFont)
        {
            // Fonts are compared by reference, so any new Font object set on the tree empties the
            // cache, even an equal one.
            lastFont = tree.getFont();
            derivedFonts.clear();
        }
        Integer style = getStyle(value);
        // DEFAULT is 0, the same as Font.PLAIN, so objects with no style get a plain font.
        if (style == null) style = DEFAULT;
        Font derivedFont = derivedFonts.get(style);
        if (derivedFont == null)
        {
            // A font is derived only when the style differs. For example, with a plain tree font
            // and style Font.BOLD (1), a bold copy is cached, while style 0 reuses the tree font
            // itself.
            derivedFont = lastFont.getStyle() != style
                          ? lastFont.deriveFont(style) : lastFont;
            derivedFonts.put(style,derivedFont);
        }
        iconTitle.setFont(derivedFont);
        info.setFont(derivedFont);

        // Object and hint informations
        iconTitle.setIcon(getIcon(value));
        iconTitle.setText(getTitle(value));
        flag.setIcon(getFlag(value));
        info.setText(getInfo(value));
        pane.setToolTipText(getHint(value));

        // Validating makes the panel re-run doLayout with the new texts and icons before the tree
        // paints it.
        pane.validate();
        return pane;
    }


    /**
     * Return icon of the object, or null in case of unavailability.
     */
    private Icon getIcon(Object object)
    {
        try
        {
            return presentation.getIcon(object);
        }
        catch (ResultUnavailableException e)
        {
            return null;
        }
    }

    /**
     * Return title of the object, blank string if the title is empty,
     * or either "Loading ..." or "Not exist!" string in case
     * of unavailability.
     */
    private String getTitle(Object object)
    {
        try
        {
            String title = presentation.getTitle(object);
            // An empty title is replaced with one space so the label still takes up a line of text
            // height.
            return JavaUtils.isEmpty(title)?" ":title;
        }
        catch (ResultUnavailableException e)
        {
            return (e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE)?"Loading ...":"Not exist!";
        }
    }

    /**
     * Return optional flag of the object.
     * Null in such a case if no flag applied or some loading error occured.
     */
    private Icon getFlag(Object object)
    {
        try
        {
            return presentation.getFlag(object);
        }
        catch (ResultUnavailableException e)
        {
            return null;
        }
    }

    /**
     * Return info string of the object in parentheses, null if it is empty,
     * or "..." while unavailable and null if it does not exist.
     */
    private String getInfo(Object object)
    {
        try
        {
            String info = presentation.getInfo(object);
            // Non-empty info is wrapped in parentheses, for example "3 items" becomes "(3 items)".
            // Empty info gives null, so that label takes no width.
            return JavaUtils.isEmpty(info)?null:('('+info+')');
        }
        catch (ResultUnavailableException e)
        {
            return (e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE)?"...":null;
        }
    }


    /**
     * Return hint informations of the object, a waiting message while
     * unavailable, or null if it does not exist.
     */
    private String getHint(Object object)
    {
        try
        {
            return presentation.getHint(object);
        }
        catch (ResultUnavailableException e)
        {
            return (e.getVariant() == ResultUnavailableException.Variant.UNAVAILABLE)?"Zbieranie informacji ...":null;
        }
    }

    /**
     * Return color of the object, or null in case of unavailability.
     */
    private Color getColor(Object object)
    {
        try
        {
            return presentation.getColor(object);
        }
        catch (ResultUnavailableException e)
        {
            return null;
        }
    }

    private static final Integer DEFAULT = 0;

    private Integer getStyle(Object object)
    {
        try
        {
            return presentation.getStyle(object);
        }
        catch (ResultUnavailableException e)
        {
            // A style that cannot be obtained is shown as plain, the same as a null style.
            return DEFAULT;
        }
    }

}
