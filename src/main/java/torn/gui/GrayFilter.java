package torn.gui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.swing.ImageIcon;

/**
 * Replacement for <code>javax.swing.GrayFilter</code>, used for creating
 * disabled images and icons.<P>
 * Each pixel is converted to a gray level and then brightened: its distance
 * from white is reduced by <code>makeBrighter</code> percent. The alpha
 * channel is kept.
 */
public class GrayFilter
{
    private static final int makeBrighter = 20; // percent
    private static ImageFilter grayFilter = new RGBImageFilter() {
        public int filterRGB(int x, int y, int rgb) {
            int gray = (int) ((0.30 * ((rgb >> 16) & 0xff) +
                               0.59 * ((rgb >>  8) & 0xff) +
                               0.11 * ((rgb >>  0) & 0xff)));
            gray = 255 - (255 - gray) * (100 - makeBrighter) / 100;
            if (gray < 0) gray = 0;
            if (gray > 255) gray = 255;
            return (rgb & 0xff000000) | (gray << 16) | (gray << 8) | (gray << 0);
        }
    };
    
    // --- Public interface -----------------------------------------------
    
    /**
     * Returns the image filter used by <code>createDisabledImage()</code>.
     */
    public static ImageFilter getImageFilter() {
        return grayFilter;
    }
    
    /**
     * Sets the gray <code>ImageFilter</code>.
     */
    public static void setImageFilter(ImageFilter newFilter) {
        grayFilter = newFilter;
    }
    
    /**
     * Returns a grayed-out version of the given image.
     */
    public static Image createDisabledImage(Image i) {
        ImageProducer prod = new FilteredImageSource(i.getSource(), grayFilter);
        Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
        return grayImage;
    }
    
    /**
     * Returns disabled icon created by the given grayFilter.
     */
    public static ImageIcon createDisabledIcon(ImageIcon i) {
        return new ImageIcon(createDisabledImage(i.getImage()));
    }

}
