package torn.editor.syntax;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

import torn.editor.common.SegmentCache;

/**
 * SyntaxDocument is a document with syntax hightlighting support.<br> Each 
 * paragraph in this document is associated with it's own token set
 * (produced by the {@link Tokenizer}) and an end-of-line state,
 * that depends on the contents of all the preceding paragraphs. <br>
 * When the contents of the document changes, the token sets of the
 * affected paragraphs are updated.
 */
public class SyntaxDocument<X extends ParagraphState> extends PlainDocument {
    
    
    // ---------------------------------------------------------------------------
    //  Document property constants
    // --------------------------------------------------------------------------- 
    /** Attribute name : TokenSet. */
    public static final String TOKEN_SET_ATTRIBUTE = "TokenSet";
    
    
    /** Attribute name : TabSize. */
    public static final String TAB_SIZE_ATTRIBUTE  = "TabSize";
    
    
    /** Attribute name : TextConversion. */
    public static final String TEXT_CONVERSION_ATTRIBUTE = "TextConversion";
    
    
    /** Attribute name : SemanticAnalyzer. */
    public static final String SEMANTIC_ATTRIBUTE = "SemanticAnalyzer";
    
    
    /** Attribute name : SemanticModelAnalyzer. */
    public static final String SEMANTIC_MODEL_ATTRIBUTE = "SemanticModelAnalyzer";
    
    
    /** Initial paragraph state storage. */
    private InitialTokenSetCache<X> initialTokenSetCache;
    
    /** Gets InitialTokenSetCache, creating it on first use. */    
    public InitialTokenSetCache<X> getInitialTokenSetCache()
    {
        // Created lazily because PlainDocument's constructor calls createDefaultRoot, and so this
        // getter, before this class's constructor body runs. The field has no initializer, so a
        // cache created during that call survives. Giving the field an initializer would replace
        // that cache after super() returns.
        if (initialTokenSetCache == null)
            initialTokenSetCache = new InitialTokenSetCache<X>();
        return initialTokenSetCache;
    }
    
    
    /** Stylecontext associated with this document. */
    protected StyleContext styleContext; 
    /**
     * When this is null, every paragraph keeps its initial token set.
     */
    protected Tokenizer<X> tokenizer;
    protected final List<DocumentPreTokenizerListener> preTokenizerListeners;
    
    /** Adds DocumentPreTokenizerListener, notified of insertions and removals
     *  before the paragraphs are retokenized. */
    public void addPreTokenizerLister(DocumentPreTokenizerListener preTokenizerLister)
    {
        // Listeners are called in the order they were added.
        preTokenizerListeners.add(preTokenizerLister);
    }
    
    
    public void removePreTokenizerLister(DocumentPreTokenizerListener preTokenizerLister)
    {
        preTokenizerListeners.remove(preTokenizerLister);
    }
    
    
    
    
    
    /** Constructor. */
    public SyntaxDocument()
    {
        this(new StyleContext(), null);
    }


    /** Constructor. */
    public SyntaxDocument(StyleContext context)
    {
        this(context, null);
    }

    
    /** Constructor. */
    public SyntaxDocument(Tokenizer<X> tokenizer)
    {
        this(new StyleContext(), tokenizer);
    }
    
    
    /** Constructs a SyntaxDocument with the given styles and tokenizer.
     *  @param context the style/attributes to use for document rendering
     *  @param tokenizer the tokenizer, may be null */
    public SyntaxDocument(StyleContext context, Tokenizer<X> tokenizer)
    {
        super(new GapContent());
        // The style context is required; only the tokenizer may be null.
        if (context == null)
            throw new IllegalArgumentException("Null context");
        this.styleContext = context;
        this.tokenizer = tokenizer;
        this.preTokenizerListeners = new ArrayList<DocumentPreTokenizerListener>(1);
    }

    
    
