/*
 * Highlights a document fragment by putting a transparent, non-focusable child component on the
 * editor's layered pane, in the palette layer. The component spans the visible gutter and text
 * component horizontally and the fragment's lines vertically, and a MarkPainter does the drawing.
 * setMark only stores the fragment and calls runLazyUpdate; the bounds are recomputed when
 * updatePainter calls setMarkedFragment. markBounds is shared by the bounds calculation, the inner
 * painter's paint check and every repaint call, and listeners are notified only when it changes.
 */
package torn.editor.marker;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import torn.editor.RichTextEditor;
import torn.editor.common.Fragment;
import torn.util.CollectionUtils;

  /**
   * Highlights marked code block. Marked block is represented by
   * <code>Fragment</code>, highlighting method is delegated to instance
   * of MarkPainter interface. The painter is placed on the layers of the
   * rich text editor and covers both the gutter and the text component.
   *
   * To mark a block execute setMark(...).
   */
  public class BlockMarker extends RichTextEditorFeature {
  
    private MarkPainter markPainter;
    private Fragment mark;
  
    private Rectangle markBounds;
    
    
    /**
     * Constructs marker with default mark painter.
     */
    public BlockMarker( )
    {
      this( new DefaultMarkPainter( ) );
    }

    /**
     * Constructs marker with given mark painter.
     */
    public BlockMarker( MarkPainter markPainter )
    {
      this.markPainter = markPainter;
      setDelayMillis( 50 );
    }
    
    @Override public void uninstall( RichTextEditor editor ) 
    {
      mark = null;
      super.uninstall( editor );
                          
      // markBounds is cleared only after the superclass call, so any uninstallPainter run during
      // it can still repaint the old region.
      markBounds = null;
    }


    @Override protected void installPainter( )
    {
      // The contains check keeps the painter from being added to the layers twice when
      // installPainter runs again.
      if( editor != null && !CollectionUtils.contains( getParentForPainter( ).getComponents( ), painter ) )
      {
        getParentForPainter( ).add( painter, JLayeredPane.PALETTE_LAYER );
      }
       
      if( markBounds != null )
      {
        painter.setBounds( markBounds );
        getParentForPainter( ).repaint( markBounds );
      }
      else
      {
        // With no mark, a zero-size painter covers nothing and receives no paint area.
        painter.setBounds( 0, 0, 0, 0 );
      }
    }
    
    @Override protected void uninstallPainter( )
    {
      getParentForPainter( ).remove( painter );
      if( markBounds != null )
      {
        getParentForPainter( ).repaint( markBounds );
      }
    }
    
    private JComponent getParentForPainter( )
    {
      return editor.getLayers( );
    }
    
    private int getVerticalLocationForOffset( int offset, boolean bottom ) throws BadLocationException
    {
      int documentLength = editor.getDocument( ).getLength( );

      // An empty document gives 0. An offset at or past the end uses the bottom of the last
      // character. A null view rectangle, which modelToView can return, also gives 0.
      if( documentLength == 0 )
      {
        return 0;
      }

      if( offset >= documentLength )
      {
        Rectangle r = editor.getTextComponent( ).modelToView( documentLength - 1 );
        return r != null ? r.y + r.height : 0;
      }
      else
      {
        Rectangle r = editor.getTextComponent( ).modelToView( offset );
        if (r == null)  return 0;
        return bottom ? r.y + r.height : r.y;
      }
    }
    
    protected Rectangle calculateMarkBounds( Fragment fragment ) throws BadLocationException 
    {
      if( fragment == null )
      {
        return null;
      }
        
      int startVertLoc = getVerticalLocationForOffset( fragment.getStartOffset( ), false );
      // The end is the bottom of the fragment's last character; an empty fragment collapses onto
      // its start. For example, start y=32 and a last line at y=48 with height 16 give end 64,
      // plus 1 = 65, so the height is 33.
      int endVertLoc   = fragment.getLength( ) > 0 ? getVerticalLocationForOffset( fragment.getEndOffset( ) - 1, true ) : startVertLoc;
      endVertLoc += 1;

      int relativeVerticalShift = 0;

      // The shift moves text-component y values into layered-pane coordinates. It is only computed
      // when both are showing, because getLocationOnScreen throws otherwise. For example, a pane
      // at screen y 100 and text at 140 give a shift of -40, so text y 32 becomes 72.
      if( getParentForPainter( ).isShowing( ) && editor.getTextComponent( ).isShowing( ) )
      {
        relativeVerticalShift = getParentForPainter( ).getLocationOnScreen( ).y - 
                                editor.getTextComponent( ).getLocationOnScreen( ).y;
      }
      
      Rectangle gutterBounds = SwingUtilities.convertRectangle( 
        editor.getGutter( ),
        editor.getGutter( ).getVisibleRect( ),
        getParentForPainter( ) );

      Rectangle textComponentBounds = SwingUtilities.convertRectangle( 
        editor.getTextComponent( ),
        editor.getTextComponent( ).getVisibleRect( ),
        getParentForPainter( ) );

      // left and right are the horizontal union of the visible gutter and text rectangles in
      // layered-pane coordinates.
      int left  = Math.min( gutterBounds.x, textComponentBounds.x );
      int right = Math.max( gutterBounds.x + gutterBounds.width, textComponentBounds.x + textComponentBounds.width );
      
      return new Rectangle( left, 
                            startVertLoc - relativeVerticalShift, 
                            right - left, 
                            endVertLoc - startVertLoc );
    }
    
    
    @Override protected void updatePainter( ) throws BadLocationException 
    {
      super.updatePainter( );
      setMarkedFragment( mark );
    }
        
    /**
     * Sets marked fragment.
     */
    protected void setMarkedFragment( Fragment newMark ) throws BadLocationException 
    {
      mark = newMark;
      Rectangle oldMarkBounds = markBounds;

      // The null-safe comparison means repaints and fireStateChanged happen only when the bounds
      // actually change.
      markBounds = mark == null ? null : calculateMarkBounds( mark );
      if( !eq( markBounds, oldMarkBounds ) )
      {
        if( editor != null )
        {
          if( oldMarkBounds != null )
          {
            // The old region is repainted so the previous mark is erased.
            getParentForPainter( ).repaint( oldMarkBounds );
          }
          if( markBounds != null )
          {
            painter.setBounds( markBounds );
            getParentForPainter( ).repaint( markBounds );
          }
          else
          {
            painter.setBounds( 0, 0, 0, 0 );
          }
        }
        fireStateChanged( );
      }
    }
    
    private static boolean eq( Object a, Object b )
    {
      return a == null ? b == null : a.equals( b );
    }


    
    /**
     * @return painter that used to paint mark.
     */
    public MarkPainter getMarkPainter( )
    {
      return markPainter;
    }

    /**
     * Sets new painter, that will be used to paint mark.
     */
    public void setMarkPainter( MarkPainter markPainter )
    {
      this.markPainter = markPainter;
      
      if( editor != null && markBounds != null )
      {
        // Repaints the current region, one pixel larger in each direction, so the new painter's
        // output replaces the old.
        getParentForPainter( ).repaint( markBounds.x, markBounds.y, markBounds.width + 1, markBounds.height + 1 );
      }
    }

    /**
     * Sets marked fragment and runs lazy update.
     */
    public void setMark( Fragment mark )
    {
      // Bounds are not recomputed here, so getMarkBounds returns the previous rectangle until the
      // lazy update runs.
      this.mark = mark;
      runLazyUpdate( );
    }

    /**
     * @return marked fragment.
     */
    public Fragment getMark( )
    {
      return mark;
    }

    final class Painter extends JComponent
    {
      /**
       * The painter reuses one rectangle across paints and fills it with local coordinates (0, 0,
       * width, height).
       */
      final Rectangle sharedRectangle = new Rectangle( );

      Painter( )
      {
      }

      public void paint( Graphics g )
      {
        if( markPainter != null && markBounds != null )
        {
          sharedRectangle.setBounds( 0, 0, getWidth( ), getHeight( ) );
          markPainter.paintMark( g, sharedRectangle );
        }
      }

      public boolean isOpaque( )
      {
        // Returning false lets the text and gutter underneath show through.
        return false;
      }

      public boolean isFocusable( )
      {
        return false;
      }

      /**
       * invalidate and validate do nothing, since the bounds are set directly by the marker.
       */
      public void invalidate( )
      {
      }

      public void validate( )
      {
      }
    }
    
    private final Component painter = new Painter( );


    /**
     * @return bounds of the mark area.
     */
    public Rectangle getMarkBounds( )
    {
      // Returns the stored rectangle itself, not a copy.
      return markBounds;
    }
    
  }
