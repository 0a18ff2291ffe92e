/*
 * Shows an image in a viewport with no scroll bars and lets the user pan it by dragging with the
 * left mouse button. setImage resets the zoom to 1 and passes the image to an ImagePanel that acts
 * as the viewport's view, while setZoomRatio passes it a scaled copy instead. A mouse handler on
 * the viewport records the mouse and view positions on each move and decides whether dragging is
 * possible. On each drag it moves the view position, clamped to the panel's range, and updates the
 * cursor.
 */
package torn.gui.img;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import torn.util.ResourceManager;

public class ImageViewer extends JPanel
{
  private final ImagePanel imagePanel = new ImagePanel();
  private final JViewport viewport = new JViewport();
  /**
   * Holds the unscaled image, so each zoom scales from the original rather than from an earlier
   * scaled copy.
   */
  private Image displayedImage = null;
  
  public ImageViewer()
  {
    super( new BorderLayout() );
    add( createImageScroller(), BorderLayout.CENTER );
    setDoubleBuffered( false );
    setOpaque( true );
  }
  private JComponent createImageScroller()
  {
    MouseHandler mouseHandler = new MouseHandler();
    
    viewport.addMouseMotionListener( mouseHandler );
    viewport.addMouseListener( mouseHandler );
    viewport.setDoubleBuffered( false );
    viewport.setView( imagePanel );
    
    JScrollPane scroller = new JScrollPane();
    scroller.setViewport( viewport );
    scroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
    scroller.setDoubleBuffered( false );

    return scroller;    
  }
  /** 
   * Sets the tool tip text shown over the image viewport.
   */
  public void setToolTipText( String text )
  { viewport.setToolTipText( text ); }
  /**
   * This function displays the given image assuming zoom ratio is 1:1
   */
  public void setImage( Image image )
  {
    // After this reset a later setZoomRatio(1.0f) fails the equality check and does nothing, while
    // any other ratio rescales this image.
    zoomRatio = 1.0f;
    displayedImage = image;
    imagePanel.setImage( image );
  }
  /**
   * Retrieves previously set image.
   */
  public Image getImage()
  { return displayedImage; }
  
  private float zoomRatio = 1.0f;
  private int scalingAlgorithm = Image.SCALE_DEFAULT;
  /** 
   * Displays the image scaled by the given ratio, e.g. 2.0f doubles its
   * width and height.
   */
  public void setZoomRatio( float newZoomRatio )
  {
    // The new ratio is stored even when there is no image or its size is not yet known, so calling
    // again with the same ratio will not scale.
    if( zoomRatio != newZoomRatio ) {
      zoomRatio = newZoomRatio;
      if( displayedImage != null ) {
        int width = displayedImage.getWidth( null );
        int height = displayedImage.getHeight( null );
        // getWidth and getHeight return -1 while the image is still loading, and the panel then
        // keeps its current image. For example, 200x100 at ratio 1.5 gives 300x150; the casts drop
        // any fraction.
        if( width != -1 && height != -1 ) {
          Image scaledImage = displayedImage.getScaledInstance(
             (int)(width * zoomRatio),(int)(height * zoomRatio), scalingAlgorithm );
          imagePanel.setImage( scaledImage );
        }
      }
    }
  }
  /** 
   * returns previously set zoom ratio.
   */
  public float getZoomRatio()
  { return zoomRatio; }
  
  /**
   * Sets new Image scaling algorithm to use next time the image is scaled or 
   * the zoom ratio needs to be set.
   */
  public void setScalingAlgorithm( int newScalingAlgorithm )
  { scalingAlgorithm = newScalingAlgorithm; }
  /**
   * Gets scaling algorithm previously set.
   */
  public int getScalingAlgorithm()
  { return scalingAlgorithm; }

  private final static Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
  private final static Cursor HOVER_CURSOR = ResourceManager.getCursor( "HAND" );
  private final static Cursor DRAG_CURSOR = ResourceManager.getCursor( "HAND-DRAG" );
  
  /**
   * originalMousePos and originalViewPos are the anchor taken on the last move, and each drag
   * offset is measured from it.
   */
  final class MouseHandler implements MouseListener, MouseMotionListener
  {
    private Point originalMousePos;
    private Point originalViewPos;
    private boolean canDrag = false;
    private boolean isLeftButtonPressed = false;
    
