/*
 * Combines several presentations and answers each attribute request from the first one, in
 * constructor order, whose isValid accepts the object. An object is valid if any member accepts
 * it. Each member's changes feed one change support that this presentation's listeners subscribe
 * to, and the members' transfers are pooled through useAnotherTransfers.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class CompoundPresentation<O> extends AbstractPresentation<O>
{
    private final ObjectPresentation<O>[]    presentations;
    /**
     * Shadows the inherited support. Listener registration is overridden below to use this one,
     * and members report to it directly with no validity filter.
     */
    private final ObjectChangesSupport<O>    changesSupport;

    @SuppressWarnings({"unchecked"})
    public CompoundPresentation(ObjectPresentation<? super O>... presentations)
    {
        // The unchecked cast holds for reads: each member accepts any supertype of O, so it can be
        // given an O.
        this.presentations = (ObjectPresentation<O>[]) presentations;
        changesSupport = new ObjectChangesSupport<O>(Spaces.anything);

        for (ObjectPresentation<O> presentation : this.presentations) {
            useAnotherTransfers(presentation);
            // Registering the support itself as a listener forwards member changes straight to
            // this presentation's listeners.
            presentation.addObjectChangesListener(changesSupport);
        }
    }

    public boolean isValid(O object)
    {
        for (ObjectPresentation<O> presentation : presentations)
            if (presentation.isValid(object))
                return true;
        return false;
    }

    /**
     * Returns null if no member accepts the object, so the getters below throw
     * NullPointerException for such objects. An object passed to them has to pass isValid first.
     */
    private ObjectPresentation<O> getPresentation(O object)
    {
        for (ObjectPresentation<O> presentation : presentations)
            if (presentation.isValid(object))
                return presentation;
        return null;
    }

    /**
     * Example: with members A and B where only B accepts x, getIcon(x) returns B.getIcon(x),
     * whatever A would give.
     */
    public Icon getIcon(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getIcon(object);
    }

    public String getTitle(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getTitle(object);
    }

    public Icon getFlag(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getFlag(object);
    }

    public String getInfo(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getInfo(object);
    }

    public String getHint(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getHint(object);
    }

    public Color getColor(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getColor(object);
    }

    public int getStyle(O object) throws ResultUnavailableException
    {
        return getPresentation(object).getStyle(object);
    }


    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
        changesSupport.removeObjectChangesListener(l);
    }

}
