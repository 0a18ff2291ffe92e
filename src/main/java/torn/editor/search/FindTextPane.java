/*
 * A Swing panel that takes a search pattern and three option check boxes, turns them into a search
 * configuration, and steps a search process through a document, passing each match to a match
 * handler. Editing the pattern, toggling an option or changing the document calls
 * setSearchConfiguration(null), which drops both the configuration and the running process. The
 * next findText then rebuilds them from the current input. Each process is a DefaultSearchProcess
 * subclass whose callbacks show matches, report that nothing was found, or ask whether to
 * continue, and they clear the running process when done. A document listener forwards insertions
 * and removals to the running process, and an optional caret listener moves the search position to
 * the caret.
 */
package torn.editor.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.editor.common.Fragment;
import torn.gui.GUIUtils;
import torn.gui.customize.UI;
import torn.util.Function;
import torn.util.GenericActionListener;

/**
 * GUI Component for interactive text searching.
 */
public class FindTextPane extends JPanel {

    // options
    public static final Object CaseSensitiveOption = "CaseSensitiveOption";
    /**
     * getOption and setOption compare option keys by reference, so only these constants are
     * accepted; an equal String that is a different object gets IllegalArgumentException.
     */
    public static final Object BackwardSearchOption = "BackwardSearchOption";
    public static final Object RegexSearchOption = "RegexSearchOption";

    // GUI Components
    private JComboBox text_combo;
    private JButton find_button;
    private JCheckBox option_caseSensitive;
    private JCheckBox option_backwardSearch;
    private JCheckBox option_regexSearch;

    /**
     * Unlike setSearchText, this only replaces the combo content and does not select it.
     */
    public void setText( String text ) {
        text_combo.setSelectedItem(text);
    }

    // other data
    private Document document = null;
    /**
     * When null, showMatchedFragment does nothing, so matches are still found but never shown.
     */
    private MatchHandler matchHandler = null;
    /**
     * Null until findText builds one, and reset to null whenever the pattern, an option or the
     * document changes.
     */
    private SearchConfiguration currentSearchConfiguration;
    /**
     * Non-null while a search is running. Setting it to null makes the next findText or
     * repeatSearch start a fresh process.
     */
    private SearchProcess currentSearchProcess;
    /**
     * Mirrors the matched-text resolver of currentSearchConfiguration and is published as the
     * "matchedText" property.
     */
    private MatchedTextResolver currentMatchedText;

    public FindTextPane() {
        super(new BorderLayout());

        add(createMainPane(), BorderLayout.CENTER);
        add(createButtonPane(), BorderLayout.EAST);

        // border
        setBorder(new EmptyBorder(4, 4, 4, 4));
    }

    /**
     * Returns a history that holds arguments for "Find" action.
     * The history is bound to the <b>text_combo</b> component.
     *
     * @return a history of arguments
     * @see #setHistory
     */
    public History getHistory() {
        // The cast holds because the model starts as a History and can only be replaced through
        // setHistory.
        return (History) text_combo.getModel();
    }

    /**
     * Sets the <b>history</b> of arguments for "Find" action.
     * For advanced modification the history should be bound
     * to the <b>text_combo</b> component.
     *
     * @see #getHistory
     */
    public void setHistory( History history ) {
        text_combo.setModel(history);
    }

    private Component createMainPane() {
        // text
        text_combo = new JComboBox(new History());
        PackageUtils.selectAllWhenFocused(text_combo);
        PackageUtils.blockEnterKey(text_combo);
        text_combo.setEditable(true);
        text_combo.setMaximumRowCount(20);
        // The height is fixed at the preferred height, while the width can range from 100 up to
        // unbounded, so the combo stretches only horizontally.
        final Dimension size = text_combo.getPreferredSize();
        text_combo.setMinimumSize(new Dimension(100, size.height));
        text_combo.setPreferredSize(new Dimension(300, size.height));
        text_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        // Runs on every content change. It enables Find only for non-empty text and drops the
        // configuration so the next search uses the new pattern. find_button is assigned in
        // createButtonPane, which the constructor calls right after this method.
        PackageUtils.onContentUpdate(text_combo, new Function(0) {
            public Object invoke() {
                boolean empty = PackageUtils.getContentLength(text_combo) == 0;
                find_button.setEnabled(!empty);
                setSearchConfiguration(null);
                return null;
            }
        });

        // main panel
        final JPanel pane = new JPanel(new BorderLayout());
        pane.add(text_combo, BorderLayout.NORTH);
        pane.add(createOptionPane(), BorderLayout.SOUTH);
        pane.setBorder(new EmptyBorder(4, 4, 4, 4));
        return pane;
    }

