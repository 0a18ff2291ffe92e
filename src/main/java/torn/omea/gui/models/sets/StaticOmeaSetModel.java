/*
 * Holds a set of object ids that callers fill directly, with no query or loading. Single additions
 * and removals fire per-object events only when the set actually changes, while bulk replacement
 * fires one content-changed event. Committed deletions in the model's pool are removed on the
 * event thread, and closing the context empties the set.
 */
package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.transaction.TransactionNotice;

public class StaticOmeaSetModel extends OmeaObjectSetModel implements ContextListener {
    public StaticOmeaSetModel(OmeaContext context, String pool) {
        // Resolves the pool by name through the context's metadata.
        this(context, context.getMetaData().getPool(pool));
    }

    public StaticOmeaSetModel(OmeaContext context, OmeaPool pool) {
        super(context, pool);
        context.addContextListener(this);
    }

    private final HashSet<OmeaObjectId> objects = new HashSet<OmeaObjectId>();

    public void setContent(Collection<OmeaObjectId> elements) {
        objects.clear();
        // Replacing everything fires one content-changed event rather than one per id.
        objects.addAll(elements);
        fireContentChanged();
    }

    public void setEmptyContent() {
        objects.clear();
        fireContentChanged();
    }

    public void addObject(OmeaObjectId object){
        if(objects.add(object))
            fireObjectInserted(object);
    }

    public void removeObject(OmeaObjectId object){
        if(objects.remove(object))
            fireObjectRemoved(object);
    }

    /**
     * Returns the same set that the mutators edit.
     */
    protected Set<OmeaObjectId> createObjects() {
        return objects;
    }

    /**
     * Nothing to load; contents come only from callers.
     */
    public void startLazyLoading() {
    }

    public void transactionCommited(final TransactionNotice notice) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Collection _objects = notice.getDeletedObjects();
                for(Iterator iterator = _objects.iterator(); iterator.hasNext();) {
                    OmeaObjectId _object = (OmeaObjectId)iterator.next();
                    // Deletions in other pools cannot affect this set.
                    if(!getPool().equals(_object.getPool()))
                        continue;
                    if(objects.remove(_object))
                        fireObjectRemoved(_object);
                }
            }
        });
    }

    public void contextOpened() {
    }

    /**
     * Clearing is deferred to the event thread, like the handling of deletions.
     */
    public void contextClosed() {
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                setEmptyContent();
            }
        });
    }
}
