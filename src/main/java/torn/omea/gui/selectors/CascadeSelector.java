package torn.omea.gui.selectors;

import java.util.Collection;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import torn.omea.gui.models.ObjectTransferModel;
import torn.util.ListenerList;

/**
 * Manages events from two selectors if some event from master selector should relocate list
 * in the detail selector.
 *
 * Example:
 * departments selector (master)
 *   users selector (detail)
 *
 * departments selector acts as master. If it is cleared/selected changed, the details
 * should be updated. CascadeHandler provides implementation, but CascadeSelector
 * drives it, maintains sync, and notifies about current selection.
 *
 * All constructor arguments must be non-null.
 */
public class CascadeSelector extends AbstractSelector {
    // data =================================================================================================================================

    /**
     * Selector holding a structure which details are configured for. Arbitrary change may
     * occur in masterSelector, which should sync deatails by cascadeHandler
     */
    private final Selector masterSelector;

    /**
     * Details assigned by master items
     */
    private final Selector detailSelector;

    /**
     * Handler which changes details accordingly to changes in master.
     * Should be injected
     */
    private final CascadeHandler cascadeHandler;

    /**
     * Control which shows cascading. This component consists of masterSelector and detailSelector
     */
    private final JComponent pane;

    /**
     * listener list
     */
    protected ListenerList listenerList = new ListenerList();

    // construction =========================================================================================================================

    public CascadeSelector(Selector masterSelector, Selector detailSelector, CascadeHandler cascadeHandler) {
        if(masterSelector == null || detailSelector == null || cascadeHandler == null)
            throw new IllegalArgumentException();
        this.masterSelector = masterSelector;
        this.detailSelector = detailSelector;
        this.cascadeHandler = cascadeHandler;
        pane = createPane(this.masterSelector, this.detailSelector);
        installHandlers();    
    }

    private void installHandlers() {
        MasterHandler masterHandler = new MasterHandler();
        masterSelector.addObjectSelectionListener(masterHandler);

        DetailHandler detailHandler = new DetailHandler();
        detailSelector.addObjectSelectionListener(detailHandler);
        detailSelector.addSelectionListener(detailHandler);
    }

    // internal processing ==================================================================================================================

    /**
     * Flag which disables forwarding of selected object changes from the detail selector.
     * It is set while setSelectedItem(...) runs, so the change is fired once by this selector.
     */
    private boolean selectItemProxyDisabled = false;

    final class MasterHandler implements SelectedObjectListener {
        // uses cascadeHandler to propagate master selection change to details
        public void selectedObjectChanged(Object previous, Object next) {
            cascadeHandler.adjustDetailSelector(CascadeSelector.this, next);
        }
    }

    public ObjectTransferModel getTransferModel() {
        return detailSelector.getTransferModel();
    }

    final class DetailHandler implements SelectedObjectListener, SelectionListener {
        // propagate detail notifications to listeners of CascadeSelector
        public void selectedObjectChanged(Object previous, Object next) {
            if(selectItemProxyDisabled == false)
                fireSelectedObjectChanged(previous, next);
        }

        public void selectionChanged() {
            fireSelectionChanged();
        }

        public void someSelectionAdded(Collection items) {
            fireSomeSelectionAdded(items);
        }

        public void someSelectionRemoved(Collection items) {
            fireSomeSelectionRemoved(items);
        }
    }

    // configuration ========================================================================================================================

    protected JComponent createPane(Selector masterSelector, Selector detailSelector) {
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT, masterSelector.getPane(), detailSelector.getPane());
    }

    public JComponent getPane() {
        return pane;
    }

    // selection ============================================================================================================================

    public Object getSelectedItem() {
        return detailSelector.getSelectedItem();
    }

    public Set getSelectedItems() {
        return detailSelector.getSelectedItems();
    }

    public void setSelectedItem(Object newItem) {
        Object oldItem = getSelectedItem();
        if(!eq(oldItem, newItem)) {
            try {
                selectItemProxyDisabled = true;
                cascadeHandler.adjustMasterSelector(this, newItem);
                detailSelector.setSelectedItem(newItem);
                fireSelectedObjectChanged(oldItem, newItem);
            }
            finally {
                selectItemProxyDisabled = false;
            }
        }
    }

    public int getSelectedItemCount() {
        return detailSelector.getSelectedItemCount();
    }

    public void setSelectedItems(Collection items) {
        detailSelector.setSelectedItems(items);
    }

    private static boolean eq(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    // properties ===========================================================================================================================

    public Selector getDetailtSelector() {
        return detailSelector;
    }

    public Selector getMasterSelector() {
        return masterSelector;
    }

    // disabled part of selector interface ==================================================================================================

    public JComponent getControl() {
        return null;
    }

    public void setPopupHandler(SelectorPopupHandler popupHandler) {
        throw new UnsupportedOperationException("Cannot set popup handler to this selector");
    }

    // handler interface ====================================================================================================================

    public interface CascadeHandler {
        /**
         * Should set in masterSelector the master value which is identifiable by detail
         * selector (which configured as specified). It allows to select an item in details
         * which also requires master object. Should consider item=null, should work fine even
         * if selected detail is detail of an object which is not possible to select in master.
         */
        void adjustMasterSelector(CascadeSelector cascadeSelector, Object detail);

        /**
         * Should update the detail structure (items in detail selector) to show values
         * accordingly to master (which allows some view, which selects item=master)
         */
        void adjustDetailSelector(CascadeSelector cascadeSelector, Object master);
    }
}
