package torn.gui;

import java.awt.Component;

/** Lets the user pick the items to add to an AssembleList.
    The caller supplies it; the list calls it when its 'add' button is pressed. */
public interface AssembleListPopup {
	/** Shows the choice next to the invoker and, once the user has picked items,
	    puts them into the list (for example with list.setItems). */
	public void showPopup(AssembleList list, Component invoker);
}