    /** Sends InsertUpdate event to DocumentListeners.
     *  @see javax.swing.event.DocumentListener */
    protected void fireInsertUpdate(DocumentEvent event)
    {
        int offset = event.getOffset();
        int length = event.getLength();
        
        // Pre-tokenizer listeners run while paragraphs still hold their old token sets.
        for (DocumentPreTokenizerListener preTokenizerListener : preTokenizerListeners)
        {
            preTokenizerListener.insertUpdate(event);
        }
        
        // Tokens are recomputed before the insert event is delivered, so document listeners
        // already see the new token sets.
        DocumentEvent changes = updateTokensAfterInsert(offset, length);
        
        super.fireInsertUpdate(event);
        
        if (changes != null) {
            // The token change event follows the insert event, and it is sent only if some
            // paragraph was retokenized.
            fireChangedUpdate(changes);
        }        
    }


    /** Sends RemoveUpdate event to DocumentListeners. 
     *  @see javax.swing.event.DocumentListener */
    protected void fireRemoveUpdate(DocumentEvent event)
    {
        int offset = event.getOffset();
        int length = event.getLength();
        
        // Same order as for insertion: pre-tokenizer listeners run first, then retokenizing, then
        // the remove event, then the optional token change event.
        for (DocumentPreTokenizerListener preTokenizerListener : preTokenizerListeners)
        {
            preTokenizerListener.removeUpdate(event);
        }
        
        DocumentEvent changes = updateTokensAfterRemove(offset, length);
        
        super.fireRemoveUpdate(event);

        if (changes != null) {
            fireChangedUpdate(changes);
        }
    }


    /** Updates paragraphs according to insert changes in contents. <br>
     *  Paragraphs that belong to the inserted range must be inserted before
     *  calling this method <br>
     *  <b>Note</b> : No document events are fired from here. <br> */
    private DocumentEvent updateTokensAfterInsert(int offset, int length)
    {
        Element root = getDefaultRootElement();
        int firstModifiedOffset = -1;
        int lastModifiedOffset  = -1;

        int firstParagraph = root.getElementIndex(offset);
        // When the change starts exactly at a paragraph start, scanning begins one paragraph
        // earlier. This way the paragraph ending at that boundary is retokenized too.
        if ((firstParagraph > 0) && (offset == root.getElement(firstParagraph).getStartOffset())) {
            firstParagraph--;
        }
        int lastParagraph = root.getElementIndex(offset + length);
        // The first paragraph has no predecessor, so it is tokenized from a null state. Every
        // other paragraph starts from the end state of the paragraph before it.
        X endLineContext = firstParagraph == 0 ?
                           null :
                           getLineLastContext(root.getElement(firstParagraph - 1));
                
        // retokenize until the end state of a paragraph past the change is unchanged
        for (int paragraph = firstParagraph; paragraph < root.getElementCount(); ) {
            Element pElement = root.getElement(paragraph++);
            // The old end state must be read before updateParagraph replaces the token set. Read
            // afterwards, it would always equal the new state. The index was already incremented,
            // so paragraph-1 is pElement.
            X oldContext = getLineLastContext(root.getElement(paragraph-1));
            endLineContext = updateParagraph(pElement, endLineContext);
            // Scanning stops only when two conditions hold: a paragraph's end state equals its
            // previous one, and that paragraph is at or past lastParagraph. Paragraphs inside the
            // edited range are always retokenized. A null old state never stops the scan. For
            // example, with an edit covering paragraphs 2..4, paragraphs 2 and 3 are always
            // redone. The scan then ends at the first paragraph from 4 on whose end state is
            // unchanged.
            if ((oldContext != null) && oldContext.equals(endLineContext)) {
                if (lastParagraph < paragraph) break;
            }
            if (firstModifiedOffset == -1) firstModifiedOffset = pElement.getStartOffset();
            lastModifiedOffset = pElement.getEndOffset();
        }

        // This stays -1 only if the loop broke on its very first paragraph.
        if (firstModifiedOffset == -1) {
            // no modifications required
            return null;
        }
        // The range spans whole paragraphs. With modified paragraphs [10,20) and [20,35), the
        // event gets offset 10 and length 25. It can reach well past the inserted text.
        return new TokenSetUpdateEvent(firstModifiedOffset,
                                       lastModifiedOffset - firstModifiedOffset,
                                       DocumentEvent.EventType.CHANGE);
    }
    
    
    
