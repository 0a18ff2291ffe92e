/*
 * Finds and selects the first item from a Searchable whose string form contains the text typed
 * into one field. Each edit either narrows the running search, resuming at the current item, or
 * restarts it with a fresh forward iterator. Losing focus clears the field and the search state.
 */
package torn.util.search;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IncrementalSearchPanel extends JComponent {

	private Searchable searchable;
	private boolean caseSensitive;

	public IncrementalSearchPanel(Searchable searchable) {
		this(searchable, false);
	}

	public IncrementalSearchPanel(Searchable searchable, boolean caseSensitive) {
		this.searchable = searchable;
		this.caseSensitive = caseSensitive;

		add(textField);

		textField.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {textChanged();}
				public void removeUpdate(DocumentEvent e) {textChanged();}
				public void changedUpdate(DocumentEvent e) {textChanged();}
			});

		textField.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {}
				public void focusLost(FocusEvent e) {
					cancelCurrentSearch();
					// Emptying the field fires removeUpdate, but textChanged returns early on
					// empty text, so no search starts.
					textField.setText("");
				}
			});
	}

	public void doLayout() {
		textField.setBounds(0, 0, getWidth(), getHeight());
	}

	public void setSearchable(Searchable searchable) {
		this.searchable = searchable;
		cancelCurrentSearch();
	}

	public Searchable getSearchable() {
		return searchable;
	}

	public void setCaseSensitive(boolean newValue) {
		caseSensitive = newValue;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setText(String text) {
		textField.setText(text);
	}

	public String getText(String text) {
		return textField.getText();
	}

	private final JTextField textField = new JTextField();
	private String oldText = null;
	private SearchableIterator currentSearch = null;
	private String currentItem = null;

	private void textChanged() {
		String newText = textField.getText();
		// When case-insensitive, both the typed text and each item are upper-cased, so "ab"
		// matches "xAbc".
		if(!caseSensitive) newText = newText.toUpperCase();
		if(newText.length()==0) return;

		// Text that still contains the previous text, such as "AB" after "A", keeps the iterator.
		// Any other edit, such as deleting a character, restarts the search.
		if(oldText==null || newText.indexOf(oldText)==-1) {
			//
			// Start over with a new search.
			//

			cancelCurrentSearch();
			currentSearch = searchable.iterator(true);
			oldText = newText;
			search(newText);
		} else {
			//
			// Search in the current search.
			//

			oldText = newText;
			search(newText);
		}
	}

	private void search(String text) {
		// The current item is tried first, so the selection stays put while the longer text still
		// matches it.
		if(currentItem!=null && currentItem.indexOf(text)!=-1) {
			currentSearch.select();
			return;
		}

		//
		// We have no current item, or the current items doesn't match.
		//

		while(currentSearch.hasNext()) {
			Object nextItem = currentSearch.next();
			// A null item becomes an empty string, which never matches non-empty text.
			currentItem = nextItem==null ? "" : nextItem.toString();
			if(!caseSensitive) currentItem = currentItem.toUpperCase();
			if(currentItem.indexOf(text)!=-1) {
				currentSearch.select();
				return;
			}
		}

		//
		// Iteration done.
		//

		cancelCurrentSearch();
	}

	/**
	 * Resets all three fields together, so oldText is non-null only while currentSearch is.
	 */
	public void cancelCurrentSearch() {
		oldText = null;
		currentSearch = null;
		currentItem = null;
	}
}
