package torn.gui;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base of controls that edit one value and tell their listeners when the
 * user changes it. Subclasses call {@link #fireStateChanged} then.
 */
public abstract class AbstractControl extends JComponent
{
    public abstract Object getValue();

    public abstract void setValue(Object value);

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (e == null)
                    e = new ChangeEvent(this);
                ((ChangeListener)listeners[i + 1]).stateChanged(e);
            }
        }
    }
}
