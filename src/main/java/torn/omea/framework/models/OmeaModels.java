/*
 * Static helpers for composing models. They build unions of two sets, a transfer model that
 * aggregates others, a static set pre-filled from a named pool, deferred callbacks that wait for a
 * transfer to end, a depth-first list of a tree's nodes, and content replacement for static sets.
 * The class has no fields, so no call depends on an earlier one.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.sets.CompoundSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.StaticOmeaSetModel;
import torn.omea.gui.models.sets.UnionSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class OmeaModels
{
    /**
     * With mayBeNull set, a null argument yields the other argument as is: a null and b non-null
     * returns b, and both null returns null. Without it, both arguments go straight to the
     * three-argument union.
     */
    public static <E> ObjectSetModel<E> union(ObjectSetModel<? extends E> a, ObjectSetModel<? extends E> b,
            boolean mayBeNull, boolean mayIntersect)
    {
        if (!mayBeNull)
            return union(a, b, mayIntersect);

        // mayBeNull == true

        return a != null && b != null ? union(a, b, mayIntersect) :
            (a != null ? (ObjectSetModel<E>)a : (ObjectSetModel<E>)b);
    }


    public static <E> ObjectSetModel<E> union(ObjectSetModel<? extends E> a, ObjectSetModel<? extends E> b,
            boolean mayIntersect)
    {
        // UnionSetModel is chosen when the two sets may share elements; otherwise the caller
        // declares them disjoint and a CompoundSetModel is built.
        return mayIntersect ? new UnionSetModel<E>(a, b) : new CompoundSetModel<E>(false, a, b);
    }

    /**
     * Each call returns a new ObjectTransferSupport; with no arguments it has nothing added.
     */
    public static ObjectTransferModel compoundTransferModels(ObjectTransferModel... transfers)
    {
        ObjectTransferSupport transferSupport = new ObjectTransferSupport();

        for (ObjectTransferModel transferModel : transfers)
            transferSupport.useAnotherTransfers(transferModel);

        return transferSupport;
    }

    public static ObjectTransferModel compoundTransferModels(ObjectTransferModel[] content,
        ObjectTransferModel... transfers)
    {
        ObjectTransferSupport transferSupport = new ObjectTransferSupport();

        // The content array's models are added first, then the varargs ones, so order follows the
        // argument order.
        for (ObjectTransferModel transferModel : content)
            transferSupport.useAnotherTransfers(transferModel);

        for (ObjectTransferModel transferModel : transfers)
            transferSupport.useAnotherTransfers(transferModel);

        return transferSupport;
    }

    public static StaticOmeaSetModel createStaticSet(OmeaContext listenContext, String pool, Collection initialSet)
    {
        StaticOmeaSetModel model = new StaticOmeaSetModel(listenContext, listenContext.getMetaData().getPool(pool));
        model.setContent(initialSet);
        return model;
    }

    // -------------------------------------------------------------------------

    public static void invokeWhenReady(final ObjectTransferModel transfer, final Runnable whenReady, final Runnable whenFailed)
    {
        ObjectTransferState state = transfer.getObjectTransferState();

        if (state == ObjectTransferState.READY)
        {
            if (whenReady != null)
                whenReady.run();
        }
        else if (state == ObjectTransferState.FAILED)
        {
            if (whenFailed != null)
                whenFailed.run();
        }
        else
        {
            class Listener implements ObjectTransferListener, Runnable
            {
                /**
                 * Holds the outcome of the most recent completion or failure event; run reads it
                 * whenever the Swing thread gets to it.
                 */
                private boolean[] completed = {false};

                public void objectTransferStarted()
                {
                }

                public void objectTransferCompleted()
                {
                    completed[0] = true;
                    SwingUtilities.invokeLater(this);
                }

                public void objectTransferFailed()
                {
                    completed[0] = false;
                    SwingUtilities.invokeLater(this);
                }

                /**
                 * Error notices are ignored; only the failure event decides which callback runs.
                 */
                public void objectTransferError(OmeaException ex)
                {
                }

                public void run()
                {
                    // The listener removes itself before running a callback, so later transfer
                    // events no longer reach it.
                    transfer.removeObjectTransferListener(this);

                    if (completed[0])
                    {
                        if (whenReady != null)
                            whenReady.run();
                    }
                    else
                    {
                        if (whenFailed != null)
                            whenFailed.run();
                    }
                }
            }

            transfer.addObjectTransferListener(new Listener());
        }
    }

    // -------------------------------------------------------------------------

    public static Collection<Object> getAllDescendants(ObjectTreeModel tree, Object root)
    {
        ArrayList<java.lang.Object> all = new ArrayList<java.lang.Object>();
        readDescendants(tree, root, all);
        return all;
    }

    private static void readDescendants(ObjectTreeModel tree, Object root, ArrayList<Object> read)
    {
        read.add(root);

        for (int i=0, s=tree.getChildCount(root); i<s; i++)
            readDescendants(tree, tree.getChild(root, i), read);
    }

    // -------------------------------------------------------------------------

    public static void setContent(StaticOmeaSetModel items, Object[] _items)
    {
        if (_items == null || _items.length == 0)
            items.setEmptyContent();
        else
        {
            if (_items instanceof OmeaObjectId[])
                items.setContent(Arrays.asList((OmeaObjectId[])_items));
            else
            {
                OmeaObjectId[] dst = new OmeaObjectId[_items.length];

                for (int i=0; i<_items.length; i++)
                    dst[i] = (OmeaObjectId)_items[i];

                items.setContent(Arrays.asList(dst));
            }
        }
    }
}
