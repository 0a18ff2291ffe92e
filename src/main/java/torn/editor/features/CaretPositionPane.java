/*
 * Shows the caret's 1-based line and column as centered label text, worked out from the document's
 * default root element. Caret events on the attached text component do not change the label
 * directly: they start a Timeout, with a default delay of 50 ms, whose task calls update.
 * Subclasses can change the text through formatCaretPosition, which also receives the total line
 * count.
 */
package torn.editor.features;

import javax.swing.JLabel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.util.Timeout;

public class CaretPositionPane extends JLabel {

    private static final int DEFAULT_DELAY = 50;
    
    private final Timeout lazyUpdater = new Timeout(DEFAULT_DELAY, new Runnable() {

        public void run() {
            update();
        }
    });
    private JTextComponent textComponent;
    private final CaretListener caretListener = new CaretListener() {

        public void caretUpdate(CaretEvent e) {
            lazyUpdater.start();
        }
    };

    public CaretPositionPane() {
        this(null);
    }

    public CaretPositionPane(JTextComponent textComponent) {
        super("", JLabel.CENTER);
        setTextComponent(textComponent);
    }

    /**
     * Moves the caret listener from the old component to the new one so only one component feeds
     * this label, then refreshes at once; passing null detaches it and clears the text.
     */
    public void setTextComponent(JTextComponent newTextComponent) {
        if (textComponent != null) {
            textComponent.removeCaretListener(caretListener);
        }
        textComponent = newTextComponent;
        if (textComponent != null) {
            textComponent.addCaretListener(caretListener);
        }
        update();
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }
    
    protected String formatCaretPosition(int line, int column, int linesTotal) {
        return line + " : " + column ;
    }

    /**
     * Each child of the default root element is one line, so the element index plus one is the
     * line number. For a caret at offset 12 on a line starting at offset 10, the column is 12 - 10
     * + 1 = 3. A missing component or a caret position of -1 leaves the label empty.
     */
    protected void update() {
        if (textComponent != null) {
            int caretPosition = textComponent.getCaretPosition();
            if (caretPosition != -1) {
                Element rootElement = textComponent.getDocument().getDefaultRootElement();
                int lineElementIndex = rootElement.getElementIndex(caretPosition);
                int line = lineElementIndex + 1;
                int column = caretPosition - rootElement.getElement(lineElementIndex).getStartOffset() + 1;
                int linesTotal = rootElement.getElementCount();
                setText(formatCaretPosition(line, column, linesTotal));
                return;
            }
        }
        setText("");
    }
    
    public int getDelayMillis() {
        return lazyUpdater.getMilliseconds();
    }

    public void setDelayMillis(int millis) {
        lazyUpdater.setMilliseconds(millis);
    }
}