    /** Updates paragraphs according to removal changes in contents. <br>
     *  Paragraphs that belong to the removed range must be removed before
     *  calling this method <br>
     *  <b>Note</b> : No document events are fired from here. <br> */
    private DocumentEvent updateTokensAfterRemove(int offset, int length)
    {
        Element root = getDefaultRootElement();
        int firstModifiedOffset = -1;
        int lastModifiedOffset  = -1;
        int firstParagraph = root.getElementIndex(offset);
        // Same boundary rule as after insertion: a removal starting at a paragraph start also
        // retokenizes the preceding paragraph.
        if ((firstParagraph > 0) && (offset == root.getElement(firstParagraph).getStartOffset())) {
            firstParagraph--;
        }
        int lastParagraph = root.getElementIndex(offset + length);
        X endParagraphContext = firstParagraph == 0 ? 
                                null : 
                                getLineLastContext(root.getElement(firstParagraph - 1));
                
        // This uses the same stop rule as updateTokensAfterInsert. The old end state is read
        // before each paragraph is replaced.
        for (int paragraph = firstParagraph; paragraph < root.getElementCount(); ) {
            Element pElement = root.getElement(paragraph++);
            X oldContext = getLineLastContext(root.getElement(paragraph-1));
            endParagraphContext = updateParagraph(pElement, endParagraphContext);
            if ((oldContext != null) && oldContext.equals(endParagraphContext)) {
                if (lastParagraph < paragraph) break;
            }
            if (firstModifiedOffset == -1) firstModifiedOffset = pElement.getStartOffset();
            lastModifiedOffset = pElement.getEndOffset();
        }

        if (firstModifiedOffset == -1) {
                // no modifications required
            return null;
        }
        return new TokenSetUpdateEvent(firstModifiedOffset,
                                       lastModifiedOffset - firstModifiedOffset,
                                       DocumentEvent.EventType.CHANGE);
    }
    
    
    /** Updates all the paragraphs in the document. <br>
     *  @return document event with the range of updated paragraphs. */
    private DocumentEvent updateTokens()
    {
        // writeLock throws IllegalStateException if called while this document is notifying its
        // listeners. So this method, and setTokenizer, cannot be used from inside a
        // DocumentListener callback.
        writeLock();
        try {
            int len = getLength();
            // A document of at most one character is left as it is.
            if (len <= 1) {
                return null;
            }
            Element pElement;
            Element root = getDefaultRootElement();
            int paragraphCount = root.getElementCount();
            X lastParagraphContext = null;
            // Paragraphs are processed strictly in order. Each one's starting state is the end
            // state just computed for the previous one.
            for (int i = 0; i < paragraphCount; i++) {
                pElement = root.getElement(i);
                lastParagraphContext = updateParagraph(pElement, lastParagraphContext);
            }

            return new TokenSetUpdateEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
        } finally {
            writeUnlock();
        }
    }
    
    
    
