package torn.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.util.ResourceManager;

/** A list of multiple selection,
    containing selected and unselected items and 'add' and 'remove' buttons. */
public class MultipleChoiceList extends JComponent {
	static final Color unselectedListColor = new Color(0xFF,0xFF,0xF0);
	static final ImageIcon iconAdd = ResourceManager.getIcon("add.gif");
	static final ImageIcon iconDelete = ResourceManager.getIcon("delete.gif");

	private MultipleChoiceModel model;
	private JButton addButton = new JButton(iconAdd);
	private JButton deleteButton = new JButton(iconDelete);
	private JList selectedList;
	private JList unselectedList;
	private JPanel buttonBox;
	private boolean editable = true, enabled = true, sorted = false;

	public MultipleChoiceList(ListModel items) {
		this(items, items.getSize(), true);
	}

	public MultipleChoiceList(ListModel items, int rows) {
		this(items, rows, true);
	}

	public MultipleChoiceList(ListModel listModel, int rows, boolean sorted) {
		this(new DefaultMultipleChoiceModel(listModel), rows, sorted);
	}

	public MultipleChoiceList(MultipleChoiceModel theModel, int rows, boolean sorted) {
		this.sorted = sorted;
		setModel(theModel);
		selectedList = createSelectedList(rows);
		buttonBox = createButtonBox();
		buttonBox.setMaximumSize(new Dimension(Short.MAX_VALUE,buttonBox.getPreferredSize().height));
		JScrollPane scroller = new JScrollPane(selectedList);
		scroller.setMaximumSize(new Dimension(Short.MAX_VALUE,Short.MAX_VALUE));
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(scroller);
		add(buttonBox);
		setMinimumSize(getMinimumSize());
		setPreferredSize(getPreferredSize());
		setMaximumSize(getMaximumSize());
		updateButtons();
	}

	/** Changes the contents of this MultipleChoiceList
	    to the given ListModel. All current selections are lost. */
	public void setListModel(ListModel listModel) {
		setModel(new DefaultMultipleChoiceModel(listModel));
	}

	/** Changes the model used. */
	public void setModel(MultipleChoiceModel newModel) {
		MultipleChoiceModel oldModel = model;
		if(newModel == null) {
			throw new IllegalArgumentException("Null model");
		}
		if(model != null) {
			model.getUnselectedItems().removeListDataListener(unselectedItemsChangeHandler);
		}
		model = newModel;
		model.getUnselectedItems().addListDataListener(unselectedItemsChangeHandler);
		if(selectedList != null) {
			selectedList.setModel(createSelectedListModel());
		}
		if(unselectedList != null) {
			unselectedList.setModel(createUnselectedListModel());
		}

		if(oldModel != null) {
			updateButtons();
		}
	}

	private ListCellRenderer renderer = null;

	/** Defines the way the list items are represented.
	    By default it uses the toString() method to get the represantation
	    of the items. */
	public void setRenderer(ListCellRenderer renderer) {
		if(selectedList != null) {
			selectedList.setCellRenderer(renderer);
		}
		if(unselectedList != null) {
			unselectedList.setCellRenderer(renderer);
		}
		this.renderer = renderer;
	}

	private PopupList popup = null;

	public void hidePopup() {
		if(popup != null) {
			popup.hide();
		}
	}

	public void showPopup() {
		Point buttonPosition = addButton.getLocationOnScreen();
		addButton.getSize();
		Point popupLocation = new Point(buttonPosition.x,buttonPosition.y);
		if(popup == null) {
			unselectedList = createUnselectedList();
			popup = new PopupList(this,unselectedList);
		}
		popup.show(popupLocation);
	}

	/** Defines if the items show to the user should be sorted. */
	public void setSorted(boolean state) {
		if(sorted != state) {
			if(state) {
				if(selectedList != null) {
					selectedList.setModel(new ListSorter(model.getSelectedItems()));
				}
				if(unselectedList != null) {
					unselectedList.setModel(new ListSorter(model.getUnselectedItems()));
				}
				sorted = true;
			} else {
				if(selectedList != null) {
					((ListSorter)selectedList.getModel()).dispose();
					selectedList.setModel(model.getSelectedItems());
				}
				if(unselectedList != null) {
					((ListSorter)unselectedList.getModel()).dispose();
					unselectedList.setModel(model.getUnselectedItems());
				}
				sorted = false;
			}
		}
	}

	private static final Insets buttonMargin = new Insets(0,0,0,0);
	private static final Border buttonBoxBorder = new EmptyBorder(4,4,2,4);
	private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/misc");

