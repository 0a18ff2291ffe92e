/*
 * Static helpers for the search code: they edit a document fragment, wire behaviour onto the
 * text-field editor inside a combo box, pick a SearchMatcher and wrap it in a resolver that
 * gathers matches across a text slice. The combo helpers cast the combo's editor component to a
 * text component, so they need an editable combo whose editor is a text field. Resolvers call
 * nextMatch in a loop and feed each match back to narrow the window for the next call.
 */
package torn.editor.search;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;

import torn.dynamic.Dynamic;
import torn.dynamic.DynamicInvocationException;
import torn.editor.common.Fragment;
import torn.gui.GUIUtils;
import torn.util.Function;

class PackageUtils {

    /**
     * Deletes the fragment's text and inserts replaceWith at the same start, returning a fragment
     * over the new text; an empty replacement yields a zero-length fragment there. If the location
     * is rejected, the original fragment is returned.
     */
    static Fragment replace(Document document, Fragment fragment, String replaceWith) {
        try {
            final int offset = fragment.getStartOffset();
            document.remove(offset, fragment.getLength());

            if (replaceWith.length()>0)
                document.insertString(offset, replaceWith, null);

            return new Fragment(offset, replaceWith.length());

        } catch (BadLocationException e) {
            return fragment;
        }
    }

    static int getContentLength(JComboBox combo) {
        final JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
        return editor.getDocument().getLength();
    }

    static String getContent(JComboBox combo) {
        return combo.getEditor().getItem().toString();
    }

    static void onContentUpdate(JComboBox combo, final Function fun) {
        final JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
        final Document document = editor.getDocument();

        // fun runs once per insertion or removal; attribute-only changes come through
        // changedUpdate and are ignored.
        document.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fun.invoke();
            }

            public void removeUpdate(DocumentEvent e) {
                fun.invoke();
            }

