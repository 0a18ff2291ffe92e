package torn.editor.marker;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

  /**
   * This class automatically detect bracket text area and returns
   * fragment for painting depending on caret position in document.
   * It pays attention on bracket pair embracing. By default it looks
   * for () {} [] pairs, but you can configure different bracket pairs
   * with setBrackets(...).
   */
  public class BracketMarkAreaSelector implements MarkAreaSelector
  {
    private char[] brackets = { '(', ')', '{', '}', '[', ']' };
    
    public BracketMarkAreaSelector( )
    {
    }
    
    /**
     * Returns the bracket matching the one at the given position,
     * or null if there is no bracket there or no match is found.
     */
    public Fragment getFragmentToMark( Document doc, int currentPosition )
    {
      Segment segment = SegmentCache.getSegment( );

      try
      {
        doc.getText( currentPosition, 1, segment );
        char ch = segment.array[ segment.offset ];

        char[] brackets = this.brackets;
        for( int i = 0; i < brackets.length; i++ )
        {
          if( ch == brackets[ i ] )
          {
            // if it is an opening bracket find closing matcher
            if( ( i & 1 ) == 0 )
            {
              return findClosingBracket( segment, doc, currentPosition, ch, brackets[ i + 1 ] );
            }
            else
            {
              return findOpeningBracket( segment, doc, currentPosition, brackets[ i - 1 ], ch );
            }
          }
        }
      }
      catch( BadLocationException e )
      {
      }
      finally 
      {
        SegmentCache.releaseSegment( segment );
      }
      
      return null;
    }
    
    private static Fragment findOpeningBracket( Segment segment, Document doc, int startPosition, char openingBracket, char closingBracket ) throws BadLocationException 
    {
      int toOpen = 1;
      for( startPosition--; startPosition >= 0; startPosition -= 256 )
      {
        int len    = Math.min( startPosition + 1, 256 );
        int segpos = startPosition - len + 1;
        
        doc.getText( segpos, len, segment );
        
        for( int i = segment.count - 1; i >= 0; --i )
        {
          char c = segment.array[ segment.offset + i ];
          if( c == openingBracket )
          {
            if( --toOpen == 0 )
            {
              return new Fragment( segpos + i, 1 );
            }
          }
          else
          if (c == closingBracket)
          {
            ++toOpen;
          }
        }
      }

      return null;
    }
    
    private static Fragment findClosingBracket( Segment segment, Document doc, int startPosition, char openingBracket, char closingBracket ) throws BadLocationException 
    {
      int doclen = doc.getLength( );
      
      int toClose = 1;
      for( startPosition++; startPosition < doclen; startPosition += 256 )
      {
        doc.getText( startPosition, Math.min( 256, doclen - startPosition ), segment );

        for( int i = 0; i < segment.count; ++i )
        {
          char c = segment.array[ segment.offset + i ];
          if( c == closingBracket )
          {
            if( --toClose == 0 )
            {
              return new Fragment( startPosition + i, 1 );
            }
          }
          else
          if( c == openingBracket )
          {
            ++toClose;
          }
        }
      }
      
      return null;
    }
    
    public char[] getBrackets( )
    {
      return ( char[] )brackets.clone( );
    }
    
    
    /**
     * Sets posible bracket pairs. Array length must be even and contain
     * pairs of opening-closing brackets, like that: "()[]{}".
     */
    public void setBrackets( char[] brackets )
    {
      if( ( brackets.length & 1 ) != 0 )
      {
        throw new IllegalArgumentException( "brackets array must have even length" );
      }

      this.brackets = ( char[] )brackets.clone( );
    }
  }
