/*
 * Searches a Swing Document for the text in one editable combo and replaces matches with the text
 * in a second combo. Replace or Replace All builds a SearchConfiguration from the current texts
 * and checkboxes, records both texts in their histories, and starts a SearchProcess whose
 * handleMatch and handleNoMatch callbacks ask the user, replace text and decide whether to go on.
 * Editing the search text, toggling an option or changing the document resets the configuration to
 * null, which drops the running process and fires a "matchedText" property change. A document
 * listener passes insertions and removals to the live process, and an optional caret owner
 * supplies the caret position as the search position.
 */
package torn.editor.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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

public class SearchAndReplacePane extends JPanel  
{
	/**
	 * These keys are compared by identity in getOption and setOption, so callers must pass these
	 * exact constants; an equal string made elsewhere throws IllegalArgumentException.
	 */
	public static final Object CaseSensitiveOption = "CaseSensitiveOption";
	public static final Object BackwardSearchOption = "BackwardSearchOption";
	public static final Object RegexSearchOption = "RegexSearchOption";
	public static final Object AskBeforeReplaceOption = "AskBeforeReplaceOption";

	private JComboBox text_combo;
	private JComboBox newText_combo;
	private JButton replace_button;
	private JButton replaceAll_button;	
	private JCheckBox option_caseSensitive;
	private JCheckBox option_backwardSearch;
	private JCheckBox option_regexSearch;
	private JCheckBox option_askBeforeReplace;
	/**
	 * Null until setDocument is called; startSearch hands this field straight to
	 * DefaultSearchProcess.
	 */
	private Document document = null;
	private MatchHandler matchHandler = null;
	/**
	 * Changed only through setSearchConfiguration, which also clears currentSearchProcess and
	 * recomputes currentMatchedText, so the three fields stay consistent.
	 */
	private SearchConfiguration currentSearchConfiguration;
	/**
	 * Null when no search is running; stopCurrentSearch and every configuration change clear it,
	 * and repeatSearch then starts a new process from the configuration.
	 */
	private SearchProcess currentSearchProcess;
	private MatchedTextResolver currentMatchedText;
	
	public SearchAndReplacePane()
	{
		super(new BorderLayout());
		add(createMainPane(), BorderLayout.CENTER);
		add(createButtonPane(), BorderLayout.EAST);
		setBorder(new EmptyBorder(4,4,4,4));
	}

	public void setText(String text)
	{
		text_combo.setSelectedItem(text);
	}	
	
	// Data
	
	public History getOldTextHistory()
	{
		// The cast holds for the History created in createMainPane and for any model passed to
		// setOldTextHistory.
		return (History)text_combo.getModel();
	}

	public void setOldTextHistory(History history)
	{
		text_combo.setModel(history);
	}

	public History getNewTextHistory()
	{
		return (History)newText_combo.getModel();
	}

	public void setNewTextHistory(History history)
	{
		newText_combo.setModel(history);
	}	

	// Graphics

