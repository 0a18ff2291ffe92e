/*
 * Writes a 3x2 GIF into a temp directory under "u8", exposes it through a class loader and
 * registers image and cursor pools for it. It then checks icon lookup and caching, and the
 * defaults returned for a missing icon, cursor and font.
 */
package torn.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

/** Icons, cursors and fonts from resource pools, with defaults for missing ones. */
class ResourceManagerTest {

    @Test
    void resourcesComeFromThePoolsOrDefaults() throws Exception {
        Path dir = Files.createTempDirectory("torn");
        File images = new File(dir.toFile(), "u8");
        images.mkdir();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", new File(images, "u8.gif"));
        // A null parent leaves the temp directory as the loader's only source.
        ClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null);
        ResourceManager.addResourcePoolAsFirst(new SimpleImageResourcePool(loader, "/u8"));
        // The entry maps cursor name "U8" to the image file with hotspot (1, 1).
        ResourceManager.addResourcePool(new SimpleCursorResourcePool(loader, "u8",
            new SimpleCursorResourcePool.Entry[] {new SimpleCursorResourcePool.Entry("U8", "u8.gif", new Point(1, 1))}));

        ImageIcon icon = ResourceManager.getIcon("u8.gif");
        assertEquals(3, icon.getIconWidth());
        assertSame(icon, ResourceManager.getIcon("u8.gif"));          // cached
        // A missing icon gives a 1-pixel-wide default rather than null, while a missing cursor
        // gives null until a default cursor is set.
        assertEquals(1, ResourceManager.getIcon("missing-u8.gif").getIconWidth());
        assertEquals("U8", ResourceManager.getCursor("U8").getName());
        assertNull(ResourceManager.getCursor("missing-u8"));

        Font font = ResourceManager.getFont("missing-u8");
        assertEquals(12, font.getSize());
        Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        // ResourceManager state is global, so the finally clears the default cursor for later
        // tests.
        ResourceManager.setDefaultResource(ResourcePool.CURSOR, wait);
        try {
            assertSame(wait, ResourceManager.getCursor("another-missing-u8"));
        } finally {
            ResourceManager.setDefaultResource(ResourcePool.CURSOR, null);
        }
    }
}
