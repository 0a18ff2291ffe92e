/*
 * Static helpers that build non-modal find, search-and-replace and go-to-line dialogs bound to one
 * JTextComponent. Each factory creates the pane and dialog, gives the pane a handler that acts on
 * the text component, listens for the component's "document" property so the pane always searches
 * the current document, and binds Enter and Escape. A match is shown by selecting it in the text,
 * scrolling to it, and moving the dialog vertically so it does not cover it. A separate ancestor
 * listener can fill a pane's search text from the first line of the current selection whenever the
 * pane is shown.
 */
package torn.editor.search;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.dynamic.MethodInvocation;
import torn.editor.common.Fragment;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.customize.UI;

public class Search {

    private Search() {}

    // moves the window vertically so that it does not cover the given rectangle
    public static void moveOutside(Window w, Rectangle rect) {
        // A null rectangle, as returned by getFragmentBounds on a bad offset, leaves the window
        // where it is.
        if (rect == null) return;

        final Rectangle bounds = w.getBounds();
        if (bounds.intersects(rect)) {
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // Candidate top edges keeping a 20-pixel gap: up puts the window's bottom above the
            // rectangle, down puts its top below it.
            final int up = rect.y-bounds.height-20;
            final int down = rect.y+rect.height+20;

            // Below is chosen when above would run off the top of the screen and below still fits;
            // e.g. rect y=10, height 15, window height 100, screen 768: up=-110, down=45, 145<768,
            // so y becomes 45. In every other case the window goes above, even if that is
            // off-screen.
            if (up < 0 && down+bounds.height < screenSize.height || up > down)
                bounds.y = down;
            else
                bounds.y = up;

            w.setBounds(bounds);
        }
    }

    public static Rectangle getFragmentBounds(JTextComponent textComponent, Fragment fragment) {
        try {
            // Rectangles of the first and the last character (end offset minus one); their union
            // covers the fragment, and for a fragment over several lines it spans the full width
            // between them.
            Rectangle startRect = textComponent.modelToView(fragment.getStartOffset());
            Rectangle endRect = textComponent.modelToView(fragment.getEndOffset()-1);
            return startRect.union(endRect);

        } catch (BadLocationException e) {
            return null;
        }
    }

    public static void highlightFragment(JTextComponent textComponent, Fragment fragment) {
        final Caret caret = textComponent.getCaret();
        // setDot then moveDot leaves the mark at the start and the dot at the end, so the fragment
        // becomes the selection with the caret after it.
        caret.setDot(fragment.getStartOffset());
        caret.moveDot(fragment.getEndOffset());
        // Forces the selection to be drawn even though focus may be in the dialog rather than the
        // text component.
        caret.setSelectionVisible(true);
    }

    public static MatchHandler createMatchingTextHighlighter(final Window dialog, final JTextComponent textComponent) {
        return new MatchHandler() {
            public void showMatchedFragment(Fragment matchedFragment) {
                highlightFragment(textComponent, matchedFragment);

                final Rectangle fragmentBounds = getFragmentBounds(textComponent, matchedFragment);
                if (fragmentBounds != null)
                    textComponent.scrollRectToVisible(fragmentBounds);

                // The bounds are in text-component coordinates; they are shifted to screen
                // coordinates only when both windows are showing, since getLocationOnScreen needs
                // a displayed component. Otherwise moveOutside gets the unshifted rectangle.
                if (fragmentBounds != null && dialog.isShowing() && textComponent.isShowing()) {
                    final Point screenLoc = textComponent.getLocationOnScreen();
                    fragmentBounds.x += screenLoc.x;
                    fragmentBounds.y += screenLoc.y;
                }

                moveOutside(dialog, fragmentBounds);
            }
        };
    }