            public void changedUpdate(DocumentEvent e) {}
        });
    }

    static void selectAll(JComboBox combo) {
        final JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
        editor.selectAll();
    }

    static void selectAllWhenFocused(final JComboBox combo) {
        final JTextComponent editor = (JTextComponent) combo.getEditor().getEditorComponent();
        // Each focus gain selects the whole text, so the next keystroke replaces it.
        editor.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                selectAll(combo);
            }
        });
    }

    static void blockEnterKey(JComboBox combo) {
        final JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
        final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0); // ([Ctrl+]KeyCode, Modifiers)
        GUIUtils.blockKeyBinding(editor, ENTER, 0);
    }

    static SearchMatcher getSearchMatcher(
            String  pattern,
            boolean regexSearch, 
            boolean caseSensitive,
            boolean backwardSearch
    ) throws BadSearchPatternException {

        if (regexSearch) {
            try {
                return (SearchMatcher) Dynamic.instantiate(
                        "torn.editor.search.RegexSearchMatcher",
                        SearchMatcher.class,
                        new Object[] {
                            pattern,
                            new Boolean(caseSensitive),
                            new Boolean(backwardSearch)
                        }
                );
            } catch (DynamicInvocationException e) {
                // A constructor failure can arrive wrapped twice, in this exception and then in an
                // InvocationTargetException. Unwrapping lets a bad pattern surface as
                // BadSearchPatternException; any other failure rethrows the outer exception.
                Throwable nested = e.getNestedException();
                if (nested instanceof InvocationTargetException)
                    nested = ((InvocationTargetException) nested).getTargetException();
                if (nested instanceof BadSearchPatternException)
                    throw (BadSearchPatternException) nested;
                else
                    throw e;
            }

        } else {
            return new BoyerMooreSearchMatcher(pattern, caseSensitive, backwardSearch);
        }
    }

    /**
     * Copies the element's text into the segment; on a bad location the segment gets offset and
     * count zero, so callers see empty text.
     */
    static void getText(Document document, Element element, Segment text) {
        try {
            final int start = element.getStartOffset();
            final int end = element.getEndOffset();
            document.getText(start, end-start, text);

        } catch (BadLocationException e) {
            text.offset = 0;
            text.count = 0;
        } 
    }

    static void toUpperCase(char[] c) {
        for (int i = 0; i < c.length; i++)
            c[i] = Character.toUpperCase(c[i]);
    }

    /**
     * Swaps mirrored pairs in place; for length 5 it swaps 0 with 4 and 1 with 3, leaving the
     * middle char.
     */
    static void reverse(char[] c) {
        char tmp;

        for (int i = 0; i < c.length/2; i++) {
            tmp = c[i];
            c[i] = c[c.length-(i+1)];
            c[c.length-(i+1)] = tmp;
        }
    }

    private static Boolean merlin;

    /**
     * True for specification 1.4 or later: "1.3" gives '3' and false, "1.4" gives '4' and true,
     * "11" has length 2 and is true.
     */
    static boolean isMerlinFunctionality() {
        if (merlin == null) {
            final String javaVersion = System.getProperty("java.specification.version");
            // versions without the "1." prefix (9 and later) are all newer than 1.4
            merlin = javaVersion.length() < 3 || javaVersion.charAt(2) >= '4';
        }

        return merlin;
    }

    /**
     * Installs a new, empty PlainDocument whose inserts are filtered to digits. Listeners added to
     * the previous document, such as through onContentUpdate, stay on that old document, so such
     * wiring has to come after this call.
     */
    static void restrictInputToNumbers(JComboBox combo) {

        final JTextField textField = (JTextField) combo.getEditor().getEditorComponent();

        textField.setDocument(new PlainDocument() {
            public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
                str = removeNotNumberChars(str);
                if (str != null)
                    super.insertString(offset, str, a);
            }
        });
    }

    private static boolean isNumber(int c) { return c >= '0' && c <= '9'; }

    private static boolean containsNotNumberChars(String str) {
        final int n = str.length();
        for (int i = 0; i < n; i++)
            if (!isNumber(str.charAt(i)))
                return true;

        return false;
    }

    /**
     * Returns str itself when it is all digits, otherwise only its digits, e.g. "a1b2" gives "12".
     * It returns null when none remain, and the insert is then skipped.
     */
    private static String removeNotNumberChars(String str) {
        if (!containsNotNumberChars(str)) return str;

        final StringBuffer buf = new StringBuffer(str.length());

        int c;
        final int n = str.length();
        for (int i = 0; i < n; i++)
            if (isNumber(c = str.charAt(i)))
                buf.append((char) c);

        return buf.length() == 0 ? null : buf.toString();
    }

    /**
     * Builds a resolver that calls matcher.nextMatch repeatedly over a slice; returned fragments
     * are relative to offset, and no matches gives null rather than an empty array.
     */
    static MatchedTextResolver createMatchedTextResolver(final SearchMatcher matcher, boolean backward) {

        if (backward) {
            return new MatchedTextResolver() {
                // One list per resolver is reused; synchronized keeps concurrent calls from
                // sharing it mid-use, and each call returns a fresh array.
                final ArrayList list = new ArrayList();

                public synchronized Fragment[] getMatches(char[] chars, int offset, int length) {
                    Fragment next;

                    list.clear();

                    // Each match's start becomes the new exclusive end, so the matcher sees an
                    // ever shorter prefix. With a matcher returning the last match, "ab" in "abab"
                    // yields 2, then 0, and the end reaching offset stops the loop.
                    int endOffset = length+offset;

                    while (endOffset > offset) {
                        next = matcher.nextMatch(chars, offset, endOffset-offset);

                        if (next == null) break;

                        list.add(next);
                        endOffset = offset+next.getStartOffset();
                    }

                    return list.isEmpty() ? null : (Fragment[]) list.toArray(new Fragment[list.size()]);
                }
            };

        } else {
            return new MatchedTextResolver() {

                final ArrayList list = new ArrayList();

                public synchronized Fragment[] getMatches(char[] chars, int offset, int length) {
                    Fragment next;
                    int matchedTextEnd;

                    list.clear();

                    int matchStartOffset = 0;

                    while (length > 0) {
                        next = matcher.nextMatch(chars, offset+matchStartOffset, length-matchStartOffset);
                        if (next == null) break;

                        matchedTextEnd = next.getEndOffset();
                        // A match ending at 0 is empty at the window start; advancing by 0 would
                        // repeat the same search forever.
                        if (matchedTextEnd == 0) break; // protection from infinite loop

                        // Matcher results are relative to the current window, so they are moved by
                        // its start. Example, "ab" in "abab": the first match is 0..2, the next
                        // window starts at 2, and its match 0..2 becomes 2..4.
                        if (matchStartOffset > 0)
                            next = next.move(matchStartOffset);

                        list.add(next);

                        matchStartOffset += matchedTextEnd;
                    }

                    return list.isEmpty() ? null : (Fragment[]) list.toArray(new Fragment[list.size()]);
                }
            };
        }
    }
}
