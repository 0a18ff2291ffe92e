/*
 * Renders tree nodes as a composite Swing panel whose title, icon, flag icon, info text, tooltip,
 * colour and font style all come from an ObjectPresentation. Values the presentation rejects fall
 * back to the plain DefaultTreeCellRenderer label. Each call restyles the same shared labels and
 * panels and returns the one panel, so the renderer holds per-call state and is used one cell at a
 * time. Presentation lookups that throw ResultUnavailableException turn into placeholders or null
 * instead of failing the paint.
 */
package torn.omea.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

class GenericTreeRenderer2 extends DefaultTreeCellRenderer
{
    /**
     * Font most recently read from the tree; it is the base for every entry in derivedFonts.
     */
    private Font lastFont = null;
    /**
     * Caches one derived font per style value so that deriveFont is not called on every paint.
     */
    private HashMap<Integer,Font> derivedFonts = new HashMap<Integer,Font>(7);
    private final JLabel main = new JLabel();
    private final JLabel flag = new JLabel();
    private final JLabel info = new JLabel();
    private final JPanel mainFlagPane = new JPanel(new BorderLayout(4,0))
        {
            @Override
            public Component getComponentAt(int x,int y)
            {
                return super.getComponentAt(x,y);
            }
        };
    /**
     * Top-level panel: the title/flag group or the bare title on the west, with info filling the
     * rest after an 8-pixel gap.
     */
    private final JPanel pane = new JPanel(new BorderLayout(8,0))
        {
            @Override
            public Component getComponentAt(int x,int y)
            {
                return super.getComponentAt(x,y);
            }
        };
    private final ObjectPresentation<Object> presentation;

    public GenericTreeRenderer2(ObjectPresentation<Object> presentation) {
        this.presentation = presentation;
        mainFlagPane.add(main,BorderLayout.WEST);
        mainFlagPane.add(flag,BorderLayout.EAST);
        pane.add(mainFlagPane,BorderLayout.WEST);
        pane.add(info,BorderLayout.CENTER);
    }

    /**
     * True while mainFlagPane is inside pane. It starts true to match the layout built in the
     * constructor.
     */
    private boolean flagVisible = true;

    public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,
      boolean expanded,boolean leaf,int row,boolean hasFocus)
    {
        if (!presentation.isValid(value))
            return super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);

        pane.setComponentOrientation(tree.getComponentOrientation());
        if (sel)
        {
            pane.setBackground(getBackgroundSelectionColor());
            mainFlagPane.setBackground(getBackgroundSelectionColor());
            main.setForeground(getTextSelectionColor());
            flag.setForeground(getTextSelectionColor());
            info.setForeground(getTextSelectionColor());
        }
        else
        {
            pane.setBackground(getBackgroundNonSelectionColor());
            mainFlagPane.setBackground(getBackgroundNonSelectionColor());
            main.setForeground(getTextNonSelectionColor());
            flag.setForeground(getTextNonSelectionColor());
            info.setForeground(getTextNonSelectionColor());
        }
        main.setEnabled(tree.isEnabled());
        flag.setEnabled(tree.isEnabled());
        // Info is always disabled, so it is drawn in the look-and-feel's disabled colour as
        // secondary text.
        info.setEnabled(false);

        // A presentation colour overrides the selection-dependent foreground, but only for the
        // title.
        Color color = getColor(value);
        if (color != null)
            main.setForeground(color);

        // Propagate style to the main and info labels
        if (tree.getFont() != lastFont)
        {
            // Reached when the tree's font is a different object from the cached one (compared by
            // identity). Fonts derived from the old base are then stale, so the cache is emptied.
            lastFont = tree.getFont();
            derivedFonts.clear();
        }
        Integer style = getStyle(value);
        if (style == null) style = DEFAULT;
        Font derivedFont = derivedFonts.get(style);
        if (derivedFont == null)
        {
            // Derives a font only when the style differs. For example, with a plain base (style 0)
            // and style 1, deriveFont(1) gives the bold variant. With style 0 the base font itself
            // is cached and reused.
            derivedFont = lastFont.getStyle() != style
                          ? lastFont.deriveFont(style) : lastFont;
            derivedFonts.put(style,derivedFont);
        }
        main.setFont(derivedFont);
        info.setFont(derivedFont);

        // Object and hint informations
        main.setIcon(getIcon(value));
        main.setText(getTitle(value));
        flag.setIcon(getFlag(value));

        // Include the flag pane only when there is a flag icon to show
        if ((flag.getIcon() == null) == flagVisible)
        {
            // Reached only when the layout disagrees with the icon: there is no flag icon but the
            // flag group is shown, or there is an icon but the group is hidden.
            if (!flagVisible)
            {
                flagVisible = true;
                pane.remove(main);
                mainFlagPane.add(main,BorderLayout.WEST);
                pane.add(mainFlagPane,BorderLayout.WEST);
            }
            else
            {
                // Drops the group and puts the title straight into pane, so no 4-pixel gap is kept
                // for an empty flag.
                flagVisible = false;
                pane.remove(mainFlagPane);
                mainFlagPane.remove(main);
                pane.add(main,BorderLayout.WEST);
            }
        }

        // A null info leaves the info label without text.
        info.setText(getInfo(value));
        pane.setToolTipText(getHint(value));

        // Lays out again because the texts, fonts and possibly the component tree changed since
        // the last cell.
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
            // An empty title becomes a single space, so the label still has text and keeps its
            // line height.
            return JavaUtils.isEmpty(title)?" ":title;
        }
        catch (ResultUnavailableException e)
        {
            // Only the UNAVAILABLE variant means the data is still loading; any other variant is
            // shown as missing.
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
            // For example, info "3 items" is shown as "(3 items)".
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

    /**
     * Style used for null or unavailable styles. Its value, 0, is the same as Font.PLAIN.
     */
    private static final Integer DEFAULT = 0;

    private Integer getStyle(Object object)
    {
        try
        {
            return presentation.getStyle(object);
        }
        catch (ResultUnavailableException e)
        {
            return DEFAULT;
        }
    }

}