    /** Updates the contents of a paragraph <br>
     *  Assumes document lock is already in place
     *  @param paragraph paragraph element
     *  @param lastLineContext last context of the preceding line
     *  @return last context of this line */
    private X updateParagraph(Element paragraph, X lastLineContext)
    {
        int startOffset = paragraph.getStartOffset();
        int endOffset = paragraph.getEndOffset();
        DefaultTokenSet<X> lineFullContext;
            
        Segment text = SegmentCache.getSegment();
        try {
            // The paragraph text includes its trailing newline, since a line element's end offset
            // is exclusive and lies past the newline.
            getText(startOffset, endOffset - startOffset, text); 
            // With no tokenizer, the paragraph gets an initial token set from the cache instead of
            // a tokenized one.
            lineFullContext = tokenizer != null ? 
                              (DefaultTokenSet<X>)tokenizer.tokenizeLine(lastLineContext, text.array, text.offset, text.count, startOffset, this) :
                              getInitialTokenSetCache().createInitialLineFullContext(startOffset, endOffset);
        }
        catch (BadLocationException ex) {
            throw new IllegalStateException("Bad location : " + startOffset + ", " + endOffset);
        }
        finally {
            // The shared segment goes back to the cache even when getText or the tokenizer throws.
            SegmentCache.releaseSegment(text);
        }
        
        int tokenCount   = lineFullContext.getTokenCount();
        // An empty token set is rejected. Because of this, index 0 and tokenCount-1 are valid for
        // any paragraph stored by this method, which the token walker depends on.
        if (tokenCount == 0) {
            throw new IllegalStateException("Invalid tokenization : no tokens");
        }
        // The last token's end offset is relative to the paragraph start, so it must equal the
        // paragraph length. For a line "ab\n" at offsets 10..13, the tokens must end at 3.
        int tokensLength = lineFullContext.getTokenEndOffset(tokenCount-1);
        if (tokensLength != endOffset - startOffset) {
            throw new IllegalStateException("Invalid tokenization : expected " + "tokens of length " + (endOffset - startOffset) + ", received " + tokensLength);
        }
        ((TokenizedLineElement)paragraph).setLineFullContext(lineFullContext);
        
        return lineFullContext.getState();
    }
    
    
    
    /** Gets last context of a paragraph. */
    private X getLineLastContext(Element e)
    {
        // Every line element is a TokenizedLineElement, because createLeafElement and
        // SectionElement.replace only install such elements with a token set.
        DefaultTokenSet<X> lineFullContext = ((TokenizedLineElement)e).getLineFullContext();
        return lineFullContext.getState();
    }
    
    
    
