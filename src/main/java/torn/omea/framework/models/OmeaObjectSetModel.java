/*
 * Base for sets of object ids taken from one pool and bound to a context. The pool is wrapped as
 * the set's space at construction and read back from that space, and subclasses supply the
 * membership through createObjects.
 */
package torn.omea.framework.models;

import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.AbstractObjectSetModel;

public abstract class OmeaObjectSetModel
        extends AbstractObjectSetModel<OmeaObjectId>
{
    protected final OmeaContext context;

    public OmeaContext getContext()
    {
        return context;
    }

    public OmeaPool getPool()
    {
        // The cast assumes getSpace returns the space built from Spaces.omeaPool in the
        // constructor, and that this space is an OmeaPoolSpace.
        return ((OmeaPoolSpace)getSpace()).getPool();
    }

    // -------------------------------------------------------------------------

    protected OmeaObjectSetModel(OmeaContext context, OmeaPool pool)
    {
        super(Spaces.omeaPool(pool));

        this.context = context;
    }

    // -------------------------------------------------------------------------

    public void resetAll()
    {
        // Only notifies listeners that the whole content changed; it recomputes nothing itself.
        fireContentChanged();
    }

    // -------------------------------------------------------------------------

    protected abstract Set<OmeaObjectId> createObjects();
}
