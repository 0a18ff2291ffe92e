package torn.editor.marker;

import java.awt.Graphics;
import java.awt.Rectangle;

  /**
   * <code>MarkPainter</code> is an interface for classes that can 
   * paint rectangular area. This painter is used in <code>BlockMarker</code>.
   */
  public interface MarkPainter 
  {

    /**
     * This method asks whether the highlight should only be drawn 
     * over the text, after the background of the text has been 
     * painted.
     */
    public boolean shouldBePaintingOverText( );
    
    /**
     * Paints mark in the rectangle.
     */
    void paintMark( Graphics g, Rectangle rect );

  }