    public static GoToLinePane.GoToLineHandler createGoToLineHandler(final Window dialog, final JTextComponent textComponent) {
        return new GoToLinePane.GoToLineHandler() {

            public void goToLine(int lineNumber) {
                Element element;
                int startOffset, endOffset;

                final Document document = textComponent.getDocument();
                // The root element has one child per line, so its element count is the number of
                // lines; lineNumber is 1-based.
                final int maxLine = document.getDefaultRootElement().getElementCount();

                if (lineNumber > maxLine) {
                    // The error text from preferences is formatted with the requested line and the
                    // line count as arguments 0 and 1.
                    UI.getMessageDialogStyle().showErrorMessage(
                            dialog,
                            MessageFormat.format(
                                    UI.getPreferences().getText("error.noSuchLine"),
                                    new Integer(lineNumber),
                                    new Integer(maxLine)
                            )
                    );
                    return;
                }

                try {
                    // Hides the dialog before moving the caret in the text.
                    dialog.setVisible(false);

                    element = document.getDefaultRootElement().getElement(lineNumber-1);
                    startOffset = element.getStartOffset();
                    endOffset = element.getEndOffset();

                    textComponent.scrollRectToVisible(textComponent.modelToView(startOffset));
                    textComponent.setCaretPosition(endOffset-1); // deselect previous selection
                    textComponent.moveCaretPosition(startOffset); // select entire line

                } catch (BadLocationException ignored) {}
            }
        };
    }

    private static void bindStandardKeys(Window dialog, JComponent pane, String defaultAction) {
        final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0); // ([Ctrl+]KeyCode, Modifiers)

        // Enter runs the pane method named by defaultAction; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        // makes it fire whichever child of the pane has focus.
        GUIUtils.addKeyBinding(
                pane,
                new GenericAction("find", new MethodInvocation(pane, defaultAction)),
                ENTER, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        // Escape calls the dialog's hide method.
        GUIUtils.addKeyBinding(
                pane,
                new GenericAction("hide", new MethodInvocation(dialog, "hide")),
                ESCAPE, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
    }

    public static JDialog createFindTextDialog(
            Frame parent,
            String title,
            final JTextComponent textComponent
    ) {
        // Search position does not follow the caret by default.
        return createFindTextDialog(parent, title, textComponent, false);
    }

    public static JDialog createFindTextDialog(
            Frame parent,
            String title,
            final JTextComponent textComponent,
            boolean searchPositionFollowsCaretPosition
    ) {
        final FindTextPane findTextPane = new FindTextPane();
        // The dialog must exist before the match handler is built, because the handler moves it
        // out of the way of each match.
        final JDialog dialog = new JDialog(parent, title, false);

        // set default button
        dialog.getRootPane().setDefaultButton(findTextPane.getDefaultButton());

        // use MATCHED fragment to set selection of specified text component
        findTextPane.setMatchHandler(createMatchingTextHighlighter(dialog, textComponent));

        findTextPane.setDocument(textComponent.getDocument());

        // Re-points the pane whenever the text component gets a new document, so searches never
        // run against a replaced one.
        textComponent.addPropertyChangeListener("document", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                findTextPane.setDocument(textComponent.getDocument());
            }
        });

        if (searchPositionFollowsCaretPosition)
            findTextPane.followCaretPosition(textComponent);

        bindStandardKeys(dialog, findTextPane, "findText");

        dialog.setContentPane(findTextPane);
        
