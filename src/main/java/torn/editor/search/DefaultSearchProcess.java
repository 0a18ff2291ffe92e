package torn.editor.search;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

abstract class DefaultSearchProcess extends SearchProcess {

    private final Document document;
    private final SearchMatcher matcher;
    private final boolean backwardSearch;

    private int startPosition;
    private int currentPosition;

    // true when a next match should be searched on a next occurence behind the startPosition.
    private boolean contination = false;
    private boolean anyMatch = false;

    /**
     * Simple Search implementation that works on a document.
     *
     * @param document the document to search within
     * @param matcher an algorithm used to search the document
     * @param backwardSearch true to search previous occurences of the search word, false otherwise (next)
     */
    public DefaultSearchProcess( Document document, SearchMatcher matcher, boolean backwardSearch ) {
        if ( document == null ) {
            throw new IllegalArgumentException();
        }

        this.document = document;
        this.matcher = matcher;
        this.backwardSearch = backwardSearch;
        this.startPosition = this.currentPosition = backwardSearch ? document.getLength() : 0;
    }


    // Search methods


    /**
     * Advances to the next match.
     */
    public void next() {
        final Segment text = SegmentCache.getSegment();
        try {
            for (;;) {
                Fragment fragment;
                if ( backwardSearch ) {
                    if ( currentPosition > startPosition || contination ) {
                        fragment = searchBackward(text, currentPosition, startPosition);
                    }
                    else {
                        fragment = searchBackward(text, currentPosition, 0);
                    }
                }
                else {
                    if ( currentPosition < startPosition || contination ) {
                        fragment = searchForward(text, currentPosition, startPosition);
                    }
                    else {
                        fragment = searchForward(text, currentPosition, Integer.MAX_VALUE);
                    }
                }

                if ( fragment != null ) {
                    currentPosition = (backwardSearch) ? fragment.getStartOffset() : fragment.getEndOffset();
                    anyMatch = true;
                    if ( !handleMatch(fragment) ) {
                        return;
                    }
                }
                else {
                    currentPosition = backwardSearch ? 0 : document.getLength();
                    if ( !handleNoMatch() ) {
                        return;
                    }
                }
            }
        }
        finally {
            SegmentCache.releaseSegment(text);
        }
    }

    public void setSearchPosition( int offset ) {
        currentPosition = offset;
        startPosition = offset;
        contination = false;
    }

    public boolean canContinueSearch() {
        if ( contination ) {
            return false;
        }
        else {
            final int defaultStartPosition = currentPosition = backwardSearch ? document.getLength() : 0;
            return startPosition != defaultStartPosition;
        }
    }

    public void continueSearch() {
        assert canContinueSearch();

        currentPosition = backwardSearch ? document.getLength() : 0;
        contination = true;
    }

    protected abstract boolean handleMatch( Fragment fragment );
    protected abstract boolean handleNoMatch();


    /**
     * Backward searching algorithm (for other parameters see <code>searchForward</code>).
     * @return a fragment or null if no match was found or if it is continuation search and startOffset occurs next
     */
    private Fragment searchBackward( Segment text, int startOffset, int endOffset ) {
        if ( startOffset <= 0 ) {
            return null;
        }

        // prevent from Bad Locations
        startOffset = Math.min(startOffset, document.getLength());

        // compute elements to be searched
        final Element root = document.getDefaultRootElement();
        final int firstElement = root.getElementIndex(startOffset - 1);

        // search
        Element element;
        int elementStartOffset;
        int elementEndOffset;

        for ( int i = firstElement; i >= 0; i-- ) {
            element = root.getElement(i);
            elementStartOffset = element.getStartOffset();
            elementEndOffset = element.getEndOffset();

            if ( elementEndOffset <= endOffset ) {
                return null;
            }

            // get text
            PackageUtils.getText(document, element, text);

            // cut the search space
            final int cut = elementEndOffset - startOffset;
            if ( cut > 0 ) {
                text.count -= cut;
                elementEndOffset -= cut;
            }

            if ( text.count > 0 ) {
                final Fragment fragment = matcher.nextMatch(text.array, text.offset, text.count);
                if ( fragment != null ) {
                    if ( elementStartOffset + fragment.getEndOffset() <= endOffset ) {
                        return null;
                    }
                    else {
                        return fragment.move(elementStartOffset);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Forward searching algorithm.
     * @param text a segment used to obtain content of a document
     * @param startOffset a document offset where the searching should start (included)
     * @param endOffset a document offset where the searching should end (excluded)
     * @return a fragment or null if no match was found or if it is continuation search and startOffset occurs next
     */
    private Fragment searchForward( Segment text, int startOffset, int endOffset ) {
        if ( startOffset >= document.getLength() ) {
            return null;
        }

        // prevent from Bad Locations
        startOffset = Math.max(startOffset, 0);

        // compute elements to be searched
        final Element root = document.getDefaultRootElement();
        final int firstElement = root.getElementIndex(startOffset);
        final int lastElement = root.getElementCount();

        // search
        Element element;
        int elementStartOffset;

        for ( int i = firstElement; i < lastElement; i++ ) {
            element = root.getElement(i);
            elementStartOffset = element.getStartOffset();
            element.getEndOffset();

            if ( elementStartOffset >= endOffset ) {
                return null;
            }

            // get text
            PackageUtils.getText(document, element, text);

            // cut the search space
            final int cut = startOffset - elementStartOffset;
            if ( cut > 0 ) {
                text.count -= cut;
                text.offset += cut;
                elementStartOffset += cut;
            }

            if ( text.count > 0 ) {
                final Fragment fragment = matcher.nextMatch(text.array, text.offset, text.count);
                if ( fragment != null ) {
                    if ( elementStartOffset + fragment.getStartOffset() >= endOffset ) {
                        return null;
                    }
                    else {
                        return fragment.move(elementStartOffset);
                    }
                }
            }
        }
        return null;
    }


    // Document listener


    public void notifyTextAdded( DocumentEvent event ) {
        final int offset = event.getOffset();
        final int length = event.getLength();
        if ( currentPosition > offset || (!backwardSearch && currentPosition == offset) ) {
            currentPosition += length;
        }
    }

    public void notifyTextRemoved( DocumentEvent event ) {
        final int offset = event.getOffset();
        final int length = event.getLength();
        if ( currentPosition > offset + length ) {
            currentPosition -= length;
        }
        else if ( currentPosition > offset ) {
            currentPosition = offset;
        }
    }

    protected boolean anyMatch () {
        return anyMatch;
    }

}
