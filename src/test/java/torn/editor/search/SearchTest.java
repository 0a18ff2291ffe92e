/*
 * Drives Search's find, replace and go-to-line dialogs on a shown JTextArea by clicking their
 * buttons, while the answerDialogs timer presses the first button of each message box that opens
 * and records its text. open makes the frame and the dialog and starts that timer; close stops it
 * and disposes all windows after each test. Expected messages are read from UI preferences by key,
 * so the checks follow whatever texts those hold.
 */
package torn.editor.search;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;
import static torn.editor.EdtUtil.*;

import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;
import torn.gui.customize.UI;

/** The find, replace and go-to-line dialogs as Search builds them; their message boxes are answered "Yes"/"OK". */
class SearchTest {

    /**
     * The question asked before searching again from the other end, and the notice that no more
     * matches are left.
     */
    private static final String REPEAT = text("question.repeatSearch"), NO_MORE = text("info.noMoreOccurences");

    private JTextArea area;
    private JDialog dialog;
    private Timer answers;
    private final List<String> messages = new ArrayList<>();

    private static String text(String key) {
        return UI.getPreferences().getText(key);
    }

    /**
     * kind 0 opens the find dialog, 1 search and replace, 2 go to line.
     */
    private void open(String text, int kind) throws Exception {
        Swing.run(() -> {
            area = new JTextArea(text, 3, 20);
            JFrame frame = new JFrame();
            frame.add(area);
            frame.pack();
            frame.setVisible(true);
            dialog = kind == 0 ? Search.createFindTextDialog(frame, "Find", area, true)
                    : kind == 1 ? Search.createSearchAndReplaceDialog(frame, "Replace", area)
                    : Search.createGoToLineDialog(frame, "Go to", area);
            dialog.pack();
            dialog.setVisible(true);
            // Started after the dialog shows; messages keep adding up until the test ends.
            answers = answerDialogs(messages);
        });
    }

    @AfterEach
    void close() throws Exception {
        // Stopping the timer before disposing keeps it from clicking in windows that are being
        // closed.
        Swing.run(() -> answers.stop());
        Swing.disposeAll();
    }

    /** From the caret, presses Find n times and gives where the selection starts after each. */
    private List<Integer> find(int caret, int n) throws Exception {
        List<Integer> starts = new ArrayList<>();
        Swing.run(() -> area.setCaretPosition(caret));
        for (int i = 0; i < n; i++)
            Swing.run(() -> {
                // A message box opened by the click is answered by the timer, so the selection
                // read next follows that answer.
                dialog.getRootPane().getDefaultButton().doClick();
                starts.add(area.getSelectionStart());
            });
        return starts;
    }

    @Test
    void findWrapsAroundForwardWithoutRepeatingOrMissingAMatch() throws Exception {
        open("ab ab ab\nxx AB ab", 0);
        Swing.run(() -> ((FindTextPane)dialog.getContentPane()).setSearchText("ab"));
        // the start line's matches after the caret are not found again after wrapping
        assertEquals(asList(12, 15, 0, 3, 6, 6), find(11, 6));
        // nor when a match ends right at the caret
        assertEquals(asList(15, 0, 3, 6, 12, 12), find(14, 6));
        assertEquals(asList(REPEAT, NO_MORE, REPEAT, NO_MORE), messages);
    }

    @Test
    void findWrapsAroundBackwardWithoutRepeatingOrMissingAMatch() throws Exception {
        open("ab ab ab\nab ab ab", 0);
        Swing.run(() -> {
            FindTextPane pane = (FindTextPane)dialog.getContentPane();
            pane.setOption(FindTextPane.BackwardSearchOption, Boolean.TRUE);
            pane.setOption(FindTextPane.RegexSearchOption, Boolean.TRUE);
            pane.setSearchText("a.");
        });
        // after wrapping, the matches of the later line are found
        assertEquals(asList(6, 3, 0, 15, 12, 9, 9), find(8, 7));
        // and a match starting right at the caret ends the search
        assertEquals(asList(3, 0, 15, 12, 9, 6, 6), find(6, 7));
        assertEquals(asList(REPEAT, NO_MORE, REPEAT, NO_MORE), messages);
    }

    @Test
    void badRegexShowsAnErrorOnEnter() throws Exception {
        open("a(b", 0);
        Swing.run(() -> {
            FindTextPane pane = (FindTextPane)dialog.getContentPane();
            pane.setOption(FindTextPane.RegexSearchOption, Boolean.TRUE);
            pane.setSearchText("a(");
            // Enter is run through the action the pane binds for its focused descendants, with no
            // event.
            Action enter = (Action)pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            enter.actionPerformed(null);
        });
        // "a(" is not a valid regex, so the only message is the bad-pattern error.
        assertEquals(asList(text("error.badPattern")), messages);
    }

    @Test
    void replacesAllRegexMatchesAndOneCaseInsensitiveMatch() throws Exception {
        open("a1 b22\nc333", 1);
        SearchAndReplacePane pane = (SearchAndReplacePane)dialog.getContentPane();
        Swing.run(() -> {
            pane.setOption(SearchAndReplacePane.RegexSearchOption, Boolean.TRUE);
            pane.setSearchText("[0-9]+");
            pane.setReplacementText("#");
            button(pane, text("label.replaceAll")).doClick();
            // Each digit run becomes "#", on both lines.
            assertEquals("a# b#\nc#", area.getText());

            pane.setOption(SearchAndReplacePane.RegexSearchOption, Boolean.FALSE);
            pane.setOption(SearchAndReplacePane.CaseSensitiveOption, Boolean.TRUE);
            pane.setSearchText("B");
            dialog.getRootPane().getDefaultButton().doClick();
            // Case-sensitive "B" finds nothing, so the text stays as it is.
            assertEquals("a# b#\nc#", area.getText());

            pane.setOption(SearchAndReplacePane.CaseSensitiveOption, Boolean.FALSE);
            dialog.getRootPane().getDefaultButton().doClick();
            // Ignoring case, "b" is found and replaced, and the replacement is left selected.
            assertEquals("a# ##\nc#", area.getText());
            assertEquals("#", area.getSelectedText());
        });
        // The not-found message gets the search text through MessageFormat.
        assertEquals(asList(NO_MORE, MessageFormat.format(text("info.textNotFound"), "B")), messages);
    }

    @Test
    void goesToAnExistingLineOnly() throws Exception {
        open("one\ntwo", 2);
        Swing.run(() -> {
            JComboBox combo = Swing.find(dialog, JComboBox.class);
            // From "x9" only 9 is taken; the text has 2 lines, so an error names 9 and 2 and the
            // dialog stays open.
            combo.getEditor().setItem("x9"); // only digits are taken
            dialog.getRootPane().getDefaultButton().doClick();
            assertTrue(dialog.isVisible());
            combo.getEditor().setItem("2");
            dialog.getRootPane().getDefaultButton().doClick();
            assertFalse(dialog.isVisible());
            assertEquals("two", area.getSelectedText());
        });
        assertEquals(asList(MessageFormat.format(text("error.noSuchLine"), 9, 2)), messages);
    }

    @Test
    void replacesAMatchAtTheStartWithNothing() throws Exception {
        open("ab cd", 1);
        SearchAndReplacePane pane = (SearchAndReplacePane)dialog.getContentPane();
        Swing.run(() -> {
            pane.setSearchText("ab");
            pane.setReplacementText("");
            dialog.getRootPane().getDefaultButton().doClick();
            assertEquals(" cd", area.getText());
            // An empty replacement removes "ab" and leaves the caret at offset 0.
            assertEquals(0, area.getCaretPosition());
        });
    }
}
