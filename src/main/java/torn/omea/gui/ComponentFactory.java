/*
 * Wraps an existing editor or selector in a delegating adapter that differs only in the component
 * returned from getPane. Each factory is static and returns an anonymous class that captures the
 * original object and the replacement pane. Every other call is forwarded unchanged, so selection,
 * listeners, popup handler and transfer model all stay in the wrapped instance. Listeners
 * registered through the wrapper end up on the original. The wrapper does nothing to link the new
 * pane to the delegate.
 */
package torn.omea.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import javax.swing.JComponent;

import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.SelectionListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.util.VetoException;

public class ComponentFactory {
    /**
     * Creates editor, which uses given <code>pane</code> as it's editing component
     */
    public static Editor replaceEditorPane(final Editor editor, final Component pane) {
        // Editing calls go straight to the wrapped editor, so a VetoException from its
        // cancelEditing reaches the caller unchanged.
        return new Editor() {
            public void startEditing(Object item) {editor.startEditing(item);}
            public void stopEditing() {editor.stopEditing();}
            public void cancelEditing() throws VetoException {editor.cancelEditing();}
            // Returns the replacement pane, never editor.getPane().
            public Component getPane() {return pane;}
        };
    }

    /**
     * Creates selector which delegates it's methods to <code>selector</code>, but has different
     * visual component.
     */
    public static <E> Selector<E> replaceSelectorPane(final Selector<E> selector, final JComponent pane) {
        return new Selector<E>()
        {
            public E getSelectedItem() {
                return selector.getSelectedItem();
            }

            public void setSelectedItem(E item) {
                selector.setSelectedItem(item);
            }

            public int getSelectedItemCount() {
                return selector.getSelectedItemCount();
            }

            public Set<E> getSelectedItems() {
                return selector.getSelectedItems();
            }

            public void setSelectedItems(Collection<E> items) {
                selector.setSelectedItems(items);
            }

            // Only the pane is replaced; getControl below still returns the delegate's control, so
            // pane and control can be different components.
            public JComponent getPane() {
                return pane;
            }

            // The listener is registered on the delegate, so the events it receives come from the
            // delegate, not from this wrapper.
            public void addSelectionListener(SelectionListener<E> l) {
                selector.addSelectionListener(l);
            }

            public void removeSelectionListener(SelectionListener<E> l) {
                selector.removeSelectionListener(l);
            }

            public void addObjectSelectionListener(SelectedObjectListener<E> l) {
                selector.addObjectSelectionListener(l);
            }

            public void removeObjectSelectionListener(SelectedObjectListener<E> l) {
                selector.removeObjectSelectionListener(l);
            }

            public JComponent getControl() {
                return selector.getControl();
            }

            public void setPopupHandler(SelectorPopupHandler<? super E> popupHandler) {
                selector.setPopupHandler(popupHandler);
            }

            public ObjectTransferModel getTransferModel() {
                return selector.getTransferModel();
            }

        };
    }
}
