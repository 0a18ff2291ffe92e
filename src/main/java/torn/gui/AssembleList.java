/*
 * Shows an editable list of items in a scroll pane above a row of add and delete buttons. The add
 * button opens the popup set by setPopup, passing it this list and the button; the delete button
 * removes the selected items. setItems, removeAll and deletion each send one ChangeEvent to the
 * registered listeners. updateButtons recomputes whether each button is enabled whenever the
 * editable flag, the popup or the list selection changes.
 */
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.util.ListenerList;

/** A list the user assembles: items are added through an AssembleListPopup
    ('add' button) and removed with the 'delete' button. */
public class AssembleList extends JComponent {
	/**
	 * Loaded once for the class; the constructor reads its "add" and "delete" keys for the
	 * tooltips and throws if either is missing.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/misc");

	private final DefaultListModel items = new DefaultListModel();
	private final JList list = new JList(items);
	private final JButton addButton = new JButton(MultipleChoiceList.iconAdd);
	private final JButton deleteButton = new JButton(MultipleChoiceList.iconDelete);
	private final ListenerList listeners = new ListenerList();
	private AssembleListPopup popup = null;
	private boolean editable = true;

	public AssembleList(int rows) {
		list.setVisibleRowCount(rows);
		// Keeps the delete button enabled only while something is selected.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) { updateButtons(); }
		});
		addButton.setMargin(new Insets(0,0,0,0));
		deleteButton.setMargin(new Insets(0,0,0,0));
		addButton.setToolTipText(bundle.getString("add"));
		deleteButton.setToolTipText(bundle.getString("delete"));
		addButton.addActionListener(new ActionListener() {
			// popup is null until setPopup is called, and the add button stays disabled until
			// then.
			public void actionPerformed(ActionEvent event) { popup.showPopup(AssembleList.this, addButton); }
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) { deleteSelected(); }
		});
		JPanel buttonBox = new JPanel();
		buttonBox.setLayout(new BoxLayout(buttonBox,BoxLayout.X_AXIS));
		buttonBox.add(Box.createHorizontalStrut(10));
		buttonBox.add(addButton);
		buttonBox.add(Box.createHorizontalStrut(6));
		buttonBox.add(deleteButton);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.setBorder(new EmptyBorder(4,4,2,4));
		setLayout(new BorderLayout());
		super.add(new JScrollPane(list), BorderLayout.CENTER);
		super.add(buttonBox, BorderLayout.SOUTH);
		// Sets the starting state: both buttons are disabled, since there is no popup and no
		// selection yet.
		updateButtons();
	}

	public void setPopup(AssembleListPopup popup) {
		this.popup = popup;
		updateButtons();
	}

	/** Returns a copy of the items in the list. */
	public Collection getItems() {
		// Changes to the returned collection do not reach the list.
		return new ArrayList(Arrays.asList(items.toArray()));
	}

	public void setItems(Object[] newItems) {
		setItems(Arrays.asList(newItems));
	}

	/**
	 * The list is refilled as a whole, and listeners hear of one change rather than one per item.
	 */
	public void setItems(Collection newItems) {
		items.clear();
		for(Object item : newItems) {
			items.addElement(item);
		}
		fireStateChanged();
	}

	/** Removes all items of the list (not its components). */
	public void removeAll() {
		items.clear();
		fireStateChanged();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean state) {
		editable = state;
		updateButtons();
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	private void deleteSelected() {
		int[] selected = list.getSelectedIndices();
		// Indices are removed from the highest down so that earlier removals do not shift later
		// ones: with 1 and 3 selected, item 3 goes first, then item 1.
		for(int i=selected.length-1; i>=0; --i) {
			items.remove(selected[i]);
		}
		// Listeners are told even if no index was selected.
		fireStateChanged();
	}

	private void fireStateChanged() {
		listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
	}

	private void updateButtons() {
		// Adding needs a popup and deleting needs a selection; neither is possible while the list
		// is not editable.
		addButton.setEnabled(editable && popup != null);
		deleteButton.setEnabled(editable && !list.isSelectionEmpty());
	}
}