        return dialog;
    }

    public static JDialog createSearchAndReplaceDialog(
            Frame parent,
            String  title,
            final JTextComponent textComponent
    ) {
        return createSearchAndReplaceDialog(parent, title, textComponent, false);
    }

    public static JDialog createSearchAndReplaceDialog(
            Frame   parent,
            String  title,
            final   JTextComponent textComponent,
            boolean searchPositionFollowsCaretPosition
    ) {
        final SearchAndReplacePane searchAndReplacePane = new SearchAndReplacePane();
        final JDialog dialog = new JDialog(parent, title, false);

        // set default button
        dialog.getRootPane().setDefaultButton(searchAndReplacePane.getDefaultButton());

        // use MATCHED fragment to set selection of specified text component
        searchAndReplacePane.setMatchHandler(createMatchingTextHighlighter(dialog, textComponent));

        searchAndReplacePane.setDocument(textComponent.getDocument());

        textComponent.addPropertyChangeListener("document", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                searchAndReplacePane.setDocument(textComponent.getDocument());
            }
        });

        if (searchPositionFollowsCaretPosition)
            searchAndReplacePane.followCaretPosition(textComponent);

        // Enter triggers replace rather than find in this dialog.
        bindStandardKeys(dialog, searchAndReplacePane, "replace");

        dialog.setContentPane(searchAndReplacePane);

        return dialog;
    }

    public static JDialog createGoToLineDialog(Frame parent, String title, final JTextComponent textComponent) {

        final GoToLinePane goToLinePane = new GoToLinePane();
        final JDialog dialog = new JDialog(parent, title, false);

        // The handler hides this dialog and selects the requested line in the text component.
        goToLinePane.setGoToLineHandler(
                createGoToLineHandler(dialog, textComponent)
        );

        dialog.getRootPane().setDefaultButton(goToLinePane.getDefaultButton());

        bindStandardKeys(dialog, goToLinePane, "goToLine");

        dialog.setContentPane(goToLinePane);

        return dialog;
    }

    /**
     * Fills a search pane's search text from the text component's selection each time the pane is
     * added to a displayed hierarchy, for example when its dialog is shown.
     */
    private static class UseSelectedTextFeatureHandler implements AncestorListener {

        final JComponent searchPane;
        final JTextComponent textComponent;

        public UseSelectedTextFeatureHandler(JComponent searchPane, JTextComponent textComponent) {
            this.textComponent = textComponent;
            this.searchPane = searchPane;
        }

        public void ancestorAdded(AncestorEvent event) {
            String text = textComponent.getSelectedText();
            // With no selection the pane keeps whatever search text it had.
            if (text == null) return;
            final int lineBreak = text.indexOf('\n');
            // Only the first line of a multi-line selection is used, then trimmed; "  foo\nbar"
            // becomes "foo".
            if (lineBreak != -1)
                text = text.substring(0, lineBreak);

            text = text.trim();

            // Any pane that is not a FindTextPane is cast to SearchAndReplacePane;
            // installUseSelectedTextFeature admits only these two types.
            if (searchPane instanceof FindTextPane)
                ((FindTextPane) searchPane).setSearchText(text);
            else
                ((SearchAndReplacePane) searchPane).setSearchText(text);
        }

        public void ancestorRemoved(AncestorEvent event) {}
        public void ancestorMoved(AncestorEvent event) {}
    }

    public static void installUseSelectedTextFeature(JComponent searchPane, JTextComponent textComponent) {
        // Rejecting other pane types keeps the cast in ancestorAdded from failing.
        if (!(searchPane instanceof FindTextPane) && !(searchPane instanceof SearchAndReplacePane))
            throw new IllegalArgumentException();

        searchPane.addAncestorListener(
                new UseSelectedTextFeatureHandler(searchPane, textComponent)
        );
    }

    public static void uninstallUseSelectedTextFeature(JComponent searchPane) {
        if (!(searchPane instanceof FindTextPane) && !(searchPane instanceof SearchAndReplacePane))
            throw new IllegalArgumentException();

        AncestorListener listener;

        final AncestorListener[] listeners = (AncestorListener[])
                searchPane.getListeners(AncestorListener.class);

        // Removes every handler of this class, so a pane on which the feature was installed twice
        // loses both.
        for (int i = 0; i < listeners.length; i++) {
            listener = listeners[i];
            if (listener instanceof UseSelectedTextFeatureHandler)
                searchPane.removeAncestorListener(listener);
        }
    }
}
