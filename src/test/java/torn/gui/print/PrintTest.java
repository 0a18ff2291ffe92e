/*
 * Tests the print preview frame and background printing with a two-page document whose Printable
 * records each page index it renders. The preview test drives the frame's menus by item text,
 * paints the view into an image and closes the frame. The printing test sends a PrinterJob to a
 * PostScript stream service writing a temporary file, then checks the file and the pages printed.
 */
package torn.gui.print;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.print.StreamPrintServiceFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JViewport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;

/** Print preview and printing to a PostScript stream print service. */
class PrintTest {

    /**
     * Page indexes in render order, shared by the preview and print tests.
     */
    final List<Integer> printedPages = new ArrayList<>();

    /**
     * Always two pages; paginate has nothing to lay out.
     */
    final PrintableDocument document = new PrintableDocument() {
        public void paginate(PageFormat pageFormat) {
        }

        public int getPageCount() {
            return 2;
        }

        public Printable getPrintable() {
            return (g, format, page) -> {
                // Only indexes 0 and 1 exist; NO_SUCH_PAGE for index 2 or more tells the printing
                // system the document is done.
                if (page >= 2)
                    return Printable.NO_SUCH_PAGE;
                printedPages.add(page);
                g.drawString("page " + (page + 1), 100, 100);
                return Printable.PAGE_EXISTS;
            };
        }
    };

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    /**
     * Clicks every menu item with that text in any menu of the bar; doClick(0) skips the
     * pressed-look delay.
     */
    static void click(PrintPreviewFrame frame, String menuItem) {
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
            for (java.awt.Component c : frame.getJMenuBar().getMenu(m).getMenuComponents())
                if (c instanceof JMenuItem && menuItem.equals(((JMenuItem)c).getText()))
                    ((AbstractButton)c).doClick(0);
    }

    @Test
    void previewShowsPagesAndCloses() throws Exception {
        PrintPreviewFrame frame = Swing.call(() -> {
            PrintPreviewFrame f = new PrintPreviewFrame("Preview", null);
            f.setDocument("doc", document);
            f.pack();
            f.show();
            return f;
        });
        Swing.waitFor(frame::isShowing);
        Swing.run(() -> {
            // The title shows the document name and zoom; one Zoom in is expected to go from 100%
            // to 150%.
            assertEquals("Preview - doc [100%]", frame.getTitle());
            assertNotNull(Swing.find(frame.getRootPane(), javax.swing.JToolBar.class));
            click(frame, "Next page");
            click(frame, "Zoom in");
            assertEquals("Preview - doc [150%]", frame.getTitle());
            JViewport viewport = Swing.find(frame.getContentPane(), JViewport.class);
            // Painting the view into an image makes the preview call the Printable; after Next
            // page the last page rendered must be index 1, the second page.
            BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setClip(0, 0, 50, 50);
            viewport.getView().paint(g);
            assertEquals(Integer.valueOf(1), printedPages.get(printedPages.size() - 1));
            click(frame, "Close");
            // Close is expected to dispose the frame, which leaves it not displayable.
            assertFalse(frame.isDisplayable());
        });
    }

    @Test
    void printsInTheBackground() throws Exception {
        File file = File.createTempFile("torn", ".ps");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // The first PostScript stream service the runtime offers is used, writing into the
            // file stream.
            StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(factories[0].getPrintService(out));
            job.setPrintable(document.getPrintable());
            Swing.run(() -> PrintUtils.printAsynchronously(null, job));
            // The end of printing is taken as the moment no showing JDialog holds a JLabel; the
            // stream stays open until then.
            Swing.waitFor(() -> Swing.find(dialogOrNull(), javax.swing.JLabel.class) == null);
        }
        // ISO-8859-1 maps each byte to one character, so any output decodes; PostScript output
        // starts with %!PS.
        String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // On failure the message shows up to the first 20 characters written.
        assertTrue(text.startsWith("%!PS"), text.substring(0, Math.min(20, text.length())));
        assertTrue(printedPages.contains(1));
    }

    /**
     * The first showing JDialog, or null if none shows.
     */
    static JDialog dialogOrNull() {
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog)w;
        return null;
    }
}