    private Component createButtonPane() {
        find_button = UI.createButton("label.find", "icon.find", "style.button");
        find_button.addActionListener(new GenericActionListener(this, "findText"));
        // Starts disabled because the combo starts empty; the content callback enables it once
        // text is typed.
        find_button.setEnabled(false);

        // put buttons in panel
        final JPanel pane = new JPanel(new GridLayout(1, 1, 0, 2));
        pane.add(find_button);
        pane.setBorder(new EmptyBorder(4, 4, 4, 4));
        return pane;
    }

    private Component createOptionPane() {
        final JPanel pane = GUIUtils.createVerticalPanel();

        // options handling
        option_caseSensitive = UI.createCheckBox("label.caseSensitive");
        option_backwardSearch = UI.createCheckBox("label.backwardSearch");
        option_regexSearch = UI.createCheckBox("label.regex");
        // Any toggle discards the configuration, because the direction and matcher are captured
        // when a configuration is built.
        final ItemListener optionChangeListener = new ItemListener() {
            public void itemStateChanged( ItemEvent event ) {
                setSearchConfiguration(null);
            }
        };
        option_caseSensitive.addItemListener(optionChangeListener);
        option_backwardSearch.addItemListener(optionChangeListener);
        option_regexSearch.addItemListener(optionChangeListener);
        // When this check fails the box is disabled, and its unchecked state is then passed to
        // getSearchMatcher unless setOption selects it.
        if ( !PackageUtils.isMerlinFunctionality() ) {
            option_regexSearch.setEnabled(false);
        }

        // add options to panel
        pane.add(option_caseSensitive);
        pane.add(option_backwardSearch);
        pane.add(option_regexSearch);

        // border
        pane.setBorder(new EmptyBorder(4, 4, 4, 4));
        return pane;
    }


    // Actions


    /**
     * Searches for the next match of the entered text.
     * If no search is running, a new one is started
     * (creating the search configuration first if needed).
     *
     * @see #setSearchText
     * @see #repeatSearch
     */
    public void findText() {
        // There are three paths: continue the running process; reuse the existing configuration
        // and start a new process; or build a configuration first. The pattern is compiled only on
        // that last path, so only it can throw BadSearchPatternException.
        try {
            if ( currentSearchProcess != null ) {
                currentSearchProcess.next();
            }
            else {
                // create configuration if needed
                if ( currentSearchConfiguration == null ) {
                    // setSearchConfiguration also fires the matchedText property change.
                    setSearchConfiguration(createSearchConfiguration());
                }

                // start new search and get first match
                currentSearchProcess = currentSearchConfiguration.startSearch();
                currentSearchProcess.next();
            }
        }
        catch ( BadSearchPatternException ex ) {
            UI.getMessageDialogStyle().showErrorMessage(this, UI.getPreferences().getText("error.badPattern"));
        }
    }

    /**
     * Never builds a configuration, so it does nothing before the first findText or after any
     * edit, option toggle or document change. Because it compiles no pattern, it needs no
     * BadSearchPatternException handling.
     */
    public void repeatSearch() {
        if ( currentSearchProcess != null ) {
            currentSearchProcess.next();
        }
        else if ( currentSearchConfiguration != null ) {
            currentSearchProcess = currentSearchConfiguration.startSearch();
            currentSearchProcess.next();
        }
    }

