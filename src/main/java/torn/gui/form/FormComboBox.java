/*
 * Combo box whose size always comes from a shared text field showing PROTOTYPE, plus 2 pixels in
 * height, whatever its items. It handles model events itself: setModel moves its listener to the
 * new model, added items are ignored, and content changes or removals fire selection events only
 * in non-editable mode, and only when the selected item really differs.
 */
package torn.gui.form;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.gui.GUIUtils;

/**
 * <code>FormComboBox</code> is a private implementation of
 * <code>JComboBox</code> component usage in FormLayout.  It reports
 * no selected index while it is editable or not yet initialized.
 *
 * @see             torn.gui.form.StandardForm
 */
class FormComboBox extends JComboBox
        implements ListDataListener {
    /**
     * One text field shared by every instance. Its sizes are read on each size query, so the
     * combo's size never depends on its items.
     */
    private static final JTextField prototype = new JTextField("PROTOTYPE");
    /**
     * Still false while the JComboBox constructor runs, because the second constructor assigns
     * true only after super returns. getSelectedIndex relies on this.
     */
    private boolean initialized = false;

    /**
     * Constructs a new <code>FormComboBox</code>.
     */
    public FormComboBox()
    {
        this(GUIUtils.emptyComboBoxModel);
    }

    /**
     * Constructs a new <code>FormComboBox</code>.
     */
    public FormComboBox(ComboBoxModel model)
    {
        super(model);
        initialized = true;
    }

    /**
     * Moves this listener from the old model to the new one, fires the model property change and
     * invalidates the box.
     */
    public void setModel(ComboBoxModel aModel)
    {
        ComboBoxModel oldModel = dataModel;
        if (dataModel != null) {
            dataModel.removeListDataListener(this);
        }
        dataModel = aModel;
        firePropertyChange("model", oldModel, dataModel);
        dataModel.addListDataListener(this);
        invalidate();
    }

    // in non-editable mode notify only if the selected item really changed
    public void contentsChanged(ListDataEvent e)
    { if (!isEditable()) checkIfSelectedItemChanged(); }

    /**
     * Additions are ignored and never fire selection events here.
     */
    public void intervalAdded(ListDataEvent e)
    {
    }

    public void intervalRemoved(ListDataEvent e)
    { if (!isEditable()) checkIfSelectedItemChanged(); }

    /**
     * Compares the model's selection with JComboBox's remembered item using null-aware equality.
     * selectedItemChanged is called only when they differ.
     */
    private void checkIfSelectedItemChanged()
    {
        Object newSelectedItem = getModel().getSelectedItem();
        if (!eq(selectedItemReminder, newSelectedItem))
            selectedItemChanged();
    }

    public Dimension getPreferredSize()
    {
        Dimension size = prototype.getPreferredSize();
        // All three size methods add 2 pixels to the prototype's height.
        size.height += 2;
        return size;
    }

    public Dimension getMinimumSize()
    {
        Dimension size = prototype.getMinimumSize();
        size.height += 2;
        return size;
    }

    public Dimension getMaximumSize()
    {
        Dimension size = prototype.getMaximumSize();
        size.height += 2;
        return size;
    }

    public int getSelectedIndex()
    {
        return initialized && !isEditable() ? super.getSelectedIndex() : -1;
    }

    private static boolean eq(Object a, Object b)
    { return a == null ? b == null : a.equals(b); }
}
