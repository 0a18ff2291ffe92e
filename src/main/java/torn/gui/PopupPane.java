package torn.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
	A popup window showing a JComponent. The shared popup window is grabbed
	by this object whenever the show method is called. Only one node of this
	class is active at given time. Therefore there is no popup windows
	originating from concurrent menu items etc.
	<p>
	The <code>MouseGrabber</code> puts MouseListener to all
	visible Components inside the parent Window to handle clicking
	outside the popup window.
 */
public class PopupPane {
	/**
		The popup window is a heavy component and it is reused.
		When the owner or its parent window change, there is a new
		popup window created for the current owner window.
	 */
	private static JWindow popupWindow = null;

	/** The above is tied with this window. */
	private static WeakReference popupWindowParent = null;

	/** The last node of this class that requested popup window. */
	private static PopupPane popupWindowOwner = null;

	private final JComponent owner;
	private final JComponent pane;
	private boolean autoHandleHidePopup = true;
	private boolean focusOnShow = true;

	public PopupPane(JComponent owner, JComponent pane) {
		assert owner != null : "Owner cannot be null";
		assert pane != null : "Pane cannot be null";
		this.owner = owner;
		this.pane = pane;
	}

	/** Popup window with a focus workaround for old Java versions. */
	private static final class FixedPopup extends JWindow implements FocusListener, Runnable {
		private final boolean workaround;

		public FixedPopup(Window parent, boolean workaround) {
			super(parent);
			this.workaround = workaround;
			if(workaround) {
				addFocusListener(this);
			}
		}

		public void focusLost(FocusEvent e) {}

