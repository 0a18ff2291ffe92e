/*
 * A base presentation that gives each display attribute a default. The title is the object's
 * toString, or null for a null object; style is 0; icon, flag, info, hint and color are null.
 * Validity is delegated to an optional object space, so a null space accepts every object. The
 * class listens to function models wired in by connectToFunction and passes their changes on
 * through its own changes support, but only for valid objects. Transfer state is pooled from other
 * models through useAnotherTransfers.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public abstract class AbstractPresentation<O> extends ObjectTransferSupport implements ObjectPresentation<O>, ObjectChangesListener<O> {
    private final ObjectSpace                 space;
    private       ObjectFunctionModel<O, String> extractedTitle;
    private final ObjectChangesSupport<O>    changesSupport;

    public AbstractPresentation() {
        this(null);
    }

    public AbstractPresentation(ObjectSpace space) {
        this.space = space;
        // The support is built on Spaces.anything, so it does no filtering of its own;
        // objectChanged filters with isValid before forwarding.
        changesSupport = new ObjectChangesSupport<O>(Spaces.anything);
    }

    public boolean isValid(O object) {
        return space == null || space.isValid(object);
    }

    /**
     * Subclasses override this. A null object yields a null title rather than an exception.
     */
    public String getTitle(O object) throws ResultUnavailableException {
        return object != null ? object.toString() : null;
    }

    public Icon getIcon(O object) throws ResultUnavailableException {
        return null;
    }

    public Icon getFlag(O object) throws ResultUnavailableException {
        return null;
    }

    public String getInfo(O object) throws ResultUnavailableException {
        return null;
    }

    public String getHint(O object) throws ResultUnavailableException {
        return null;
    }

    public Color getColor(O object) throws ResultUnavailableException {
        return null;
    }

    public int getStyle(O object) throws ResultUnavailableException {
        return 0;
    }

    /**
     * Wraps getTitle as a read-only function model, built once and cached in extractedTitle. Its
     * transfer and change listeners are registered on this presentation, so it reports the same
     * state and changes. Because getResult calls getTitle virtually, a subclass override is used.
     */
    public ObjectFunctionModel<O, String> extractTitle() {
        if (extractedTitle == null) {
            extractedTitle = new ObjectFunctionModel<O, String>() {
                public ObjectSpace getParameterSpace() {
                    return Spaces.anything;
                }

                public boolean isEditable() {
                    return false;
                }

                public String getResult(O object) throws ResultUnavailableException {
                    return AbstractPresentation.this.getTitle(object);
                }

                // Edits are ignored, matching isEditable returning false.
                public void updateResult(O object, Object value) {
                }

                public ObjectTransferState getObjectTransferState() {
                    return AbstractPresentation.this.getObjectTransferState();
                }

                public void addObjectTransferListener(ObjectTransferListener l) {
                    AbstractPresentation.this.addObjectTransferListener(l);
                }

                public void removeObjectTransferListener(ObjectTransferListener l) {
                    AbstractPresentation.this.removeObjectTransferListener(l);
                }

                public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
                    AbstractPresentation.this.addObjectChangesListener(l);
                }

                public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
                    AbstractPresentation.this.removeObjectChangesListener(l);
                }
            };
        }
        return extractedTitle;
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
        changesSupport.removeObjectChangesListener(l);
    }

    /**
     * Objects outside the space are dropped here, so listeners only hear about objects this
     * presentation accepts.
     */
    public void objectChanged(O object) {
        if (isValid(object)) {
            changesSupport.objectChanged(object);
        }
    }

    public void allObjectsChanged() {
        changesSupport.allObjectsChanged();
    }

    /**
     * Both steps are needed. The listener brings the function's changes in through objectChanged,
     * and useAnotherTransfers joins the function's transfer state to this one.
     */
    public void connectToFunction(ObjectFunctionModel<O, ?> function) {
        function.addObjectChangesListener(this);
        useAnotherTransfers(function);
    }
}
