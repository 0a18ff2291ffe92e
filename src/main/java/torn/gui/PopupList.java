/*
 * Shows a JList in a popup pane that takes focus when shown. Hovering the mouse moves the list
 * selection to the row under the pointer, and the list is resized to show every row before each
 * showing.
 */
package torn.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PopupList extends PopupPane {
	private JList list;

	public PopupList(JComponent owner,JList list) {
		super(owner,createPane(list));
		setFocusOnShow(true);
		this.list = list;
		list.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent event) {
				int mouseOver = list.locationToIndex(event.getPoint());
				if(mouseOver != -1) {
					list.setSelectedIndex(mouseOver);
				}
			}
		});
	}

	private static JComponent createPane(JList list) {
		JScrollPane scroller = new JScrollPane(list);
		JComponent pane = new JPanel();
		pane.setLayout(new BoxLayout(pane,BoxLayout.Y_AXIS));
		// This filler gives the pane a preferred width of 100 while adding no height.
		Component stretcher = new Box.Filler(
			new Dimension(0,0), new Dimension(100,0),
			new Dimension(Short.MAX_VALUE,0) );
		pane.add(stretcher);
		pane.add(scroller);
		list.setRequestFocusEnabled(true);
		return pane;
	}

	public void show(Point where) {
		// Setting the visible row count to the model size makes the popup's preferred height fit
		// all items, so there is no scrolling; an empty model gives a count of zero.
		list.setVisibleRowCount(list.getModel().getSize());
		super.show(where);
	}

	public JList getList() {
		return list;
	}
}
