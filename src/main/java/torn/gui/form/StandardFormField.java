/*
 * Holds what every field of a StandardForm shares: a label styled from form properties, a control
 * kept in a wrapper so setControl can swap it (optionally inside a scroll pane), and an optional
 * side component. Change, action and multiple-selection events from the control all lead to
 * userEdit, which tells the form which field changed and then fires this field's own change
 * listeners. The pane is built by the subclass's createPane on the first getPane. Control widths
 * come from per-field values, then form properties, then the control itself.
 */
package torn.gui.form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import torn.gui.HyperlinkLabel;
import torn.gui.MultipleSelectionEvent;
import torn.gui.MultipleSelectionListener;
import torn.util.Disposable;

/**
 * Base of the fields of a <code>StandardForm</code>: a label, a control
 * (in a wrapper, so that it can be swapped) and an optional component.
 * A change reported by the control is a user edit: the field notifies
 * the form and its own change listeners.
 */

abstract class StandardFormField extends AbstractFormField
    implements ChangeListener, ActionListener, MultipleSelectionListener, Disposable {

    final Object id;
    final StandardForm form;
    final int flags;
    /**
     * Form property that may give the preferred control width; null means the control's own
     * preferred width is used.
     */
    private final StandardForm.Property preferredControlWidthProperty;

    // set by StandardForm.setControlWidthPreferences; -1 means not set
    int minimumControlWidth = -1, preferredControlWidth = -1, maximumControlWidth = -1;

    protected JLabel labelComponent = null;
    protected JComponent controlComponentWrapper = new JPanel(new BorderLayout());
    protected JComponent optionalComponent = null;
    protected boolean fillHorizontally = false, growVertically = false;
    protected JComponent pane = null;

    private JComponent control = null;
    private boolean isScrolled = false;
    private boolean enabled = true;

    StandardFormField(Object id, StandardForm form, StandardForm.Property preferredControlWidthProperty, int flags) {
        this.id = id;
        this.form = form;
        this.preferredControlWidthProperty = preferredControlWidthProperty;
        this.flags = flags;
    }

    final boolean isFlagSet(int flag) {
        return (flags & flag) != 0;
    }

    protected abstract JComponent createPane();

    public JComponent getPane() {
        // createPane runs only once. pane stays null until then, which is why other methods check
        // it before invalidating.
        if (pane == null) pane = createPane();
        return pane;
    }

    // user edits

    public void stateChanged(ChangeEvent e) {
        userEdit();
    }

    public void actionPerformed(ActionEvent e) {
        userEdit();
    }

    public void itemSelected(MultipleSelectionEvent e) {
        userEdit();
    }

    public void itemDeselected(MultipleSelectionEvent e) {
        userEdit();
    }

    public void selectionChanged(MultipleSelectionEvent e) {
        userEdit();
    }

    private void userEdit() {
        // The form is notified first, then this field's listeners.
        form.dataChangedNotify(id);
        fireStateChanged();
    }

    // components

    JLabel createLabel(String text, ActionListener hyperlinkListener) {
        JLabel label;
        if (hyperlinkListener != null) {
            HyperlinkLabel link = new HyperlinkLabel(text == null ? "" : text);
            link.addActionListener(hyperlinkListener);
            label = link;
        } else label = new JLabel(text == null ? "" : text);
        setupLabel(label);
        return label;
    }

    /**
     * Called again from formPropertyChanged, so a change to a font or color property restyles an
     * existing label.
     */
    private void setupLabel(JLabel label) {
        boolean important = isFlagSet(StandardForm.IMPORTANT);
        label.setFont((Font)form.getProperty(important ? StandardForm.IMPORTANT_FONT : StandardForm.STANDARD_FONT));
        label.setForeground((Color)form.getProperty(important ? StandardForm.IMPORTANT_COLOR : StandardForm.STANDARD_COLOR));
    }

    void setControl(JComponent control) {
        this.control = control;
        controlComponentWrapper.removeAll();
        // isScrolled is read only here, so setIsScrolled must come before setControl to affect
        // that control.
        controlComponentWrapper.add(isScrolled ? new JScrollPane(control) : control, BorderLayout.CENTER);
        // The label points at the control itself, not at the scroll pane around it.
        if (labelComponent != null) labelComponent.setLabelFor(control);
        controlComponentWrapper.revalidate();
        controlComponentWrapper.repaint();
    }

    void setOptional(Component component) {
        // A non-Swing component is wrapped in a panel so the field can stay typed as JComponent;
        // null clears it.
        if (component == null || component instanceof JComponent)
            optionalComponent = (JComponent)component;
        else {
            optionalComponent = new JPanel(new BorderLayout());
            optionalComponent.add(component, BorderLayout.CENTER);
        }
    }

    void setIsScrolled(boolean isScrolled) {
        this.isScrolled = isScrolled;
    }

    private JComponent focusComponent = null;

    void installFocusHandler(final JComponent component) {
        // With null, the listener goes on the current control, so a control must already be set.
        focusComponent = component != null ? component : control;
        focusComponent.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // The handler and the select-all setting are read on each event, so changing them
                // on the form takes effect without reinstalling.
                FocusHandler handler = (FocusHandler)form.getProperty(StandardForm.FOCUS_HANDLER);
                if (handler != null) handler.focusGained(form, id, focusComponent, pane);
                if (focusComponent instanceof JTextComponent &&
                    Boolean.TRUE.equals(form.getProperty(StandardForm.SELECT_ALL_WHEN_FOCUSED)))
                    ((JTextComponent)focusComponent).selectAll();
            }
            public void focusLost(FocusEvent e) {
                FocusHandler handler = (FocusHandler)form.getProperty(StandardForm.FOCUS_HANDLER);
                if (handler != null) handler.focusLost(form, id, focusComponent, pane);
            }
        });
    }

    public void focusField() {
        JComponent c = focusComponent != null ? focusComponent : control;
        if (c != null) c.requestFocus();
    }

    // widths of the control

    int getMinimumControlWidth(Component c) {
        if (minimumControlWidth >= 0) return minimumControlWidth;
        return ((Integer)form.getProperty(StandardForm.MINIMUM_CONTROL_WIDTH)).intValue();
    }

    int getPreferredControlWidth(Component c) {
        if (preferredControlWidth >= 0) return preferredControlWidth;
        Object width = preferredControlWidthProperty == null ? null : form.getProperty(preferredControlWidthProperty);
        // The order is per-field width, then the form property, then the control's preferred
        // width. With no overrides and a control preferring 120, the result is 120.
        return width != null ? ((Integer)width).intValue() : c.getPreferredSize().width;
    }

    int getMaximumControlWidth(Component c) {
        if (maximumControlWidth >= 0) return maximumControlWidth;
        // Without fillHorizontally the control cannot grow past its preferred width.
        return fillHorizontally ? Integer.MAX_VALUE : getPreferredControlWidth(c);
    }

    void formPropertyChanged(StandardForm.Property property) {
        if (labelComponent != null) setupLabel(labelComponent);
        if (pane != null) pane.invalidate();
    }

    // FormField

    public String getDescription() {
        return labelComponent == null ? null : labelComponent.getText();
    }

    public void setDescription(String description) {
        // Unlike the methods around it, this one needs labelComponent to exist.
        labelComponent.setText(description == null ? "" : description);
        if (pane != null) pane.invalidate();
    }

    public void setToolTipText(String text) {
        if (labelComponent != null) labelComponent.setToolTipText(text);
        if (control != null) control.setToolTipText(text);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean state) {
        // The flag is kept on its own so isEnabled answers even when the label or control has not
        // been created.
        enabled = state;
        if (labelComponent != null) labelComponent.setEnabled(state);
        if (control != null) control.setEnabled(state);
        if (optionalComponent != null) optionalComponent.setEnabled(state);
    }

    public void setEditable(boolean state) {
        setEditableImpl(state);
    }

    protected abstract void setEditableImpl(boolean state);

    public void dispose() {
    }
}
