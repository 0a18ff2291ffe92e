package torn.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * <b>A simple resource manager pool</b>.
 * Icons are loaded through the class loader, with the id
 * taken relative to the images path given to the constructor.
 */
public class SimpleImageResourcePool implements ResourcePool
{
    /**
     * The class loader used to load the images.
     */
    private final ClassLoader classLoader;


    /**
     * The path to images with no leading '/'.
     * Please note that this path is separated
     * from the resource name by a '/'.
     */
    private final String imagesPath;


    public SimpleImageResourcePool(String imagesPath)
    {
        this(null, imagesPath);
    }


    public SimpleImageResourcePool(ClassLoader classLoader, String imagesPath)
    {
        this.classLoader = (classLoader != null) ? classLoader :
            ClassLoader.getSystemClassLoader();

        if ((imagesPath == null) || (imagesPath.length() == 0))
            this.imagesPath = null;

        else
        {
            if (imagesPath.startsWith("/"))
                this.imagesPath = imagesPath.substring(1);
            else
                this.imagesPath = imagesPath;
        }
    }


    public Object getResource(String type, String id)
    {
        if (type.equals(ResourcePool.ICON))
        {
            final URL source = classLoader.getResource(
                (imagesPath == null) ? id : (imagesPath + "/" + id));

            return (source == null) ? null : new ImageIcon(source);
        }

        return null;
    }
}