	private JPanel createButtonBox() {
		addButton.setMargin(buttonMargin);
		deleteButton.setMargin(buttonMargin);
		addButton.setToolTipText(bundle.getString("add"));
		deleteButton.setToolTipText(bundle.getString("delete"));
		addButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent event) { showPopup(); }});
		deleteButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent event) { minusSelection(); }});
		JPanel buttonBox = new JPanel(null);
		buttonBox.setLayout(new BoxLayout(buttonBox,BoxLayout.X_AXIS));
		buttonBox.add(Box.createHorizontalStrut(10));
		buttonBox.add(addButton);
		buttonBox.add(Box.createHorizontalStrut(6));
		buttonBox.add(deleteButton);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.setBorder(buttonBoxBorder);
		return buttonBox;
	}

	private JList createSelectedList(int rows) {
		final JList list = new JList(createSelectedListModel());
		list.setVisibleRowCount(rows);
		if(renderer != null) {
			list.setCellRenderer(renderer);
		}
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if(event.getValueIsAdjusting()) {
					return;
				}
				deleteButton.setEnabled(enabled && !list.getSelectionModel().isSelectionEmpty());
			}
		});
		return list;
	}

	private JList createUnselectedList() {
		final JList list = new JList(createUnselectedListModel());
		list.setBackground(unselectedListColor);
		if(renderer != null) {
			list.setCellRenderer(renderer);
		}

		// The delete key removes the selected items.
		selectedList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				switch(event.getKeyCode()) {
				case KeyEvent.VK_DELETE:
					minusSelection();
					break;
				}
			}
		});

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent event) {
				Object selected = list.getSelectedValue();
				if(selected != null && list.contains(event.getPoint())) {
					selectItem(selected);
					hidePopup();
				}
			}
		});
		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent event) {
				int keyCode = event.getKeyCode();
				switch( keyCode ) {
				case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE:
					Object selected = list.getSelectedValue();
					if(selected != null) {
						selectItem(selected);
						hidePopup();
					}
					break;
				}
			}
		});
		return list;
	}

	private ListModel createSelectedListModel() {
		return sorted ? (ListModel)(new ListSorter(model.getSelectedItems())) : model.getSelectedItems();
	}

	private ListModel createUnselectedListModel() {
		return sorted ? (ListModel)(new ListSorter(model.getUnselectedItems())) : model.getUnselectedItems();
	}

	private void minusSelection() {
		if(!editable) {
			return;
		}
		Object[] items = selectedList.getSelectedValues();
		if(items == null || items.length == 0) {
			return;
		}
		int[] indices = selectedList.getSelectedIndices();
		int leadIndex = selectedList.getLeadSelectionIndex();
		for(int i=0; i<indices.length; ++i) {
			if(indices[i] <= leadIndex) {
				--leadIndex;
			}
		}
		selectedList.clearSelection();
		model.deselectItems(items);
		if(leadIndex == -1 && model.getSelectedItems().getSize() > 0) {
			leadIndex = 0;
		}
		if(leadIndex != -1) {
			selectedList.setSelectedIndex(leadIndex);
		}
	}

	/** Returns a Collection of Objects which are selected.
	 */
	public Collection getSelectedItems() {
		ListModel selectedItems = model.getSelectedItems();
		return GUIUtils.collectAll(selectedItems,new ArrayList(selectedItems.getSize()));
	}

	/** Returns an array of Objects which are selected.
	 */
	public Object[] getSelectedItemsArray() {
		ListModel selectedItems = model.getSelectedItems();
		int n = selectedItems.getSize();
		Object[] array = new Object[n];
		for(int i=0; i<n; ++i) {
			array[i] = selectedItems.getElementAt(i);
		}
		return array;
	}

	/** Make the specified item selected. If it is already selected,
	    nothing happens. If the given item is not in the list of
	    possibly selected items, nothing happens.
	 */
	public void selectItem(Object item) {
		model.selectItem(item);
		if(selectedList.isSelectionEmpty()) {
			selectedList.setSelectedValue(item,true);
		}
	}

	/** Make the specified item unselected. If it is not selected,
	    nothing happens. If the given item is not in the list of
	    possibly selected items, nothing happens.
	 */
	public void deselectItem(Object item) {
		model.deselectItem(item);
	}

	/** Selects all items. */
	public void selectAll() {
		model.selectAll();
	}

	/** Deselects all items. */
	public void deselectAll() {
		model.deselectAll();
	}

	/** Selects the items in the given collection and deselects
	    the formerly selected items. */
	public void setSelectedItems(Object[] selectedItems) {
		model.setSelectedItems(selectedItems);
	}

	/** Selects the items in the given collection and deselects
	    the formerly selected items. */
	public void setSelectedItems(Collection selectedItems) {
		model.setSelectedItems(selectedItems.toArray());
	}

	/** Checks if the item is selected. */
	public boolean isItemSelected(Object item) {
		return model.isItemSelected(item);
	}

	private void updateButtons() {
		addButton.setEnabled(enabled && model.getUnselectedItems().getSize() > 0);
		deleteButton.setEnabled(enabled && !selectedList.getSelectionModel().isSelectionEmpty());
	}

	/** Enables or disables the list of selected items and the buttons
	    of this MultipleChoiceList. */
	public void setEnabled(boolean newState) {
		if(enabled != newState) {
			enabled = newState;
			selectedList.setEnabled(newState);
			updateButtons();
		}
	}

	/** Defines whether the controls to add new items and remove
	    the selected items are shown.

	    When not editable, the delete key of the keyboard does not
	    remove the selected items either. This method is useful when
	    the removing of selected items is implemented using
	    popup-menu or other buttons.
	 */
	public void setEditable(boolean newState) {
		if(editable != newState) {
			editable = newState;
			if(newState) {
				add(buttonBox);
			} else {
				remove(buttonBox);
			}
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void addMultipleSelectionListener(MultipleSelectionListener listener) {
		model.addMultipleSelectionListener(listener);
	}

	public void removeMultipleSelectionListener(MultipleSelectionListener listener) {
		model.removeMultipleSelectionListener(listener);
	}

	private ListDataListener unselectedItemsChangeHandler = new ListDataListener() {
		void updateAddButton() {
			addButton.setEnabled(enabled && model.getUnselectedItems().getSize()>0);
		}

		public void intervalAdded(ListDataEvent event) {
			updateAddButton();
		}

		public void intervalRemoved(ListDataEvent event) {
			updateAddButton();
		}

		public void contentsChanged(ListDataEvent event) {
			updateAddButton();
		}
	};
}