    public void mouseDragged( MouseEvent e )
    {
      if( canDrag && isLeftButtonPressed ) {
        Point newMousePos = e.getPoint();
        Dimension viewportSize = ImageViewer.this.getSize();
        Dimension viewSize = min( ImageViewer.this.imagePanel.getSize(), ImageViewer.this.imagePanel.getMaximumSize());
        // The view moves opposite to the mouse. With the view at x=50 and the mouse moved from
        // x=100 to x=130, the new x is 50-30=20.
        Point newViewPos = new Point( originalViewPos.x - (newMousePos.x - originalMousePos.x),
                                      originalViewPos.y - (newMousePos.y - originalMousePos.y));       
        // The min must come before the max. With a view 800 wide and a viewer 500 wide, x stays in
        // 0..300. If the view is narrower, the bound goes negative and the max gives 0.
        newViewPos.x = Math.min( newViewPos.x, viewSize.width - viewportSize.width );
        newViewPos.x = Math.max( newViewPos.x, 0 );
        
        newViewPos.y = Math.min( newViewPos.y, viewSize.height - viewportSize.height );      
        newViewPos.y = Math.max( newViewPos.y, 0 );
        
        ImageViewer.this.viewport.setViewPosition( newViewPos );
        // If this becomes false, later drag events are ignored until a move makes dragging
        // possible again.
        canDrag = canDrag( newMousePos );
        ImageViewer.this.setCursor( canDrag ? DRAG_CURSOR : DEFAULT_CURSOR );
      }
    }
    public void mouseMoved( MouseEvent e )
    {
      originalMousePos = e.getPoint();
      originalViewPos = ImageViewer.this.viewport.getViewPosition();
      canDrag = canDrag( originalMousePos );
      ImageViewer.this.setCursor( canDrag ? HOVER_CURSOR : DEFAULT_CURSOR );
    }
    private boolean canDrag( Point mousePos )
    {
      if( mousePos == null ) return false;
      
      Point viewLocation = ImageViewer.this.imagePanel.getLocation();      
      Dimension viewportSize = ImageViewer.this.getSize();
      Dimension viewSize = ImageViewer.this.imagePanel.getSize();

      // Dragging is only possible when the panel is larger than the viewer in at least one
      // dimension. A 400x300 panel in a 500x400 viewer returns false.
      if( viewSize.width <= viewportSize.width && viewSize.height <= viewportSize.height )
        return false;  
      
      // The panel's size is capped at its maximum size before testing whether the point lies
      // within its bounds.
      Rectangle bounds = new Rectangle( viewLocation, 
         min( viewSize, ImageViewer.this.imagePanel.getMaximumSize() ));
      if( bounds.contains( mousePos ) ) return true;
      return false;
    }

    public void mouseClicked( MouseEvent e )
    { }
    public void mousePressed( MouseEvent e )
    {
      if( canDrag && SwingUtilities.isLeftMouseButton( e ) ) {
        isLeftButtonPressed = true;
        ImageViewer.this.setCursor( DRAG_CURSOR );
      }
    }
    public void mouseReleased( MouseEvent e )
    {
      // The hover cursor comes back only if a left press was recorded while dragging was possible.
      if( canDrag && isLeftButtonPressed && SwingUtilities.isLeftMouseButton( e ) ) {
        isLeftButtonPressed = false;
        ImageViewer.this.setCursor( HOVER_CURSOR );
      }
    }
    public void mouseEntered( MouseEvent e ) { }
    /**
     * This resets only the cursor and leaves isLeftButtonPressed unchanged.
     */
    public void mouseExited( MouseEvent e )
    { ImageViewer.this.setCursor( DEFAULT_CURSOR ); }
  }
  /**
   * Returns a new Dimension holding the smaller value in each dimension, so min(800x600, 700x900)
   * is 700x600.
   */
  private static Dimension min( Dimension a, Dimension b )
  { return new Dimension( Math.min( a.width, b.width ), Math.min( a.height, b.height )); }  
}