    /** Sets new tokenizer.
     *  Invoking this method will update all paragraphs in document and
     *  fire a document changed event for the whole document.
     *  @param newTokenizer tokenizer */
    public void setTokenizer(Tokenizer<X> newTokenizer)
    {
        // Compared by identity. Passing the current instance again does nothing, while any other
        // instance, including null, retokenizes the whole document.
        if (tokenizer != newTokenizer) {
            tokenizer = newTokenizer;
            revalidateDocument();
        }
    }
    
    
    /* Revalidates the document contents : updates token information for all
     *  paragraphs in the document and fires document change event for the
     *  whole document. */
    public void revalidateDocument()
    {
        updateTokens();
        // A single change event covering the whole document is fired after all paragraphs are
        // retokenized.
        super.fireChangedUpdate(new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE));
    }
    
    
    
    /** Gets tokenizer. */
    public Tokenizer<X> getTokenizer()
    {
        return tokenizer;
    }
    
    
    /** Creates default root element.
     * @see javax.swing.text.Document#getDefaultRootElement */
    @Override
    protected AbstractElement createDefaultRoot()
    {
        writeLock();
        try {
            SectionElement section = new SectionElement(null);
            // An empty PlainDocument still holds one implied newline, so the single initial line
            // spans 0..1.
            Element line = createLeafElement(section, null, 0, 1);
            section.replace(0, 0, new Element[]{line});
            return section;
        } finally {
            writeUnlock();
        }
    }
    
    
    
    
    /** Section Element is root element for a document.
     *  Its line elements are TokenizedLineElements, which get their
     *  initial TokenSet information set on replacement.
     *
     * @see torn.editor.syntax.TokenSet
     */
    protected class SectionElement extends BranchElement
    {
        
        public SectionElement(AttributeSet attributes)
        {
            super(null, attributes);
        }
        
        
        /** @see javax.swing.text.Element#getName */
        public String getName()
        {
            return "section";
        }
        
        
        /** Replaces existing elements with specified.
         *  Each new line element gets its initial token set from
         *  <b>InitialTokenSetCache</b>.
         * @see javax.swing.text.Element */
        @Override
        public void replace(int offset, int length, Element[] elements) 
        {
            // Every element passed in must be a TokenizedLineElement, or the cast throws
            // ClassCastException. Any token set it already carries is replaced by an initial one.
            // Real tokens come later from updateTokensAfterInsert or updateTokensAfterRemove.
            for (Element element : elements) {
                TokenizedLineElement elem = (TokenizedLineElement)element;

                elem.setLineFullContext(getInitialTokenSetCache().createInitialLineFullContext(
                                        elem.getStartOffset(), elem.getEndOffset()));
            }
            super.replace(offset, length, elements);
        }
        
    }
  
    
    
  /** Line of content, represented by LeafElement. <br>
   *  Unlike simple LeafElement, this Element tracks it's own context,
   *  related to it's paragraph.
   *
   * @see javax.swing.text.AbstractDocument.LeafElement
   */      
  public class TokenizedLineElement extends LeafElement {
      
      /** Token set of the line. */
      DefaultTokenSet<X> lineFullContext;
      
      
      /** Constructs an element representing a line of content.
       * @param parent parent element
       * @param a attributes
       * @param startOffset start offset of the line
       * @param endOffset end offset of the line */        
      public TokenizedLineElement(Element parent, AttributeSet a, int startOffset, int endOffset) {
          super(parent, a, startOffset, endOffset);
      }
      
      
      /** @see javax.swing.text.Element#getAttributes */        
      public Object getAttribute(Object attrName) {
          // Views can reach a line's token set through ordinary attribute lookup under
          // TOKEN_SET_ATTRIBUTE.
          if (TOKEN_SET_ATTRIBUTE.equals(attrName)) {
              return lineFullContext;
          }
          else {
              return super.getAttribute(attrName);
          }
      }
      
      /** Sets the token set of the line. */
      public void setLineFullContext(DefaultTokenSet<X> lineFullContext) 
      {
          this.lineFullContext = lineFullContext;
      }
            
      
      /** Gets the token set of the line. */
      public DefaultTokenSet<X> getLineFullContext() 
      {
          return lineFullContext;
      }
      
      
      
      /** Gets the name of the element. */
      public String getName() {
          return "content";
      }
      
  } // End of TokenizedLineElement
  
  
  
  /** @see javax.swing.text.Document */
  public Element getParagraphElement(int pos) {
      Element root = getDefaultRootElement();
      return root.getElement(root.getElementIndex(pos));
  }
  
  
  
  /** Creates a line element with its initial token set. */        
  protected Element createLeafElement(Element parent, AttributeSet a, int p0, int p1) 
  {
      TokenizedLineElement line = new TokenizedLineElement(parent, a, p0, p1);
      // Each new line gets a placeholder token set right away, so getLineLastContext never sees a
      // line without one.
      line.setLineFullContext(getInitialTokenSetCache().createInitialLineFullContext(p0, p1));
      return line;
  }
  
  
  
  /** Returns style context associated with this document. */
  public StyleContext getStyleContext()
  {
      return styleContext;
  }
  
  
  
  // ---------------------------------------------------------------------------
  //  Style listening
  // ---------------------------------------------------------------------------  
  
  /** Listener attached to each of the styles. */
  private ChangeListener styleChangeListener;
  private ChangeListener styleContextChangeListener;

  
  /** Listens to style change events and calls styleChanged() when the styles 
   *  change. */
  final class StyleChangeHandler implements ChangeListener 
  {
      public void stateChanged(ChangeEvent ce) {
          styleChanged();
      }
  } // End of StyleChangeHandler
  
  
  
  /** Listens to the style context and updates the set of styles listened to. */
  final class StyleContextChangeHandler implements ChangeListener 
  {
      
      public void stateChanged(ChangeEvent ce) {
          updateStylesListeningTo();
      }
      
  } // End of StyleContextChangeHandler
  
  
  
  /** Reacts on style changes. Fires document's change event for the whole document. */
  private void styleChanged() 
  {
      DefaultDocumentEvent e = new DefaultDocumentEvent(0, 
                                                        getLength(), 
                                                        DocumentEvent.EventType.CHANGE);
      // The edit is closed before it is handed to listeners.
      e.end();
      fireChangedUpdate(e);
  }
  
  
  /** The set of styles being listened to. */
  private final ArrayList<Style> listeningStyles = new ArrayList<Style>(90);
  
  
  /** Hooks up to the current set of styles of the style context. <br>
   *  Listening is only done while there are document listeners installed. */
  private void updateStylesListeningTo() 
  {
      synchronized(listeningStyles) 
      {
          StyleContext styles = getStyleContext();
          if (styleChangeListener == null) 
              styleChangeListener = new StyleChangeHandler();
          
          // clearing listening styles, adding new ones if they are not found in clone list
          // otherwise removing them from clone list
          ArrayList<Style> oldListeningStyles = (ArrayList<Style>)listeningStyles.clone();
          listeningStyles.clear();          
          for (Enumeration<?> e = styles.getStyleNames(); e.hasMoreElements();) 
          {
              String name = (String)e.nextElement();
              Style style = styles.getStyle(name);
              listeningStyles.add(style);
              int index = oldListeningStyles.indexOf(style);
              if (index == -1) {
                  style.addChangeListener(styleChangeListener);
              } else {
                  oldListeningStyles.remove(index);
              }
          }

          // detaching style change handler from unused styles left in clone
          int n = oldListeningStyles.size();
          for (int j = 0; j < n; j++)
          {
              Style style = oldListeningStyles.get(j);
              style.removeChangeListener(styleChangeListener);
          }

          // With no styles to watch, the handler is dropped; a later update creates a fresh one.
          if (listeningStyles.isEmpty()) 
              styleChangeListener = null;
      }
  }
  
  
  
  private void removeStylesListeningTo() 
  {
      synchronized(listeningStyles) 
      {
          if (styleChangeListener != null)
          {
              int n = listeningStyles.size();
              
              for (int i = 0; i < n; i++) {
                  Style style = listeningStyles.get(i);
                  style.removeChangeListener(styleChangeListener);
              }
              
              listeningStyles.clear();
              styleChangeListener = null;
          }
      }
  }
  
  

  // ---------------------------------------------------------------------------
  //  Document override
  // ---------------------------------------------------------------------------
  
  /* Adds document listener. If this document has no document listeners prior
   *  to this, installs style context and styles listeners. */
  public void addDocumentListener(DocumentListener listener) {
      // This holds the same lock as updateStylesListeningTo, so installing and removing style
      // listeners cannot interleave.
      synchronized(listeningStyles) {
          // The count is checked before adding, so style listening is installed only for the first
          // document listener.
          if (listenerList.getListenerCount(DocumentListener.class) == 0) 
          {
              installStyleContextListener();
          }
          super.addDocumentListener(listener);
      }
  }
  
  
  
  /** Removes document listener. If this document has no document 
   *  listeners left after this, detaches from style and style context changes. */
  public void removeDocumentListener(DocumentListener listener) {
      synchronized(listeningStyles) {
          super.removeDocumentListener(listener);
        
          // checks if we have some document listeners left
          if (listenerList.getListenerCount(DocumentListener.class) == 0) 
          {
              uninstallStyleContextListener();
          }
      }
  }
  
  
  private void installStyleContextListener() {
      if (styleContextChangeListener == null)
      {
          styleContextChangeListener = new StyleContextChangeHandler();
          styleContext.addChangeListener(styleContextChangeListener);
          updateStylesListeningTo();
      }
  }

  
  /** Removes change listeners from the style context and everything
   *  that it owns. */
  private void uninstallStyleContextListener() {
      if (styleContextChangeListener != null) {
          styleContext.removeChangeListener(styleContextChangeListener);
          styleContextChangeListener = null;
          removeStylesListeningTo();
      }
  }
  
  
  
  
  
 // ---------------------------------------------------------------------------
 //  Document events
 // ---------------------------------------------------------------------------
 
 /** Document event type, fired when paragraph's token sets 
  *  have been updated.<br>
  *  Unlike insert/remove/change events this event may cover changes
  *  beyond the modified fragment.
  */
 public class TokenSetUpdateEvent extends DefaultDocumentEvent
 {
     public TokenSetUpdateEvent(int startOffset, int length, DocumentEvent.EventType eventType) 
     {
        super(startOffset, length, eventType);
     }
             
 } // End of TokenSetUpdateEvent
  
  
  
 // ---------------------------------------------------------------------------  
 //  Utils
 // --------------------------------------------------------------------------- 
 private static void setElementAttributes(Element e, AttributeSet attr, boolean replace) 
 {
     AbstractElement element = (AbstractElement)e;
     // With replace, all existing attributes are removed before the new ones are added. Otherwise
     // the new ones are merged in.
     if (replace) element.removeAttributes(element.getAttributes());
     element.addAttributes(attr);        
 }
 
 
  
  

  
  
    /* --- Document override ----------------------------------------------- */
    
    /** Sets new root attributes of the document.
     *  The change event is fired later in the Swing event queue. 
     *  @param attr attributes to set (merged/replaced)
     *  @param replace if true - replace attributes, false - merge */
    public void setRootAttributes(AttributeSet attr, boolean replace)
    {
        writeLock();
        try {
            setElementAttributes(getDefaultRootElement(), attr, replace);
            // the change event is fired in Swing thread.
            final DefaultDocumentEvent changes = new DefaultDocumentEvent(0,
                                                                    getLength(), 
                                                                    DocumentEvent.EventType.CHANGE);

            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                    // The event is delivered later on the Swing event thread, under a read lock,
                    // so the document cannot change while listeners handle it.
                    readLock();
                    try {
                        fireChangedUpdate(changes);
                    } finally {
                        readUnlock();
                    }
                }
            });
        } finally {
            writeUnlock();
        }
    }
    
    
    
    /* Sets attributes of paragraphs included in range [offset, offset+length].
     *  Fires changeUpdate event immediately, not in Swing thread. 
     *  Requires write lock to this document. */
    public void setParagraphAttributes(int offset, 
                                                                int length, 
                                                                AttributeSet attr, 
                                                                boolean replace)
    {
        writeLock();
        try {
            
            Element root = getDefaultRootElement();
            int index = root.getElementIndex(offset);
            Element paragraph;
            // At least one paragraph is always changed, even for length 0. The loop continues
            // while a paragraph ends before offset+length. With paragraphs [0,5) and [5,9), offset
            // 2 and length 4 give end 6: the first ends at 5 < 6, so the second is changed too,
            // and the loop stops there.
            do {
                paragraph = root.getElement(index++);
                setElementAttributes(paragraph, attr, replace);
            } while (paragraph.getEndOffset() < offset+length);
            DefaultDocumentEvent changes = new DefaultDocumentEvent(offset, 
                                                                    length, 
                                                                    DocumentEvent.EventType.CHANGE);                
            fireChangedUpdate(changes);
        } 
        finally {
            writeUnlock();
        }
    }
    
    
    
    
    /** Gets token information for the token at the given position.
     *  If tokenizer is null, throws IllegalStateException. */
    public TokenInfo getTokenInfoForPosition(final int pos) 
    {
        final Tokenizer<X> tokenizer = getTokenizer();
        if (tokenizer == null) {
            throw new IllegalStateException("Cannot access token data when tokenizer is null");
        }
        class Info extends TokenInfo
        {
            final int paragraphStartOffset;
            final TokenSet<X> tokens;
            final int         token;

            Info(int pos) 
            {
                TokenizedLineElement paragraph = (TokenizedLineElement)getParagraphElement(pos);
                paragraphStartOffset = paragraph.getStartOffset();
                tokens = paragraph.getLineFullContext();
                // Token offsets are relative to the paragraph, hence the subtraction. For pos 25
                // in a paragraph starting at 20, the lookup uses position 5.
                token  = tokens.getTokenIndexAtPosition(pos - paragraphStartOffset);
            }
            
            public String getTokenStyle() 
            {
                return tokenizer.getStyleName(tokens.getTokenType(token));
            }
            
            public int getTokenType() {
                return tokens.getTokenType(token);
            }
            
            public int getTokenLength() {
                return tokens.getTokenLength(token);
            }
            
            public int getTokenStartOffset() {
                return paragraphStartOffset + tokens.getTokenStartOffset(token);
            }
            
            public int getTokenEndOffset() {
                return paragraphStartOffset + tokens.getTokenEndOffset(token);
            }
            
            public String getTokenText() {
                try {
                    int start = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int end   = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    return SyntaxDocument.this.getText(start, end-start);
                }
                catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }
            
            public Segment getTokenText(Segment text) {
                try {
                    int start = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int end   = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    SyntaxDocument.this.getText(start, end-start, text);
                    return text;
                }
                catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }
        }
        
        return new Info(pos);
    }
    
    
    /** Gets a token walker positioned at the token at the given position.
     *  If tokenizer is null, throws IllegalStateException.
     */
    public TokenWalker getTokenWalkerForPosition(final int pos)
    {
        final Tokenizer<X> tokenizer = getTokenizer();
        if (tokenizer == null) {
            throw new IllegalStateException("Cannot access token data when tokenizer is null");
        }
        final class Walker extends TokenWalker
        {
            final Element         root = getDefaultRootElement();
            /**
             * The paragraph count is fixed when the walker is created.
             */
            final int             paragraphCount = root.getElementCount();
            int                   paragraphIndex;
            int                   paragraphStartOffset;
            TokenSet<X>           tokens;
            int                   tokenCount;
            int                   token;
            
            
            Walker(int pos)
            {
                paragraphIndex = root.getElementIndex(pos);
                update();
                token = tokens.getTokenIndexAtPosition(pos-paragraphStartOffset);
            }

            public boolean next()
            {
                // Past the last token of the last paragraph, both indices are stepped back and
                // false is returned, so the walker stays on the final token.
                if (++token >= tokenCount) {
                    if (++paragraphIndex >= paragraphCount) {
                        paragraphIndex--; token--;
                        return false;
                    } else {
                        update();
                        token = 0;
                    }
                }
                return true;
            }

            public boolean previous() 
            {
                if (--token < 0)
                {
                    // Before the first token, the walker is pinned to token 0 of paragraph 0 and
                    // returns false.
                    if (--paragraphIndex < 0) {
                        paragraphIndex = 0; 
                        token          = 0; 
                        return false;
                    }
                    else {
                        update();
                        // Moving back into a paragraph lands on its last token.
                        token = tokenCount-1;
                    }
                }
                return true;
            }

            /**
             * This reloads the paragraph start, token set and token count whenever the walker
             * crosses into another paragraph.
             */
            void update()
            {
                TokenizedLineElement paragraph = (TokenizedLineElement)root.getElement(paragraphIndex);
                paragraphStartOffset = paragraph.getStartOffset();
                tokens = paragraph.getLineFullContext();
                tokenCount = tokens.getTokenCount();
            }
            
            public String getTokenStyle() 
            {
                return tokenizer.getStyleName(tokens.getTokenType(token));
            }
            
            public int getTokenType() {
                return tokens.getTokenType(token);
            }
            
            public int getTokenLength() {
                return tokens.getTokenLength(token);
            }
            
            public int getTokenStartOffset() {
                return paragraphStartOffset + tokens.getTokenStartOffset(token);
            }
            
            public int getTokenEndOffset() {
                return paragraphStartOffset + tokens.getTokenEndOffset(token);
            }
            
            public String getTokenText() {
                try {
                    int start = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int end   = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    return SyntaxDocument.this.getText(start, end-start);
                }
                catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }
            
            public Segment getTokenText(Segment text) {
                try {
                    int start = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int end   = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    SyntaxDocument.this.getText(start, end-start, text);
                    return text;
                }
                catch (BadLocationException ex) {
                    throw new IllegalStateException("Stale data");
                }
            }
        }
        
        return new Walker(pos);
    }
    
} // End of SyntaxDocument
