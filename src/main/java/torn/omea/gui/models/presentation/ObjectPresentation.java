/*
 * The contract for how an object is shown: whether it is handled, plus its title, icon, flag,
 * info, hint, color and style, each of which may throw ResultUnavailableException. It also carries
 * transfer state and object change notifications.
 */
package torn.omea.gui.models.presentation;

import java.awt.Color;

import javax.swing.Icon;

import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;

public interface ObjectPresentation<O> extends ObjectTransferModel, ObjectChangesModel<O> {
    boolean isValid(O object);

    String getTitle(O object) throws ResultUnavailableException;

    Icon getIcon(O object) throws ResultUnavailableException;

    Icon getFlag(O object) throws ResultUnavailableException;

    String getInfo(O object) throws ResultUnavailableException;

    String getHint(O object) throws ResultUnavailableException;

    Color getColor(O object) throws ResultUnavailableException;

    int getStyle(O object) throws ResultUnavailableException;
}
