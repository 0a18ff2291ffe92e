package torn.omea.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.gui.Edt;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.presentation.CompoundPresentation;
import torn.omea.gui.models.presentation.MatrixPresentation;
import torn.omea.gui.models.presentation.ObjectPresentation;

import static org.junit.jupiter.api.Assertions.*;

/** M9 presentations and cell renderers, M12 the loading-state border. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SwingTest {

    static JLabel find(Component component, String text) {
        if (component instanceof JLabel && text.equals(((JLabel)component).getText()))
            return (JLabel)component;
        if (component instanceof Container)
            for (Component child : ((Container)component).getComponents()) {
                JLabel label = find(child, text);
                if (label != null)
                    return label;
            }
        return null;
    }

    static JLabel label(Component cell, String text) {
        JLabel label = find(cell, text);
        assertNotNull(label, text);
        return label;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void presentationsShowInListTableAndTreeCells() throws Exception {
        Edt.run(() -> {
            MatrixPresentation<String> words = new MatrixPresentation<String>(Spaces.string());
            words.setTitle(new StaticFunction<String, String>(Spaces.string()) {
                public String getResult(String word) throws ResultUnavailableException {
                    if (word.isEmpty())
                        throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
                    return word.toUpperCase();
                }
            });
            words.setInfo(Functions.toString(new BeanFunction<String, Integer>(String.class, "length")));
            words.setColor(Functions.<String, Color>fixed(Color.RED));
            words.setStyle(Functions.<String, Integer>fixed(Font.BOLD));
            ObjectPresentation both = new CompoundPresentation(words, new MatrixPresentation<Integer>(Spaces.javaClass(Integer.class)));

            JList<Object> list = new JList<Object>();
            GenericListRenderer3 listRenderer = new GenericListRenderer3(both);
            Component cell = listRenderer.getListCellRendererComponent(list, "fig", 0, false, false);
            assertEquals(Color.RED, label(cell, "FIG").getForeground());
            assertTrue(label(cell, "FIG").getFont().isBold());
            label(cell, "(3)");
            assertFalse(label(listRenderer.getListCellRendererComponent(list, 42, 1, false, false), "42").getFont().isBold());
            label(listRenderer.getListCellRendererComponent(list, "", 2, false, false), "Loading ...");
            label(listRenderer.getListCellRendererComponent(list, 1.5, 3, false, false), "1.5");

            cell = new GenericTableRenderer2(both).getTableCellRendererComponent(new JTable(), "fig", true, false, 0, 0);
            assertEquals(Color.RED, label(cell, "FIG").getForeground());
            label(cell, "(3)");
            cell = new GenericTreeRenderer3(both).getTreeCellRendererComponent(new JTree(), "fig", false, false, true, 0, false);
            assertTrue(label(cell, "FIG").getFont().isBold());
            label(cell, "(3)");
        });
    }

    @Test
    void borderShowsTheLoadingState() throws Exception {
        final ObjectTransferSupport transfers = new ObjectTransferSupport();
        final ObjectTransferBorder border = Edt.call(() -> {
            transfers.transferStarted();
            JLabel content = new JLabel("content");
            ObjectTransferBorder loading = new ObjectTransferBorder(content, transfers);
            assertSame(ObjectTransferBorder.waitingIndicator.getBorder(loading.getBackground()), loading.getBorder());
            assertEquals(content.getPreferredSize().width + 4, loading.getPreferredSize().width);
            transfers.transferCompleted();
            assertSame(ObjectTransferBorder.readyIndicator.getBorder(loading.getBackground()), loading.getBorder());
            return loading;
        });
        Edt.await(() -> border.getBorder() == ObjectTransferBorder.emptyBorder);
        Edt.run(() -> {
            transfers.transferStarted();
            transfers.transferFailed();
            assertSame(ObjectTransferBorder.failedIndicator.getBorder(border.getBackground()), border.getBorder());
        });
    }
}
