/*
 * Provides the in-place editor for a sticky note: a word-wrapping text area inside a bordered
 * scroll pane, which getStickyNoteEditorComponent fills, positions and hands out. Keyboard actions
 * and focus loss end editing through cancelEditing or stopEditing. Those methods notify the
 * registered cell editor listeners, which then read the typed text back through getEditorValue.
 * When the pane is added to a component hierarchy, it lays itself out and pulls focus into the
 * text area.
 */
package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import torn.dynamic.MethodInvocation;
import torn.gui.GenericAction;
import torn.util.ListenerList;

public class DefaultStickyNoteEditor implements StickyNoteEditor {

	/**
	 * One text area serves every edit, and getStickyNoteEditorComponent overwrites its text and
	 * background each time.
	 */
	private final JTextArea textArea = new JTextArea(8, 20);
	private final JScrollPane editorComponent = new JScrollPane(textArea);

	public DefaultStickyNoteEditor() {
		textArea.setBorder(new EmptyBorder(4, 4, 4, 4));
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		editorComponent.setBorder(new LineBorder(Color.black, 1));
		editorComponent.setCursor(Cursor.getDefaultCursor());
		installKeyBindings();
		installFocusHandler();
		installValidationHandler();
	}

	private void installKeyBindings() {
		InputMap inputMap = textArea.getInputMap();
		ActionMap actionMap = textArea.getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		// Ctrl+Enter inherits whatever Enter did before, so entering a newline stays possible;
		// this lookup must come before Enter is rebound below, or it would copy the stop binding
		// instead.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK),
					 inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "stop");
		// The actions reach cancelEditing and stopEditing through method names given as strings.
		actionMap.put("cancel", new GenericAction("cancel", new MethodInvocation(this, "cancelEditing")));
		actionMap.put("stop", new GenericAction("stop", new MethodInvocation(this, "stopEditing")));
	}

	private void installFocusHandler() {
		textArea.addFocusListener(
			new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					// Losing focus commits the edit rather than discarding it.
					stopEditing();
				}
			}
		);
	}

	private void installValidationHandler() {
		editorComponent.addAncestorListener(
			new AncestorListener() {
				public void ancestorAdded(AncestorEvent e) {
					// Invalidating first makes validate lay the pane out again inside its new
					// parent; focus is then requested so that typing lands in the note.
					editorComponent.invalidate();
					editorComponent.validate();
					textArea.requestFocusInWindow();
				}
				public void ancestorRemoved(AncestorEvent e) {}
				public void ancestorMoved(AncestorEvent e) {}
			}
		);
	}

	public Component getStickyNoteEditorComponent(JTextComponent owner, Rectangle rect, String text, Color color) {
		// Null text starts an empty editor.
		textArea.setText(text != null ? text : "");
		textArea.setBackground(color);
		editorComponent.setBounds(rect);
		return editorComponent;
	}

	public void cancelEditing() {
		fireEditingCancelled();
	}

	public void stopEditing() {
		fireEditingStopped();
	}

	public String getEditorValue() {
		return textArea.getText();
	}

	// -------------------------------------------------------------------------
	// CellEditorListener management

	protected ListenerList listenerList = new ListenerList();

	public void addCellEditorListener(CellEditorListener l) {
		listenerList.add(l);
	}

	public void removeCellEditorListener(CellEditorListener l) {
		listenerList.remove(l);
	}

	protected void fireEditingCancelled() {
        // One event, with this editor as its source, is shared by every listener of a single
        // notification.
        ChangeEvent event = new ChangeEvent(this);
        for (Iterator i = listenerList.iterator(); i.hasNext();) {
        	CellEditorListener listener = (CellEditorListener)i.next();
        	listener.editingCanceled(event);
        }
	}

	protected void fireEditingStopped() {
        ChangeEvent event = new ChangeEvent(this);
        for (Iterator i = listenerList.iterator(); i.hasNext();) {
	        CellEditorListener listener = (CellEditorListener)i.next();
	        listener.editingStopped(event);
        }
	}
}