	private Component createMainPane()
	{
		text_combo = new JComboBox(new History());
		PackageUtils.selectAllWhenFocused(text_combo);
		PackageUtils.blockEnterKey(text_combo);
		text_combo.setEditable(true);
		text_combo.setMaximumRowCount(20);
		// On every edit of the search text, both buttons are enabled only if it is non-empty, and
		// the configuration is reset so the next press builds a matcher from the new text.
		PackageUtils.onContentUpdate(text_combo, new Function(0)
			{
				public Object invoke()
				{
					boolean empty = PackageUtils.getContentLength(text_combo) == 0;
					replace_button.setEnabled(!empty);
					replaceAll_button.setEnabled(!empty);
					setSearchConfiguration(null);
					return null;
				}												
			});
		
		newText_combo = new JComboBox(new History());
		PackageUtils.selectAllWhenFocused(newText_combo);
		PackageUtils.blockEnterKey(newText_combo);
		newText_combo.setEditable(true);
		newText_combo.setMaximumRowCount(20);

		// Both combos are pinned to the search combo's natural height, so the layout can stretch
		// them only in width: at least 100 px, preferably 260.
		int height = text_combo.getPreferredSize().height;
		text_combo.setMinimumSize(new Dimension(100, height));
		text_combo.setPreferredSize(new Dimension(260, height));
		text_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		newText_combo.setMinimumSize(new Dimension(100, height));
		newText_combo.setPreferredSize(new Dimension(260, height));
		newText_combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
		
		JPanel textPane = new JPanel(new GridBagLayout());
		GridBagConstraints bag = new GridBagConstraints();
		bag.gridx = 0;
		bag.gridy = 0;
		bag.gridwidth = 1;
		bag.gridheight = 1;
		bag.weightx = -1.0;
		bag.anchor = GridBagConstraints.WEST;
		// The bottom inset of 2 separates the two rows; the right inset of 8 separates each label
		// from its combo.
		bag.insets = new Insets(0,0,2,8);
		bag.fill = GridBagConstraints.NONE;
		textPane.add(UI.createLabelFor(text_combo, "label.oldText"), bag);
		bag.gridx = 1;
		// The combo column gets weight 1.0 and horizontal fill, so extra width goes to the combos.
		bag.weightx = 1.0;
		bag.insets = null;
		bag.insets = new Insets(0,0,2,0);
		bag.fill = GridBagConstraints.HORIZONTAL;		
		textPane.add(text_combo, bag);

		bag.gridx = 0;
		bag.gridy = 1;
		bag.weightx = -1.0;
		bag.insets = new Insets(0,0,0,8);
		bag.fill = GridBagConstraints.NONE;
		textPane.add(UI.createLabelFor(newText_combo, "label.newText"), bag);
		bag.gridx = 1;
		bag.weightx = 1.0;
		bag.insets = new Insets(0,0,0,0);
		bag.fill = GridBagConstraints.HORIZONTAL;		
		textPane.add(newText_combo, bag);
		
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(textPane, BorderLayout.NORTH);
		pane.add(createOptionPane(), BorderLayout.SOUTH);
		pane.setBorder(new EmptyBorder(4,4,4,4));
		
		return pane;
	}
	
	private Component createButtonPane()
	{
		replace_button = UI.createButton("label.replace", "icon.replace", "style.button");
		replace_button.addActionListener(new GenericActionListener(this, "replace"));
		// Both buttons start disabled; the content-update callback in createMainPane enables them
		// once the search text is non-empty.
		replace_button.setEnabled(false);
		
		replaceAll_button = UI.createButton("label.replaceAll", "icon.replaceAll", "style.button");
		replaceAll_button.addActionListener(new GenericActionListener(this, "replaceAll"));
		replaceAll_button.setEnabled(false);
				
		JPanel pane = new JPanel(new GridLayout(2,1,4,4));
		pane.add(replace_button);
		pane.add(replaceAll_button);
		pane.setBorder(new EmptyBorder(4,4,4,4));
		
		return pane;	
	}
	
