package torn.gui.form;

import java.util.EventListener;

/**
 * <code>FormListener</code> is an interface for listeners interested
 * in observing operations on <code>Form</code>s.
 *
 * @see             torn.gui.form.FormAdapter
 * @see             torn.gui.form.FormEvent
 * @see             torn.gui.form.Form
 */

public interface FormListener extends EventListener {

    /**
     * Called after <code>FormField</code>
     * is successfully added to a <code>Form</code>.
     */
    public void fieldAdded(FormEvent e);

    /**
     * Called after an editor belonging to a <code>Form</code>
     * has changed its contents.
     */
     public void dataChanged(FormEvent e);
}