    /**
     * Reads the combo text, records it in the history, and captures the direction and matcher. An
     * empty pattern yields null.
     */
    private SearchConfiguration createSearchConfiguration() throws BadSearchPatternException {
        final String pattern = PackageUtils.getContent(text_combo);

        if ( pattern.isEmpty() ) {
            return null;
        }

        // set back the content (it will be displayed entirely)
        text_combo.setSelectedItem(pattern);

        // add to the search text history
        getHistory().add(pattern);

        // The direction and matcher are fixed here. Later option changes take effect only through
        // a new configuration.
        final boolean backwardSearch = ((Boolean) getOption(BackwardSearchOption)).booleanValue();
        final SearchMatcher matcher = getSearchMatcher(pattern);

        return new SearchConfiguration() {
            @Override
            public SearchProcess startSearch() {
                // The document field is read each time startSearch runs, so a restarted search
                // uses the document current at that moment.
                final SearchProcess searchProcess = new DefaultSearchProcess(document, matcher, backwardSearch) {
                    @Override
                    protected boolean handleMatch( Fragment fragment ) {
                        // A zero-length match would leave the search at the same position forever,
                        // as with a regex that can match nothing, so the search is stopped
                        // instead.
                        if ( fragment.getLength() == 0 ) {
                            // infinite search
                            UI.getMessageDialogStyle().showInfoMessage(FindTextPane.this, UI.getPreferences().getText("info.emptyStringMatches"));
                            stopCurrentSearch();
                        }
                        else {
                            showMatchedFragment(fragment);
                        }
                        return false;
                    }

                    @Override
                    protected boolean handleNoMatch() {
                        // If nothing has matched and the search cannot continue, the user sees
                        // "not found". If the search can continue, the user is asked, even when
                        // nothing has matched yet; Yes resumes and calls next() again from inside
                        // this callback. Otherwise "no more occurrences" is shown. Every outcome
                        // except Yes stops the search.
                        if ( !anyMatch() && !canContinueSearch() ) {
                            UI.getMessageDialogStyle().showInfoMessage(FindTextPane.this, MessageFormat.format(UI.getPreferences().getText("info.textNotFound"), pattern));
                            stopCurrentSearch();
                        }
                        else {
                            if ( canContinueSearch() ) {
                                if ( UI.getMessageDialogStyle().showConfirmDialog(FindTextPane.this, UI.getPreferences().getText("question.repeatSearch"), UI.getPreferences().getText("title.searchDone"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
                                    continueSearch();
                                    next();
                                }
                                else {
                                    stopCurrentSearch();
                                }
                            }
                            else {
                                UI.getMessageDialogStyle().showInfoMessage(FindTextPane.this, UI.getPreferences().getText("info.noMoreOccurences"));
                                stopCurrentSearch();
                            }
                        }
                        return false;
                    }
                };
                // Starts the process at the caret when followCaretPosition has been called;
                // otherwise the process keeps its own starting position.
                updateSearchPosition(searchProcess);
                return searchProcess;
            }

            @Override
            public MatchedTextResolver getMatchedText() {
                // Builds the resolver from the same matcher and direction used by the search.
                return PackageUtils.createMatchedTextResolver(matcher, backwardSearch);
            }
        };
    }

    /**
     * Keeps the configuration, so a later findText or repeatSearch starts again from the caret
     * with the same pattern and options.
     */
    public void stopCurrentSearch() {
        currentSearchProcess = null;
    }

    private void setSearchConfiguration( SearchConfiguration searchConfiguration ) {
        // Comparison is by identity, so passing null when the configuration is already null
        // changes nothing and fires no event.
        if ( currentSearchConfiguration != searchConfiguration ) {
            currentSearchConfiguration = searchConfiguration;
            currentSearchProcess = null;

            final MatchedTextResolver oldMatchedText = currentMatchedText;
            currentMatchedText = (searchConfiguration != null) ? searchConfiguration.getMatchedText() : null;
            firePropertyChange("matchedText", oldMatchedText, currentMatchedText);
        }
    }

    /**
     * This component provides text currently searched by this component.
     * The text is changed whenever a new search configuration is set.
     */
    public MatchedTextResolver getMatchedText() {
        return currentMatchedText;
    }


    // Search functionality


    /**
     * Returns current document which the user searches within.
     * @see #setDocument
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Sets a document in which search user will search.
     * @see #getDocument
     */
    public void setDocument( Document newDocument ) {
        // Setting the same document again is a no-op and keeps the running search. Otherwise the
        // listener moves from the old document to the new one, and both the process and the
        // configuration are dropped.
        if ( document != newDocument ) {
            stopCurrentSearch();

            if ( document != null )
                document.removeDocumentListener(searchedDocumentListener);

            document = newDocument;

            if ( document != null )
                document.addDocumentListener(searchedDocumentListener);

            setSearchConfiguration(null);
        }
    }

    /**
     * Forwards only insertions and removals, and only while a process is running; attribute
     * changes are ignored.
     */
    private DocumentListener searchedDocumentListener = new DocumentListener() {

        public void insertUpdate( DocumentEvent e ) {
            if ( currentSearchProcess != null ) {
                currentSearchProcess.notifyTextAdded(e);
            }
        }

        public void removeUpdate( DocumentEvent e ) {
            if ( currentSearchProcess != null ) {
                currentSearchProcess.notifyTextRemoved(e);
            }
        }

        public void changedUpdate( DocumentEvent event ) {
        }
    };

    public MatchHandler getMatchHandler() {
        return matchHandler;
    }

    public void setMatchHandler( MatchHandler matchHandler ) {
        // Can be null, in which case matches are not shown.
        this.matchHandler = matchHandler;
    }


    // options


    /**
     * Returns the value of one of the predefined search options.
     * Possible options are:
     * <ul>
     *   <li><code>CaseSensitiveOption</code>
     *   <li><code>BackwardSearchOption</code>
     *   <li><code>RegexSearchOption</code>
     * </ul>
     * @param option one of the option constants
     * @return the boolean value associated with the option
     * @see #setOption
     */
    public Object getOption( Object option ) {
        // Reads the live check box state, so the value reflects the latest user or setOption
        // change.
        if ( option == CaseSensitiveOption ) {
            return option_caseSensitive.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ( option == BackwardSearchOption ) {
            return option_backwardSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ( option == RegexSearchOption ) {
            return option_regexSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        }
        else {
            throw new IllegalArgumentException("Illegal option");
        }
    }

    /**
     * Sets a new value for a search option specified by <b>option</b> parameter.
     * Possible options are:
     * <ul>
     *   <li><code>CaseSensitiveOption</code>
     *   <li><code>BackwardSearchOption</code>
     *   <li><code>RegexSearchOption</code>
     * </ul>
     *
     * @param option one of the option constants
     * @param value a new boolean value of an option
     * @exception IllegalArgumentException when the option is unknown
     * @exception ClassCastException when a value is not a boolean type
     * @see #getOption
     */
    public void setOption( Object option, Object value ) {
        // setSelected fires the item listener only when the state actually changes, which then
        // drops the configuration as a user toggle would.
        if ( option == CaseSensitiveOption ) {
            option_caseSensitive.setSelected(((Boolean) value).booleanValue());
        }
        else if ( option == BackwardSearchOption ) {
            option_backwardSearch.setSelected(((Boolean) value).booleanValue());
        }
        else if ( option == RegexSearchOption ) {
            option_regexSearch.setSelected(((Boolean) value).booleanValue());
        }
        else {
            throw new IllegalArgumentException("Illegal option");
        }
    }


    // Matcher


    protected SearchMatcher getSearchMatcher( String text ) throws BadSearchPatternException {
        // Protected so a subclass can supply its own matcher. It receives the regex, case and
        // direction flags as Booleans.
        return PackageUtils.getSearchMatcher(text, (Boolean) getOption(RegexSearchOption), (Boolean) getOption(CaseSensitiveOption), (Boolean) getOption(BackwardSearchOption));
    }


    // Buttons


    public JButton getDefaultButton() {
        // Lets an enclosing dialog make Find its default button.
        return find_button;
    }


    // Other convenience methods


    public void setSearchText( String text ) {
        // Selecting all the content means the next typed text replaces the pattern.
        text_combo.setSelectedItem(text);
        PackageUtils.selectAll(text_combo);
    }


    // Match handling


    private void showMatchedFragment( Fragment fragment ) {
        if ( matchHandler != null ) {
            // Turning the flag off keeps the caret move caused by showing the match from resetting
            // the search position, so next() continues after the match.
            caretUpdatesPosition = false;
            matchHandler.showMatchedFragment(fragment);
            caretUpdatesPosition = true;
        }
    }


    // Caret tracking


    private boolean caretUpdatesPosition = true;
    private JTextComponent caretOwner;

    /**
     * Each call adds another caret listener and replaces caretOwner; listeners added earlier stay
     * registered on their components.
     */
    void followCaretPosition( JTextComponent caretOwner ) {
        this.caretOwner = caretOwner;

        caretOwner.addCaretListener(new CaretListener() {
            public void caretUpdate( CaretEvent e ) {
                if ( caretUpdatesPosition && currentSearchProcess != null ) {
                    updateSearchPosition(currentSearchProcess);
                }
            }
        });
    }

    private void updateSearchPosition( SearchProcess searchProcess ) {
        // Without a tracked caret owner, the process keeps its own position.
        if ( caretOwner != null ) {
            searchProcess.setSearchPosition(caretOwner.getCaretPosition());
        }
    }
}
