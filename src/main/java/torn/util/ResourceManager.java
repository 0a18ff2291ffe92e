package torn.util;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * <b>A resource manager</b>.
 * <br><br>A singleton class for app resources (such as icons, fonts
 * and cursors) and default resources for resources that cannot be found.
 * <br><br>Missing resource warnings are sent to out.
 */
public class ResourceManager
{
    /*
     * private constructor, class not instantiable
     */
    private ResourceManager()
    {}


    private static void warnNoResourceFound(String type, String id)
    {
        System.out.println("[WARNING] Resource not found : type " + type + ", id " + id);
    }


    private static final ArrayList pools = new ArrayList(4);


    public static void addResourcePool(ResourcePool pool)
    {
        if (!pools.contains(pool))
            pools.add(pool);
    }


    public static void addResourcePoolAsFirst(ResourcePool pool)
    {
        if (!pools.contains(pool))
            pools.add(0, pool);
    }


    private static Object fetchResource(String type, String id)
    {
        final Iterator iterator = pools.iterator();

        while (iterator.hasNext())
        {
            final ResourcePool pool = (ResourcePool)iterator.next();

            final Object object = pool.getResource(type, id);

            if (object != null)
                return object;
        }

        return null;
    }


    /**
     * Gets an typed icon loaded from some resource pool.
     */
    public static ImageIcon getIcon(String id)
    {
        return (ImageIcon)getResource(ResourcePool.ICON, id);
    }


    /**
     * Gets a typed font loaded from some resource pool.
     */
    public static Font getFont(String id)
    {
        return (Font)getResource(ResourcePool.FONT, id);
    }


    /**
     * Gets a typed texture loaded from some resource pool.
     */
    public static TexturePaint getTexture(String id)
    {
        return (TexturePaint)getResource(ResourcePool.TEXTURE, id);
    }


    /**
     * Gets a typed cursor loaded from some resource pool.
     */
    public static Cursor getCursor(String id)
    {
        return (Cursor)getResource(ResourcePool.CURSOR, id);
    }


    /**
     * <b>A resource description</b>.
     * @see ResourceManager#getResource
     */
    final static class Description
    {
        private String type, id;
        private int hashCode;


        public void set(String type, String id)
        {
            this.type = type;
            this.id = id;
            hashCode = type.hashCode() ^ id.hashCode();
        }


        public int hashCode()
        {
            return hashCode;
        }


        public boolean equals(Object o)
        {
            if (!(o instanceof Description))
                return false;

            final Description d = (Description)o;
            return type.equals(d.type) && id.equals(d.id);
        }


        public Description copy()
        {
            final Description d = new Description();

            d.type = type;
            d.id = id;
            d.hashCode = hashCode;

            return d;
        }
    }


    private static final Description description = new Description();


    /* init
     */
    static
    {
        final ClassLoader cl = ResourceManager.class.getClassLoader();

        final String imgPath = "torn/images";

        addResourcePool(new SimpleImageResourcePool(cl, imgPath));

        addResourcePool(new SimpleCursorResourcePool(cl, "torn/cursors",
                new SimpleCursorResourcePool.Entry[] {
                    new SimpleCursorResourcePool.Entry("HAND", "hand.gif", new Point(16, 8)),
                    new SimpleCursorResourcePool.Entry("HAND-DRAG", "hand-drag.gif", new Point(16, 8)),
                }));
    }


    private final static HashMap cache = new HashMap(301);


    /**
     * Fetches an object of the specified type.
     * Resources are fetched from the active resource pools.
     */
    public static synchronized Object getResource(String type, String id)
    {
        description.set(type, id);

        Object resource = cache.get(description);

        if (resource == null)
        {
            resource = fetchResource(type, id);

            if (resource == null)
            {
                warnNoResourceFound(type, id);
                resource = getDefaultResource(type);
            }

            cache.put(description.copy(), resource);
        }

        return resource;
    }


    // 
    // default resources
    // 


    private static final HashMap defaultResources = new HashMap(101);


    private static Font createDefaultFont()
    {
        return new Font("Lucida Bright", Font.PLAIN, 12);
    }


    private static ImageIcon createDefaultIcon()
    {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xd0d0d000);
        return new ImageIcon(image);
    }


    /**
     * Sets a default resource of the specified type.
     */
    public static synchronized void setDefaultResource(String type, Object defaultResource)
    {
        defaultResources.put(type, defaultResource);
    }

    /**
     * Gets a default resource of the specified type.
     */
    public static synchronized Object getDefaultResource(String type)
    {
        Object resource = defaultResources.get(type);

        if (resource == null)
        {
            if (type.equals(ResourcePool.ICON))
                resource = createDefaultIcon();
            if (type.equals(ResourcePool.FONT))
                resource = createDefaultFont();
            
            defaultResources.put(type, resource);
        }

        return resource;
    }
}
