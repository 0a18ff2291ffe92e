/*
 * Loads images from the class path and turns them into tiled paint objects. A caller asks
 * getResource for type "Texture" and an id; the id is joined to the normalized images path,
 * resolved through the class loader, and the found image is copied into a buffered image and
 * wrapped as a texture paint.
 */
package torn.util;

import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

public class SimpleTextureResourcePool implements ResourcePool {
    private final ClassLoader classLoader;
    private final String imagesPath;
    
    public SimpleTextureResourcePool(String imagesPath) {
        this(null, imagesPath);
    }
    
    public SimpleTextureResourcePool(ClassLoader classLoader,String imagesPath) {
        // Without a given loader, the system class loader resolves the names.
        this.classLoader = (classLoader != null) ? classLoader : ClassLoader.getSystemClassLoader();

        if ((imagesPath == null) || (imagesPath.length() == 0)) {
            this.imagesPath = null;
        }
        else if (imagesPath.startsWith("/")) {
            this.imagesPath = imagesPath.substring(1);
        }
        else {
            this.imagesPath = imagesPath;
        }
    }
    
    protected TexturePaint createTexture(URL source) {
        ImageIcon image = new ImageIcon(source);
        int width = image.getIconWidth();
        int height = image.getIconHeight();

        // The ARGB copy keeps transparency and gives the texture paint the buffered image it
        // requires.
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        bufferedImage.getGraphics().drawImage(image.getImage(), 0, 0, null);

        return new TexturePaint(bufferedImage, new Rectangle(0, 0, width, height));
    }
    
    public Object getResource(String type, String id) {
        if (type.equals("Texture")) {
            URL source = classLoader.getResource((imagesPath == null) ? id : imagesPath + "/" + id);
            if (source == null) {
                return null;
            }
            else {
                return createTexture(source);
            }
        }
        else {
            return null;
        }
    }
}
