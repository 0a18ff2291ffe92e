package torn.omea.gui.swing;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.utils.OmeaLogger;

public class SwingFactory
{
    /**
     * Create a JList over the given list model. When a presentation is
     * given, the list gets a cell renderer based on it.
     */
    public static <O>JList createList(ObjectListModel<O> list,
      ObjectPresentation<O> presentationModel)
    {
        JList listComponent = new JList<>(SwingModels.createList(list,presentationModel));
        if (presentationModel != null)
            listComponent.setCellRenderer(SwingModels.createListRenderer(presentationModel));
        return listComponent;
    }

    /**
     * Create a list selector with the list placed in a scroll pane,
     * optionally wrapped in a transfer state border with error reporting.
     */
    public static <O> ListSelector<O> createListSelector(ObjectListModel<O> list,
      ObjectPresentation<O> presentationModel,ObjectSetModel<O> selectable,boolean addTransferBorder)
    {
        JList  listComponent = createList(list,presentationModel);
        JComponent pane      = new JScrollPane(listComponent);
        if (addTransferBorder)
        {
            ObjectTransferModel allTransfers = presentationModel == null ? list : OmeaModels.compoundTransferModels(presentationModel,list);
            pane = new ObjectTransferBorder(pane,allTransfers);
            OmeaLogger.showTransferErrors(pane,allTransfers);
        }
        return new ListSelector<O>(listComponent,pane,list,selectable);
    }
}
