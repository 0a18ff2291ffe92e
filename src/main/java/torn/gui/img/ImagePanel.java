/*
 * Shows one AWT image at the panel's top-left, filling the rest with the background colour, and
 * tracks the image's asynchronous loading through the ImageObserver callback. setImage reads the
 * size, which may not be known yet (-1); imageUpdate later fills it in and triggers revalidation
 * and repaints. The fields width, height, sizeValid and multipartImage are shared state between
 * these two and paintComponent, which relies on them to choose between filling everything, drawing
 * the image and filling margins.
 */
package torn.gui.img;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * ImagePanel shows a drawn image, using the background colour for
 * padding the area not covered by the image.
 */
public class ImagePanel extends JComponent implements ImageObserver
{
  private Image image = null;
  /**
   * False while either dimension is still -1; the panel then reports size zero and paints only
   * background.
   */
  private boolean sizeValid = true;
  private boolean multipartImage = false;
  private int width = 0;
  private int height = 0;
  /**
   * Extent last repainted for the current image, so that replacing it also repaints the old,
   * larger area.
   */
  private int dirtyWidth = 0;
  private int dirtyHeight = 0;

  public ImagePanel()
  {
    setDoubleBuffered( false );
    setOpaque( true );
  }
  /**
   * Scratch rectangles shared by every instance's paint, reused on each call.
   */
  private final static Rectangle bounds = new Rectangle();
  private final static Rectangle clip = new Rectangle();
  private final static Rectangle margin = new Rectangle();
  
  public void paintComponent( Graphics gc )
  { 
    getBounds( bounds );
    bounds.x = bounds.y = 0;
    gc.setColor( getBackground() );
    
    if( image == null || !sizeValid ) {
      gc.fillRect( 0, 0, bounds.width, bounds.height );
    }
    else {
      gc.getClipBounds( clip );
      Rectangle rect = (clip != null ? bounds.intersection( clip ) : bounds );
      // Passing this as observer makes later loading progress arrive in imageUpdate; false means
      // the image is not yet complete.
      boolean imageFinished = gc.drawImage( image, 0, 0, getBackground(), this );

      // if the image is not finished and not a multipart image,
      // paint the whole area to hide the unpainted portions.
      if( !imageFinished && !multipartImage )
        gc.fillRect( 0, 0, bounds.width, bounds.height );
      // otherwise fill the margins to the right of and below the image
      else if( bounds.width > width || bounds.height > height ) {
        margin.setBounds( rect );
        // Right strip beside the image, e.g. a 300x200 panel with a 100x50 image gives the strip
        // x=100, width 200, height 50, clipped to rect.
        SwingUtilities.computeIntersection( width, 0, bounds.width - width, height, margin );
        if( !margin.isEmpty() ) gc.fillRect( margin.x, margin.y, margin.width, margin.height ); 
        
        margin.setBounds( rect );
        // Bottom strip spans the full width below the image.
        SwingUtilities.computeIntersection( 0, height, bounds.width, bounds.height - height, margin );
        if( !margin.isEmpty() ) gc.fillRect( margin.x, margin.y, margin.width, margin.height ); 
      }
    }
  }
  /**
   * Sets a new image to display. 
   */
  public synchronized void setImage( Image newImage )
  {        
    if( image != null ) image.flush();

    multipartImage = false;
    image = newImage;
    
    if( image != null ) {
      width = image.getWidth( this );
      height = image.getHeight( this );
      // A -1 dimension means loading has not reported it yet; imageUpdate will set it.
      sizeValid = (width != -1 && height != -1);
      if( sizeValid ) {
        revalidate();
        // Taking the maximum with the dirty extent clears leftovers, e.g. old 200x100 and new
        // 50x50 repaints 200x100.
        repaint( 0, 0, Math.max( dirtyWidth, width ), Math.max( dirtyHeight, height ));
      }
    }
    else {
      width = 0;
      height = 0;
      sizeValid = true;
      revalidate();
      repaint( 0, 0, dirtyWidth, dirtyHeight );
    }
  }
  /**
   * Retrieve the Image object currently being displayed.
   */ 
  public Image getImage()
  { return this.image; }
  
  public Dimension getMinimumSize()
  { return new Dimension( 0, 0 ); }
  
  public Dimension getPreferredSize()
  { return sizeValid ? new Dimension( width, height ) : new Dimension( 0, 0 ); }

  public Dimension getMaximumSize()
  { return sizeValid ? new Dimension( width, height ) : new Dimension( 0, 0 ); }

  /**
   * Records the image size once it becomes known and repaints the image area
   * as new image data arrives.
   */ 
  public synchronized boolean imageUpdate( Image source, int infoflags, int x, int y, int width, int height )
  {
    // Returning false for a replaced image stops its further notifications.
    if( source != image ) return false;      
    else if( !sizeValid ) {          
      if( (infoflags & ImageObserver.WIDTH) != 0 ) this.width = width;
      if( (infoflags & ImageObserver.HEIGHT) != 0 ) this.height = height;
      sizeValid = (this.width != -1 && this.height != -1);
      
      if( sizeValid ) {
        revalidate();
        repaint( 0, 0, Math.max( dirtyWidth, this.width ), Math.max( dirtyHeight, this.height ));
      }
    }
    else {
      // On error or abort, repaint once and stop notifications.
      if( (infoflags & (ERROR|ABORT)) != 0 ) {
        repaint( 0, 0, this.width, this.height );
        dirtyWidth = this.width;
        dirtyHeight = this.height;
        return false;
      }
      else if( (infoflags & (FRAMEBITS)) != 0 ) {
        // Frame updates mark the image multipart, so paintComponent draws unfinished frames
        // instead of hiding them.
        multipartImage = true;
        repaint( 0, 0, this.width, this.height );
        dirtyWidth = this.width;
        dirtyHeight = this.height;
      }
      if( (infoflags & (ALLBITS)) != 0 ) {
        repaint( 0, 0, this.width, this.height );
        dirtyWidth = this.width;
        dirtyHeight = this.height;
      }
    }  
    return true;
  }
}
