/*
 * Serves custom AWT cursors, built from images found through a class loader and chosen by name
 * from a fixed entry array. getResource answers only the CURSOR type, takes the first entry whose
 * name equals the id, and builds a new cursor on every call. A null result means a different type,
 * an unknown name, a missing image, or a hot spot outside the image.
 */
package torn.util;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * <b>A simple resource manager pool</b>.
 * Similar to {@link SimpleImageResourcePool} but offers 
 * {@link java.awt.Cursor} resources.
 */
public class SimpleCursorResourcePool implements ResourcePool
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


    /**
     * Entries in this pool.
     */
    private final Entry[] entries;


    /**
     * An entry in the pool.
     */
    public static class Entry
    {
        public final String name;
        public final String imageFile;
        public final Point hotSpot;
        
        public Entry(String name, String imageFile, Point hotSpot)
        {
            this.imageFile = imageFile;
            this.hotSpot = hotSpot;
            this.name = name;
        }
    }


    public SimpleCursorResourcePool(String imagesPath, Entry[] entries)
    {
        this(null, imagesPath, entries);
    }


    public SimpleCursorResourcePool(ClassLoader classLoader,
                                    String imagesPath, 
                                    Entry[] entries)
    {
        // A null loader falls back to the system class loader.
        this.classLoader = (classLoader != null) ? classLoader :
            ClassLoader.getSystemClassLoader();

        // A null or empty path makes image files resolve at the loader root. One leading slash is
        // stripped, because ClassLoader resource names are not absolute: "/images" and "hand.gif"
        // give "images/hand.gif".
        if ((imagesPath == null) || (imagesPath.length() == 0))
            this.imagesPath = null;

        else
        {
            if (imagesPath.startsWith("/"))
                this.imagesPath = imagesPath.substring(1);
            else
                this.imagesPath = imagesPath;
        }

        this.entries = entries;
    }


    private Cursor createCursor(Entry entry)
    {
        final URL source = classLoader.getResource(
            (imagesPath == null) ? entry.imageFile :
            (imagesPath + "/" + entry.imageFile));

        if (source == null)
            return null;

        // ImageIcon waits for the image to load, so the toolkit receives an image with known size.
        final ImageIcon icon = new ImageIcon(source);
        final Image image = icon.getImage();

        try
        {
            return Toolkit.getDefaultToolkit().createCustomCursor(
                image, entry.hotSpot, entry.name);
        }

        catch (IndexOutOfBoundsException ex)
        {
            // The toolkit throws IndexOutOfBoundsException when the hot spot lies outside the
            // image; the entry is then reported and treated as having no cursor.
            System.out.println("[WARNING] The cursor " + entry.name + 
                " is ill defined, the hotSpot does not fit");
            return null;
        }
    }


    public Object getResource(String type, String id)
    {
        // The type must not be null; entries are searched in array order, so a later entry with a
        // duplicate name is never reached.
        if (type.equals(ResourcePool.CURSOR))
        {
            for (int i = 0, n = entries.length; i < n; i++)
            {
                final Entry entry = entries[i];
                if (entry.name.equals(id))
                    return createCursor(entry);
            }

            return null;
        }

        return null;
    }
}
