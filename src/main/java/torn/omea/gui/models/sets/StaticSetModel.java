package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

/**
 * A StaticSetModel contains the content similar to HashSet -- elements are supplied only once but still may
 * be added/removed using special methods. A Model doesn't perform lazy initialization, hence its content
 * should be built carefully
 *
 * @param <O> A type of object stored in content of model
 */
public class StaticSetModel<O> extends AbstractObjectSetModel<O> {

    private final HashSet<O> objects;

    /**
     * Creates a model with empty content
     *
     * @param space A space for objects
     */
    public StaticSetModel(ObjectSpace space) {
        super(space);
        objects = new HashSet();
    }

    /**
     * Creates a model with initial content
     *
     * @param space A space for objects
     * @param initial Initial content of a set model
     */
    public StaticSetModel(ObjectSpace space, Collection<O> initial) {
        super(space);
        objects = new HashSet(initial);
    }

    public void startLazyLoading() {
    }

    /**
     * Sets contents of the model
     *
     * @param elements Contents of the model
     */
    public void setContent(Collection<O> elements) {
        objects.clear();
        objects.addAll(elements);
        fireContentChanged();
    }


    /**
     * Clears the contents of the model
     */
    public void setEmptyContent() {
        objects.clear();
        fireContentChanged();
    }

    public void resetAll() {
    }

    /**
     * Adds new object to model content
     *
     * @param object A new object added to model contents
     */
    public void addObject(O object) {
        if (objects.add(object))
            fireObjectInserted(object);
    }

    /**
     * Removes object from model contents
     *
     * @param object A object removed from model contents
     */
    public void removeObject(O object) {
        if (objects.remove(object))
            fireObjectRemoved(object);
    }

    protected Set<O> createObjects() {
        return objects;
    }
}