		public void focusGained(FocusEvent e) {
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_ACTIVATED));
		}

		public void requestFocus() {
			super.requestFocus();
			if(workaround) {
				SwingUtilities.invokeLater(this);
			}
		}

		// Simulates a TAB key press so the focus moves into the window contents.
		public void run() {
			dispatchEvent(new KeyEvent(this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t'));
		}
	}

	private static JWindow createWindow(Window parent) {
		String javaVersion = System.getProperty("java.specification.version");
		boolean workaround = javaVersion.startsWith("1.3") || javaVersion.startsWith("1.2");
		JWindow window = new FixedPopup(parent, workaround);
		JRootPane rootPane = window.getRootPane();

		KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
		GUIUtils.addKeyBinding(
			rootPane, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					hidePopupWindow(true);
				}
			},
			ESCAPE,
			JComponent.WHEN_IN_FOCUSED_WINDOW
			);
		return window;
	}

	/** Gets the shared popup window ready to show this pane.
		A new popup window is created using createWindow method when
		none exists or the parent window of the owner has changed.
	 */
	private void grabPopupWindow() {
		Window parentWindow = SwingUtilities.windowForComponent(owner);
		if(popupWindow == null || popupWindowParent.get() != parentWindow) {
			if(popupWindow != null) {
				// Dispose the old popupWindow internals.
				popupWindow.dispose();
			}
			// Make a new popup window.
			popupWindow = createWindow(parentWindow);

			// The given parentWindow cannot be strongly hold
			// in order to allow it to be collected by garbage collector.
			popupWindowParent = new WeakReference(parentWindow);
			popupWindowOwner = null;
		}

		if(popupWindowOwner != this) {
			if(popupWindowOwner != null) {
				popupWindow.hide();
			}
			popupWindow.setContentPane(pane);
			popupWindowOwner = this;
		}

		// Remove the mouse grabber from any component and listen on
		// the parent window only if the popup hiding is handled here.
		releaseMouseGrabber();
		if(autoHandleHidePopup) {
			addMouseGrabber(parentWindow);
		}
	}

	public final void show(int whereX, int whereY) {
		show(new Point(whereX,whereY));
	}

	public void show(Point where) {
		grabPopupWindow();
		popupWindow.setLocation(where);
		popupWindow.setSize(popupWindow.getPreferredSize());
		popupWindow.validate();
		GUIUtils.adjustOnScreen(popupWindow);
		if(!popupWindow.isShowing()) {
			popupWindow.show();
		}
		if(focusOnShow) {
			popupWindow.requestFocus();
		}
	}

	public void hide() {
		if(popupWindowOwner == this) {
			hidePopupWindow(false);
		}
	}

	public boolean isVisible() {
		return popupWindowOwner == this;
	}

	public JComponent getPane() {
		return pane;
	}

	private static void hidePopupWindow(boolean ifAutoControl) {
		if(popupWindowOwner == null || ifAutoControl && !popupWindowOwner.autoHandleHidePopup) {
			return;
		}
		popupWindow.setVisible(false);
		releaseMouseGrabber();
		popupWindowOwner = null;
	}


	/** If true then the popup provides the means for closing the popup menu. */
	public void setAutoHandleHidePopup(boolean value) {
		autoHandleHidePopup = value;
	}
	public boolean getAutoHandleHidePopup() {
		return autoHandleHidePopup;
	}

	/** If true the JWindow carrying the JRootPane gets focus (default).
	    Otherwise the JWindow does not steal the focus. */
	public void setFocusOnShow(boolean value) {
		focusOnShow = value;
	}
	public boolean getFocusOnShow() {
		return focusOnShow;
	}

	/// The MouseListener grabber

	private static void releaseMouseGrabber() {
		if(mouseGrabber != null) {
			mouseGrabber.ungrabContainers();
		}
	}

	private static void addMouseGrabber(Window w) {
		if(mouseGrabber == null) {
			mouseGrabber = new MouseGrabber();
		}
		mouseGrabber.grabContainer(w);
	}

	private static MouseGrabber mouseGrabber = null;

	private boolean ignoreOwnerClicked = false;

	// Should the PopupMenu not handle the mousePressed events on its owner?
	public void setIgnoreOwnerClicked(boolean value) { ignoreOwnerClicked = value; }
	public boolean getIgnoreOwnerClicked() { return ignoreOwnerClicked; }

	static final class MouseGrabber implements MouseListener, MouseMotionListener, WindowListener, ComponentListener {
		final ArrayList grabbed = new ArrayList();

		void grabContainer(Container c) {
			if(c == popupWindow) {
				// do not care about events on the popup window
				return;
			}
			if(c instanceof Window) {
				((Window)c).addWindowListener(this);
				((Window)c).addComponentListener(this);
				grabbed.add(c);
			}
			synchronized(c.getTreeLock()) {
				Component[] components = c.getComponents();
				for(int i=0; i<components.length; ++i) {
					Component comp = components[i];
					if(comp.isVisible()) {
						comp.addMouseListener(this);
						comp.addMouseMotionListener(this);
						grabbed.add(comp);
						if(comp instanceof Container) {
							grabContainer((Container)comp);
						}
					}
				}
			}
		}
		void ungrabContainers() {
			int n = grabbed.size();
			for(int i=0; i<n; ++i) {
				Component c = (Component)grabbed.get(i);
				if(c instanceof Window) {
					((Window)c).removeWindowListener(this);
					((Window)c).removeComponentListener(this);
				} else {
					c.removeMouseListener(this);
					c.removeMouseMotionListener(this);
				}
			}
			grabbed.clear();
		}

		private void closePopup() {
			if(popupWindowOwner != null) {
				popupWindowOwner.hide();
			} else {
				// No popup is shown; just release the listeners.
				ungrabContainers();
			}
		}

		private boolean ignoreEvent(MouseEvent e) {
			if(popupWindowOwner == null || !popupWindowOwner.ignoreOwnerClicked) {
				return false;
			}
			Component source = (Component) e.getSource();
			Component owner = popupWindowOwner.owner;
			for(;;) {
				if(source == owner) {
					return true;
				}
				source = source.getParent();
				if(source == null) {
					return false;
				}
			}
		}

		public void mouseClicked(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {
			if(!ignoreEvent(e)) {
				closePopup();
			}
		}
		public void mouseReleased(MouseEvent e) { }

		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}

		public void mouseMoved(MouseEvent e) {}
		public void mouseDragged(MouseEvent e) {}

		public void componentResized(ComponentEvent e) { closePopup(); }
		public void componentMoved(ComponentEvent e) { closePopup(); }
		public void componentShown(ComponentEvent e) { closePopup(); }
		public void componentHidden(ComponentEvent e) { closePopup(); }

		public void windowOpened(WindowEvent e) { closePopup(); }
		public void windowClosing(WindowEvent e) { closePopup(); }
		public void windowClosed(WindowEvent e) { closePopup(); }
		public void windowIconified(WindowEvent e) { closePopup(); }
		public void windowDeiconified(WindowEvent e) { closePopup(); }
		public void windowActivated(WindowEvent e) {}
		public void windowDeactivated(WindowEvent e) {}
	}
}