	private Component createOptionPane()
	{
		JPanel pane = GUIUtils.createVerticalPanel();

		option_caseSensitive = UI.createCheckBox("label.caseSensitive");
		option_backwardSearch = UI.createCheckBox("label.backwardSearch");
		option_regexSearch = UI.createCheckBox("label.regex");
		option_askBeforeReplace = UI.createCheckBox("label.askToReplace");
		
		ItemListener optionChangeListner = new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Every option change resets the search, including ask-before-replace, which
					// does not affect the matcher.
					setSearchConfiguration(null); // reset search
				}
			};
		option_caseSensitive.addItemListener(optionChangeListner);
		option_backwardSearch.addItemListener(optionChangeListner);
		option_regexSearch.addItemListener(optionChangeListner);
		option_askBeforeReplace.addItemListener(optionChangeListner);
		
		// The regex checkbox is disabled unless PackageUtils.isMerlinFunctionality() returns true;
		// setOption can still change its value.
		if (!PackageUtils.isMerlinFunctionality())
			option_regexSearch.setEnabled(false);
		
		pane.add(option_caseSensitive);
		pane.add(option_backwardSearch);
		pane.add(option_regexSearch);
		pane.add(option_askBeforeReplace);
		pane.setBorder(new EmptyBorder(4,4,4,4));
		
		return pane;	
	}
			
	// Actions
	
	private void replace(boolean replaceAll)
	{
		// Each press builds a new configuration object, which always differs from the current one,
		// so every press resets and starts a new process. An empty search text yields null and
		// nothing runs. A bad pattern is already in the history when getSearchMatcher throws, and
		// the previous configuration is kept.
		try
		{
			setSearchConfiguration(createSearchConfiguration(replaceAll));
			if (currentSearchConfiguration != null)
			{
				currentSearchProcess = currentSearchConfiguration.startSearch();
				// The first step runs at once; in replace-all mode, handleMatch returning true
				// keeps the process going past each match.
				currentSearchProcess.next();
			}
		}
		catch (BadSearchPatternException ex)
		{
			UI.getMessageDialogStyle().showErrorMessage(this, UI.getPreferences().getText("error.badPattern"));
		}
	}

	public void replace()
	{
		replace(false);
	}
	
	public void replaceAll()
	{
		replace(true);
	}	
	
	public void repeatSearch()
	{
		// Continues the live process, or, after a stop, starts a new one from the last
		// configuration; with no configuration it does nothing.
		if (currentSearchProcess != null)
			currentSearchProcess.next();
		else
		if (currentSearchConfiguration != null)
		{
			currentSearchProcess = currentSearchConfiguration.startSearch();
			currentSearchProcess.next();
		}
	}

	private SearchConfiguration createSearchConfiguration(final boolean replaceAll) throws BadSearchPatternException		
	{
		// Selecting the pattern turns typed text into the combo's item before it is added to the
		// history.
		final String pattern = PackageUtils.getContent(text_combo);
		if (pattern.length() == 0)
			return null;			

		text_combo.setSelectedItem(pattern); 
		getOldTextHistory().add(pattern);
		
		final String replaceWith = PackageUtils.getContent(newText_combo);
		newText_combo.setSelectedItem(replaceWith); 
		getNewTextHistory().add(replaceWith);

		final SearchMatcher matcher = getSearchMatcher(pattern);
		// The direction and ask flags are captured now, so this configuration keeps them even if
		// the checkboxes change later (a change resets it anyway).
		final boolean backwardSearch = ((Boolean)getOption(BackwardSearchOption)).booleanValue();
		final boolean askBeforeReplace = ((Boolean)getOption(AskBeforeReplaceOption)).booleanValue();
		
		return new SearchConfiguration()
			{
				@Override
				public SearchProcess startSearch()
				{
					// updateSearchPosition runs right after creation, so a caret owner's current
					// caret becomes the start position.
					SearchProcess searchProcess = new DefaultSearchProcess(document, matcher, backwardSearch) {
							protected boolean handleMatch(Fragment fragment)
							{
								// A zero-length match (possible with a regex) cannot be replaced
								// in a useful way, so the user is told and the search stops.
								if (fragment.getLength() == 0)
								{
									UI.getMessageDialogStyle().showInfoMessage(
										SearchAndReplacePane.this,
										UI.getPreferences().getText("info.emptyStringMatches"));
									stopCurrentSearch();												
								}
								else
								{
									boolean replace = true;
									
									if (askBeforeReplace)
									{
										showMatchedFragment(fragment);
										int option = UI.getMessageDialogStyle().showConfirmDialog(
												SearchAndReplacePane.this, 
												UI.getPreferences().getText("question.replaceFragment"),
												UI.getPreferences().getText("title.replaceFragment"),
												replaceAll ? 1 : 0);
										// Option 0 replaces this match and 1 skips it; 2 returns
										// false at once. Any other value skips the match and, in
										// replace-all mode, also returns false.
										switch (option)
										{
											case 0: 
												replace = true;
												break;
											case 1:	
												replace = false;
												break;
											case 2:
												return false;
											default:
												replace = false;
												if (replaceAll)
													return false;												
										}
									}										
									
									if (replace)
									{
										// Cleared during the edit so caret events it triggers are
										// not fed back as a new search position; the document
										// listener still reports the edit.
										caretUpdatesPosition = false;
										// The returned fragment covers the inserted text; in
										// single mode it is shown to the user.
										fragment = PackageUtils.replace(document, fragment, replaceWith);
										caretUpdatesPosition = true;										
									
										if (!replaceAll)
											showMatchedFragment(fragment);
									}

									// True asks the process to continue to the next match, which
									// only replace-all does; false ends this step, so single
									// Replace handles one match per press.
									if (replaceAll)
										return true;
								}
								return false;
							}
							
							protected boolean handleNoMatch()
							{
								// Three cases: nothing matched and continuing is impossible gives
								// "not found"; if continuing is possible, replace-all asks whether
								// to repeat; otherwise "no more occurrences" is shown.
								if (!anyMatch() && !canContinueSearch())
								{
									UI.getMessageDialogStyle().showInfoMessage(
										SearchAndReplacePane.this, 
										MessageFormat.format(UI.getPreferences().getText("info.textNotFound"), pattern));
									stopCurrentSearch();												
								}
								else
								if (canContinueSearch())
								{
									if (replaceAll)
									{
										int option = UI.getMessageDialogStyle().showConfirmDialog(
												SearchAndReplacePane.this, 
												UI.getPreferences().getText("question.repeatSearch"),
												UI.getPreferences().getText("info.searchDone"),
												0);
										// Only option 0 continues; any other answer falls through
										// to stopCurrentSearch.
										if (option == 0)
										{
											continueSearch();
											return true; // Note: true means that we continue the search
										}
									}
									stopCurrentSearch();												
								}
								else
								{
									UI.getMessageDialogStyle().showInfoMessage(
										SearchAndReplacePane.this,
										UI.getPreferences().getText("info.noMoreOccurences"));
									stopCurrentSearch();												
								}
								return false;
							};
						};
					updateSearchPosition(searchProcess);
					return searchProcess;
				}
	
				public MatchedTextResolver getMatchedText()
				{
					// The resolver uses the same matcher and direction as the search it belongs
					// to.
					return PackageUtils.createMatchedTextResolver(matcher, backwardSearch);
				}
			};
	}
	
	public void stopCurrentSearch()
	{
		// Only the process is dropped; the configuration stays so repeatSearch can start again.
		currentSearchProcess = null;
	}
	
	private void setSearchConfiguration(SearchConfiguration searchConfiguration)
	{
		// Identity check: resetting to null twice fires nothing, while each newly built
		// configuration always replaces the old one.
		if (currentSearchConfiguration != searchConfiguration)
		{
			currentSearchConfiguration = searchConfiguration;
			currentSearchProcess = null;
			MatchedTextResolver oldMatchedText = currentMatchedText;
			currentMatchedText = searchConfiguration != null
									? searchConfiguration.getMatchedText()
									: null;
			// Listeners receive the old and new resolvers; firePropertyChange sends nothing when
			// both are null.
			firePropertyChange("matchedText", oldMatchedText, currentMatchedText);
		}
	}

	public MatchedTextResolver getMatchedText()
	{
		return currentMatchedText;
	}	

	// Document and MatchHandler updates
	
	public Document getDocument()
	{
		return document;
	}
	
	/**
	 * Passes edits to the running process so it can take them into account; changedUpdate is
	 * ignored because attribute changes do not move text.
	 */
	private DocumentListener searchedDocumentListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e)
		{
			if (currentSearchProcess != null)
				currentSearchProcess.notifyTextAdded(e);
		}
		
		public void removeUpdate(DocumentEvent e)
		{
			if (currentSearchProcess != null)
				currentSearchProcess.notifyTextRemoved(e);
		}
		
		public void changedUpdate(DocumentEvent e) { }
	};	
	
	public void setDocument(Document newDocument)
	{
		if (document != newDocument)
		{
			// The listener moves from the old document to the new one before the search is reset.
			if (document != null)
				document.removeDocumentListener(searchedDocumentListener);
			document = newDocument;
			if (document != null)
				document.addDocumentListener(searchedDocumentListener);
			setSearchConfiguration(null); // reset search
		}
	}

	public MatchHandler getMatchHandler()
	{
		return matchHandler;
	}
	
	public void setMatchHandler(MatchHandler matchHandler)
	{
		this.matchHandler = matchHandler;
	}

	// Options
	
	public Object getOption(Object option)
	{
		// Returns Boolean.TRUE or Boolean.FALSE from the matching checkbox; unknown keys throw.
		if (option == CaseSensitiveOption) 
			return (option_caseSensitive.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		
		if (option == BackwardSearchOption) 
			return (option_backwardSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		
		if (option == RegexSearchOption) 
			return (option_regexSearch.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		
		if (option == AskBeforeReplaceOption) 
			return (option_askBeforeReplace.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		
		throw new IllegalArgumentException("Illegal option");				
	}

	public void setOption(Object option, Object value)
	{
		// The value is cast to Boolean and unboxed, so a null value throws NullPointerException
		// and a non-Boolean throws ClassCastException.
		if (option == CaseSensitiveOption) 
			option_caseSensitive.setSelected((Boolean)value);
		else
		if (option == BackwardSearchOption) 
			option_backwardSearch.setSelected((Boolean)value);
		else
		if (option == RegexSearchOption) 
			option_regexSearch.setSelected((Boolean)value);
		else
		if (option == AskBeforeReplaceOption) 
			option_askBeforeReplace.setSelected((Boolean)value);
		else
			throw new IllegalArgumentException("Illegal option");						
	}

	protected SearchMatcher getSearchMatcher(String pattern) throws BadSearchPatternException
	{
		// Regex, case and direction flags are read from the checkboxes at call time and passed to
		// PackageUtils.
		return PackageUtils.getSearchMatcher(
				pattern,
				((Boolean)getOption(RegexSearchOption)).booleanValue(),
				((Boolean)getOption(CaseSensitiveOption)).booleanValue(),
				((Boolean)getOption(BackwardSearchOption)).booleanValue());
	}

	// API
		
	public JButton getDefaultButton()
	{
		return replace_button;
	}

	public void setSearchText(String text)
	{
		text_combo.setSelectedItem(text);
		// Selecting all the content lets the next keystroke replace it.
		PackageUtils.selectAll(text_combo);
	}
	
	public void setReplacementText(String text)
	{
		newText_combo.setSelectedItem(text);
		PackageUtils.selectAll(newText_combo);
	}
	
	private void showMatchedFragment(Fragment fragment)
	{
		if (matchHandler  != null)
		{
			// The flag keeps the caret listener from treating the handler's caret move as a new
			// search position.
			caretUpdatesPosition = false;
			matchHandler.showMatchedFragment(fragment);
			caretUpdatesPosition = true;
		}
	}
	
	// Search position
	
		private boolean caretUpdatesPosition = true; // see: showMatchedFragment()
		
		/**
		 * This methods forces the search-and-replace pane to take into consideration 
		 * the current text insertion position:
		 * - when the search process starts, the caret position will be used as search start position
		 * - while searching, the caret position will be tracked
		 */
		void followCaretPosition(JTextComponent caretOwner)
		{	
			// Each call replaces caretOwner and adds another caret listener, and earlier listeners
			// stay attached to their components.
			this.caretOwner =  caretOwner;
			caretOwner.addCaretListener(new CaretListener()
				{
					public void caretUpdate(CaretEvent e)
					{
						// Position updates happen only while a process runs and only for caret
						// moves not made by this pane.
						if (caretUpdatesPosition)
						{
							if (currentSearchProcess != null)
								updateSearchPosition(currentSearchProcess);
						}
					};
				});
		}
		
		private void updateSearchPosition(SearchProcess searchProcess)
		{
			// Without a caret owner, the process keeps the position it set itself.
			if (caretOwner != null)
				searchProcess.setSearchPosition(caretOwner.getCaretPosition());
		}
		
		/**
		 * Null until followCaretPosition is called.
		 */
		private JTextComponent caretOwner;
}
