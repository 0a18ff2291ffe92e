package torn.editor.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import torn.gui.customize.UI;
import torn.util.Function;
import torn.util.GenericActionListener;

/**
 * Component used to select a specific line in a text window.
 * To be notified when a "goto line" button is pressed,
 * set an instance of <code>GoToLineHandler</code> via <code>setGoToLineHandler</code>.
 */
public class GoToLinePane extends JPanel {

    // GUI Components
    private JComboBox line_combo;
    private JButton ok_button;

    // other data
    private GoToLineHandler goToLineHandler;

    public GoToLinePane() {
        super(new BorderLayout());

        // GUI Components
        add(createMainPane(), BorderLayout.CENTER);
        add(createButtonPane(), BorderLayout.EAST);

        // Border
        setBorder(new EmptyBorder(4, 4, 4, 4));
    }

    /**
     * Returns a history that holds arguments for "Go to line" action.
     * The history is bound to the <b>line_combo</b> component.
     *
     * @return a history of arguments
     * @see #setHistory
     */
    public History getHistory() {
        return (History) line_combo.getModel();
    }

    /**
     * Sets the <b>history</b> of arguments for "Go to line" action.
     * For advanced modification the history should be bound
     * to the <b>line_combo</b> component.
     *
     * @see #getHistory
     */
    public void setHistory( History history ) {
        line_combo.setModel(history);
    }

    private Component createMainPane() {
        // line number
        line_combo = new JComboBox(new History());
        PackageUtils.selectAllWhenFocused(line_combo);
        PackageUtils.blockEnterKey(line_combo);
        PackageUtils.restrictInputToNumbers(line_combo);
        line_combo.setEditable(true);
        line_combo.setMaximumRowCount(20);
        final Dimension size = line_combo.getPreferredSize();
        line_combo.setMinimumSize(new Dimension(40, size.height));
        line_combo.setPreferredSize(new Dimension(80, size.height));
        line_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        PackageUtils.onContentUpdate(line_combo, new Function(0) {
            public Object invoke() {
                ok_button.setEnabled(getLineNumber() != -1);
                return null;
            }
        });

        // main panel
        final JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints bag = new GridBagConstraints();
        bag.gridx = 0;
        bag.gridy = 0;
        bag.gridwidth = 1;
        bag.gridheight = 1;
        bag.weightx = -1.0;
        bag.anchor = GridBagConstraints.WEST;
        bag.insets = new Insets(0, 0, 0, 8);
        bag.fill = GridBagConstraints.NONE;
        pane.add(UI.createLabelFor(line_combo, "label.goToLine"), bag);
        bag.gridx = 1;
        bag.weightx = 1.0;

        bag.insets = null;
        bag.insets = new Insets(0, 0, 0, 0);
        bag.fill = GridBagConstraints.HORIZONTAL;
        pane.add(line_combo, bag);
        pane.setBorder(new EmptyBorder(4, 4, 4, 4));
        return pane;
    }

    private Component createButtonPane() {
        ok_button = UI.createButton("label.ok", "icon.goToLine", "style.button");
        ok_button.addActionListener(new GenericActionListener(this, "goToLine"));
        ok_button.setEnabled(false);

        // put buttons in panel
        final JPanel pane = new JPanel(new GridLayout(1, 1, 0, 2));
        pane.add(ok_button);
        pane.setBorder(new EmptyBorder(4, 4, 4, 4));
        return pane;
    }

    protected int getLineNumber() {
        try {
            final String text = (String) line_combo.getEditor().getItem();
            if ( text.length() == 0 ) {
                return -1;
            }

            final int number = Integer.parseInt(text);
            return (number <= 0) ? -1 : number;
        }
        catch ( NumberFormatException ex ) {
            return -1;
        }
    }

    /**
     * Sets the handler notified when the user chooses a line.
     * @see #getGoToLineHandler
     */
    public void setGoToLineHandler( GoToLineHandler goToLineHandler ) {
        this.goToLineHandler = goToLineHandler;
    }

    /**
     * @see #setGoToLineHandler
     */
    public GoToLineHandler getGoToLineHandler() {
        return goToLineHandler;
    }

    public void goToLine() {
        final int lineNumber = getLineNumber();

        final String value = String.valueOf(lineNumber);
        getHistory().add(value);
        line_combo.setSelectedItem(value);

        if ( goToLineHandler != null && lineNumber != -1 ) {
            goToLineHandler.goToLine(lineNumber);
        }
    }

    public JButton getDefaultButton() {
        return ok_button;
    }


    // Interfaces


    public interface GoToLineHandler {

        public void goToLine( int lineNumber );
    }
}
