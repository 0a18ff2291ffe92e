package torn.gui.form;

/**
 * <code>FormAdapter</code> class is a convenience
 * implementation of <code>FormListener</code> interface,
 * providing no-op method implementations. Derived classes
 * need to override just the methods of interest.
 *
 * @see torn.gui.form.FormListener
 * @see torn.gui.form.FormEvent
 * @see torn.gui.form.Form
 */

public class FormAdapter implements FormListener {

    public void fieldAdded(FormEvent e)
    {
    }

    public void dataChanged(FormEvent e)
    {
    }
}
