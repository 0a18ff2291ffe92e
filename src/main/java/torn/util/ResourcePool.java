package torn.util;

/**
 * <b>A resource pool</b>.
 * Hook for getting different types of resources
 * ({@link javax.swing.ImageIcon}, {@link java.awt.Font},
 * {@link java.awt.Cursor}).
 */
public interface ResourcePool
{
    public static String ICON = "Icon";
    public static String FONT = "Font";
    public static String TEXTURE = "Texture";
    public static String CURSOR = "Cursor";


    /**
     * Gets a object of the specified type.
     * The type of the resource is designed to differ fonts from
     * icons and so on, in lookups.
     */
    public Object getResource(String type, String id);
}
