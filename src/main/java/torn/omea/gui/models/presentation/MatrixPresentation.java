/*
 * A presentation whose attributes each come from a separately settable function model, falling
 * back to the AbstractPresentation defaults where none is set. Setters swap functions through
 * dropAndConnect. It detaches the old function's change listener and transfers and attaches the
 * new one's, so changes from set functions reach this presentation's listeners via objectChanged.
 * extractTitle hands out the title function itself when one is set.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class MatrixPresentation<O> extends AbstractPresentation<O>
{
    private ObjectFunctionModel<O, Icon>   icon;
    private ObjectFunctionModel<O, String> title;
    private ObjectFunctionModel<O, Icon>   flag;
    private ObjectFunctionModel<O, String> info;
    private ObjectFunctionModel<O, String> hint;
    private ObjectFunctionModel<O, Color>  color;
    private ObjectFunctionModel<O, Integer> style;

    public MatrixPresentation() {
    }

    public MatrixPresentation(ObjectSpace space) {
        super(space);
    }

    /**
     * Either argument may be null. A null old function does nothing, and a null new one clears the
     * attribute back to its default. The setter stores the returned value, which keeps the field
     * and the subscriptions in step. Setting the same function again detaches it and then
     * reattaches it.
     */
    private <R> ObjectFunctionModel<O, R> dropAndConnect(ObjectFunctionModel<O, R> functionToDrop, ObjectFunctionModel<O, R> functionToConnect) {
        if (functionToDrop != null) {
            functionToDrop.removeObjectChangesListener(this);
            dropAnotherTransfers(functionToDrop);
        }
        if (functionToConnect != null) {
            functionToConnect.addObjectChangesListener(this);
            useAnotherTransfers(functionToConnect);
        }
        return functionToConnect;
    }

    public void setIcon(ObjectFunctionModel<O, Icon> function) {
        this.icon = dropAndConnect(this.icon, function);
    }

    public void setTitle(ObjectFunctionModel<O, String> function) {
        title = dropAndConnect(title, function);
    }

    public void setFlag(ObjectFunctionModel<O, Icon> function) {
        flag = dropAndConnect(flag, function); 
    }

    public void setInfo(ObjectFunctionModel<O, String> function) {
        info = dropAndConnect(info, function);
    }

    public void setHint(ObjectFunctionModel<O, String> function) {
        hint = dropAndConnect(hint, function);
    }

    public void setColor(ObjectFunctionModel<O, Color> function) {
        color = dropAndConnect(color, function);
    }

    public void setStyle(ObjectFunctionModel<O, Integer> function) {
        this.style = dropAndConnect(this.style, function);
    }

    public Icon getIcon(O object) throws ResultUnavailableException
    {
        return icon != null ? icon.getResult(object) : super.getIcon(object);
    }

    public String getTitle(O object) throws ResultUnavailableException {
        return title != null ? title.getResult(object) : super.getTitle(object);
    }

    public Icon getFlag(O object) throws ResultUnavailableException {
        return flag != null ? flag.getResult(object) : super.getFlag(object);
    }

    public String getInfo(O object) throws ResultUnavailableException {
        return info != null ? info.getResult(object) : super.getInfo(object);
    }

    public String getHint(O object) throws ResultUnavailableException {
        return hint != null ? hint.getResult(object) : super.getHint(object);
    }

    public Color getColor(O object) throws ResultUnavailableException {
        return color != null ? color.getResult(object) : super.getColor(object);
    }

    /**
     * Unlike the other getters, a null result from the style function also falls back to the
     * default of 0, because an int cannot hold null.
     */
    public int getStyle(O object) throws ResultUnavailableException
    {
        if (style != null) {
            // The local shadows the field; this.style is the function.
            Integer style = this.style.getResult(object);
            return style != null ? style : super.getStyle(object);
        }
        else {
            return super.getStyle(object);
        }
    }

    /**
     * A set title function is returned as is, so its own parameter space and editability apply
     * instead of the read-only wrapper's.
     */
    public ObjectFunctionModel<O, String> extractTitle()
    {
        return title != null ? title : super.extractTitle();
    }

    public ObjectFunctionModel<O, Integer> extractStyle()
    {
        // Returns null when no style function is set; there is no default wrapper as there is for
        // titles.
        return style;
    }
}
