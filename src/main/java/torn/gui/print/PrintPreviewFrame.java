/*
 * Shows a print preview of a PrintableDocument in a scrollable Swing frame and lets the user zoom,
 * page through, drag-scroll, change the page format and print. setDocument paginates the document
 * with the current PageFormat, stores the page size in points and resets zoom and page. The inner
 * PreviewPane's updateScale turns that size into screen pixels, and its paint method draws each
 * visible page by calling the document's Printable on a clipped, scaled Graphics. The menu and
 * toolbar actions call setPage, setZoomIndex, attemptPageSetup and attemptPrintDocument, which
 * update the shared fields pageIndex, maxPageIndex, zoomIndex and multiPage and then revalidate
 * and repaint the pane.
 */
package torn.gui.print;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import torn.dynamic.MethodInvocation;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.frame.TornFrame;
import torn.util.CollectionUtils;
import torn.util.Property;
import torn.util.ResourceManager;

public class PrintPreviewFrame extends TornFrame {

    /**
     * Supplies every action name, hint and the default frame title; getBundle runs during class
     * initialization, so a missing bundle fails before any frame exists.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/text/print");

    /**
     * Accelerator keystrokes for the actions below, all taken with no modifier or with Ctrl.
     */
    private static final KeyStroke CTLR_S     = KeyStroke.getKeyStroke(KeyEvent.VK_S,KeyEvent.CTRL_MASK);
    private static final KeyStroke CTLR_A     = KeyStroke.getKeyStroke(KeyEvent.VK_A,KeyEvent.CTRL_MASK);
    private static final KeyStroke ESCAPE     = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
    private static final KeyStroke CTRL_P     = KeyStroke.getKeyStroke(KeyEvent.VK_P,KeyEvent.CTRL_MASK);
    private static final KeyStroke PAGE_UP    = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0);
    private static final KeyStroke PAGE_DOWN  = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0);
    private static final KeyStroke END        = KeyStroke.getKeyStroke(KeyEvent.VK_END,0);
    private static final KeyStroke HOME       = KeyStroke.getKeyStroke(KeyEvent.VK_HOME,0);
    private static final KeyStroke CTLR_MINUS = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,KeyEvent.CTRL_MASK);
    private static final KeyStroke CTLR_PLUS  = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,KeyEvent.CTRL_MASK);

    // Actions ............................................................................

    private final Action action_viewType = new ExtendedAction(bundle.getString("multiPageAction.name")) {
        public void actionPerformed(ActionEvent e) {
            // setMultiPageView also swaps this action's name between the multi-page and
            // single-page labels, so the menu item always names the view it will switch to.
            setMultiPageView(!multiPage);
        }
    };

    /**
     * The close behaviour is given only as the method name string "close" on this frame, so
     * renaming close() would also mean changing this string.
     */
    private final Action action_close = new GenericAction(
            bundle.getString("closeAction.name"),
            new Property("ShortDescription", bundle.getString("closeAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/close.gif")),
            new Property(Action.ACCELERATOR_KEY, ESCAPE),
            new MethodInvocation(this, "close")
    );

    private final Action action_print = new ExtendedAction(
            bundle.getString("printAction.name"),
            new Property("ShortDescription", bundle.getString("printAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/print.gif")),
            new Property(Action.ACCELERATOR_KEY, CTRL_P)
    ) {
        public void actionPerformed(ActionEvent e) {
            attemptPrintDocument();
        }
    };

    private final Action action_pageSetup = new ExtendedAction(
            bundle.getString("pageSetupAction.name"),
            new Property("ShortDescription", bundle.getString("pageSetupAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/page-setup.gif"))
    ) {
        public void actionPerformed(ActionEvent e) {
            attemptPageSetup();
        }
    };

    private final Action action_nextPage = new ExtendedAction(
            bundle.getString("nextPageAction.name"),
            new Property("ShortDescription", bundle.getString("nextPageAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/page-next.gif")),
            new Property(Action.ACCELERATOR_KEY, PAGE_DOWN)
    ) {
        public void actionPerformed(ActionEvent e) {
            // setPage ignores indexes past maxPageIndex, so this is a no-op on the last page even
            // before the action is disabled.
            setPage(pageIndex + 1);
        }
    };

    private final Action action_previousPage = new ExtendedAction(
            bundle.getString("previousPageAction.name"),
            new Property("ShortDescription", bundle.getString("previousPageAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/page-previous.gif")),
            new Property(Action.ACCELERATOR_KEY, PAGE_UP)
    ) {
        public void actionPerformed(ActionEvent e) {
            setPage(pageIndex - 1);
        }
    };

    private final Action action_lastPage = new ExtendedAction(
            bundle.getString("lastPageAction.name"),
            new Property("ShortDescription", bundle.getString("lastPageAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/page-last.gif")),
            new Property(Action.ACCELERATOR_KEY, END)
    ) {
        public void actionPerformed(ActionEvent e) {
            // With no document maxPageIndex is 0, so this and the other paging actions reduce to
            // no-ops through setPage's range check.
            setPage(maxPageIndex);
        }
    };

    private final Action action_firstPage = new ExtendedAction(
            bundle.getString("firstPageAction.name"),
            new Property("ShortDescription", bundle.getString("firstPageAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/page-first.gif")),
            new Property(Action.ACCELERATOR_KEY, HOME)
    ) {
        public void actionPerformed(ActionEvent e) {
            setPage(0);
        }
    };

    private final Action action_zoomOut = new ExtendedAction(
            bundle.getString("zoomOutAction.name"),
            new Property("ShortDescription", bundle.getString("zoomOutAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/zoom-out.gif")),
            new Property(Action.ACCELERATOR_KEY, CTLR_MINUS)
    ) {
        public void actionPerformed(ActionEvent e) {
            zoomOut();
        }
    };

    private final Action action_zoomIn = new ExtendedAction(
            bundle.getString("zoomInAction.name"),
            new Property("ShortDescription", bundle.getString("zoomInAction.hint")),
            new Property(Action.SMALL_ICON, ResourceManager.getIcon("print/zoom-in.gif")),
            new Property(Action.ACCELERATOR_KEY, CTLR_PLUS)
    ) {
        public void actionPerformed(ActionEvent e) {
            zoomIn();
        }
    };

    // Zoom .....................................................................................

    private int   unscaled_pageWidth,
                unscaled_pageHeight;

    /**
     * Zoom steps in ascending order; zoomIn and zoomOut move one step, and setZoomFactor snaps any
     * requested factor to the nearest entry.
     */
    private static final double[] zoomFactors = {
            0.25, 0.50, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0
    };

    /**
     * Index 3 selects 1.0, that is 100%; setDocument returns to it for every new document.
     */
    private static final int DEFAULT_ZOOM_INDEX = 3;

    private int zoomIndex = DEFAULT_ZOOM_INDEX;

    /**
     * Horizontal space in pixels between pages in multi-page view; it is not scaled by zoom and is
     * used consistently by layout, painting and setPage's scroll position.
     */
    private int gap = 10;

    private PrintableDocument document;
    /**
     * One job is shared by page setup and printing, so the format chosen in the page dialog is the
     * one handed to the print dialog.
     */
    private PrinterJob printerJob = PrinterJob.getPrinterJob();
    private PageFormat pageFormat = printerJob.defaultPage();
    private String documentName = null;

    private final PreviewPane previewPane = new PreviewPane();
    private final JViewport viewport = new JViewport();
    private final JScrollPane previewScroller;

    private String frameTitle;

    /**
     * pageIndex is the page shown in single-page view; maxPageIndex is page count minus one, and 0
     * when no document is set.
     */
    private int pageIndex = 0;
    private int maxPageIndex = 0;
    private boolean multiPage = false;

    public PrintPreviewFrame() {
        this(null,null);
    }

    public PrintPreviewFrame(String title) {
        this(title,null);
    }

    /**
     * A null title falls back to the bundle's default. super("") only sets a placeholder, because
     * updateTitle builds the real title from frameTitle, document name and zoom. Non-null
     * extraActions are appended to the toolbar after a separator.
     */
    public PrintPreviewFrame(String title,Action[] extraActions) {
        super("");
        frameTitle = (title == null) ? bundle.getString("previewFrame.title") : title;
        setIconImage(ResourceManager.getIcon("print/print16.gif").getImage());
        setJMenuBar(createMenuBar());
        setToolBar(createToolBar(extraActions));
        previewScroller = createPreviewScroller();
        setContentPane(previewScroller);
    }

    public void setUseBackingStore(boolean value) {
        // Backing-store mode keeps an offscreen copy of the view, while blit mode copies screen
        // areas when scrolling; the constructor starts in blit mode.
        previewScroller.getViewport().setScrollMode(value ? JViewport.BACKINGSTORE_SCROLL_MODE
                                                          : JViewport.BLIT_SCROLL_MODE);
    }

    private JScrollPane createPreviewScroller() {
        MouseHandler mouseHandler = new MouseHandler();

        previewPane.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        // The listeners sit on the viewport, not the pane, so mouse points arrive in viewport
        // coordinates and MouseHandler compares them with the pane's location inside the viewport.
        viewport.addMouseMotionListener(mouseHandler);
        viewport.addMouseListener(mouseHandler);

        viewport.setView(previewPane);
        viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);

        JScrollPane scroller = new JScrollPane();
        scroller.setViewport(viewport);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        return scroller;
    }

    public void setDocument(String name,PrintableDocument newDocument) {
        // A null document clears state without throwing, and paint then only fills the background.
        if (newDocument == null) {
            document = null;
            documentName = null;
            maxPageIndex = 0;
        } else {
            document = newDocument;
            // Pagination must happen before getPageCount is read, because the count depends on the
            // page format.
            newDocument.paginate(pageFormat);

            // Page size in points (1/72 inch), truncated to whole points; updateScale converts it
            // to pixels.
            unscaled_pageWidth  = (int)pageFormat.getWidth();
            unscaled_pageHeight = (int)pageFormat.getHeight();

            maxPageIndex = newDocument.getPageCount() - 1;
            // A document with no pages is rejected, though document has already been replaced at
            // this point.
            if (maxPageIndex < 0) throw new RuntimeException("pageCount = " + (maxPageIndex + 1));

            documentName = name;
            updateTitle();

            zoomIndex = DEFAULT_ZOOM_INDEX;

            // setPage returns early when the index equals pageIndex. Forcing -1 first makes
            // setPage(0) always recompute the paging actions. For example, moving from a one-page
            // document to a three-page one would otherwise leave "next" disabled.
            pageIndex = -1;
            setPage(0);
        }
        // Runs after zoomIndex and the page size are reset, so the pane's pixel size matches the
        // new document.
        previewPane.updateScale();
        previewPane.revalidate();
        previewPane.repaint();
    }

    protected void attemptPageSetup() {
        if (document != null) {
            // pageDialog returns the same PageFormat object when the user cancels, so the identity
            // test below skips re-pagination on cancel.
            PageFormat newPageFormat = printerJob.pageDialog(pageFormat);
            if (pageFormat != newPageFormat) {
                pageFormat = newPageFormat;
                document.paginate(pageFormat);

                unscaled_pageWidth  = (int)pageFormat.getWidth();
                unscaled_pageHeight = (int)pageFormat.getHeight();

                int pageCount = document.getPageCount();
                // A format that leaves the document with no pages throws here, after pageFormat
                // has already been replaced.
                if (pageCount <= 0) throw new RuntimeException("pageCount = " + pageCount);
                if (pageCount != maxPageIndex + 1) {
                    maxPageIndex = pageCount - 1;
                    // Clamp the current page when the new format yields fewer pages, so paint
                    // never asks for a page past the end.
                    if (pageIndex > maxPageIndex) {
                        pageIndex = maxPageIndex;
                    }
                }
                previewPane.updateScale();
                previewPane.revalidate();
                previewPane.repaint();
            }
        }
    }

    protected void attemptPrintDocument() {
        if (document != null) {
            // The printable and format must be set on the job before printDialog, which returns
            // false when the user cancels.
            printerJob.setPrintable(document.getPrintable(),pageFormat);
            if (printerJob.printDialog()) {
                printDocument();
            }
        }
    }

    protected void printDocument() {
        // Printing is handed to PrintUtils together with this frame and the job prepared in
        // attemptPrintDocument.
        PrintUtils.printAsynchronously(this,printerJob);
    }

    protected void setPage(int newPageIndex) {
        // Out-of-range or unchanged indexes are ignored, so nothing is repainted for them.
        if (newPageIndex < 0 || newPageIndex == pageIndex || newPageIndex > maxPageIndex) return;
        pageIndex = newPageIndex;
        action_nextPage.setEnabled(newPageIndex != maxPageIndex);
        action_lastPage.setEnabled(newPageIndex != maxPageIndex);
        action_firstPage.setEnabled(newPageIndex != 0);
        action_previousPage.setEnabled(newPageIndex != 0);
        if (multiPage) {
            // Multi-page view scrolls so that the chosen page starts at the left edge. For
            // example, a scaled width of 816 px and a gap of 10 put page 2 at x = 2 * 826 = 1652.
            double width = previewPane.scaled_pageWidth + gap;
            viewport.setViewPosition(new Point((int)(pageIndex * width),0));
        }
        previewPane.revalidate();
        previewPane.repaint();
    }

    public void setMultiPageView(boolean value) {
        // Switching the view changes only layout and the label; the scroll position is left as it
        // was.
        if (multiPage != value) {
            multiPage = value;
            action_viewType.putValue(Action.NAME,
                    bundle.getString(multiPage ? "singlePageAction.name" : "multiPageAction.name"));
            previewPane.revalidate();
            previewPane.repaint();
        }
    }

    public boolean isMultiPageView() {
        return multiPage;
    }

    private JMenuBar createMenuBar() {
        return GUIUtils.createMenuBar(new Object[] {
                new Object[] { // Print .............................................
                        bundle.getString("menuPrint.name"),
                        action_pageSetup,
                        action_print,
                        "-",
                        action_close
                },
                new Object[] { // View ..............................................
                        bundle.getString("menuView.name"),
                        action_firstPage,
                        action_previousPage,
                        action_nextPage,
                        action_lastPage,
                        "-",
                        action_zoomIn,
                        action_zoomOut,
                        "-",
                        action_viewType
                }
        });
    }

    private JToolBar createToolBar(Action[] extraActions) {
        Object[] basicActions = new Object[] {
                action_pageSetup,
                action_print,
                "-",
                action_firstPage,
                action_previousPage,
                action_nextPage,
                action_lastPage,
                "-",
                action_zoomIn,
                action_zoomOut
        };

        // With extra actions the toolbar becomes the basic actions, a "-" separator, then the
        // extras.
        return GUIUtils.createToolBar(extraActions == null ? basicActions
                : CollectionUtils.join(basicActions,new Object[]{"-"},extraActions));
    }

    private void updateTitle() {
        // For example, frameTitle "Preview", document "report" and zoom 1.5 give "Preview - report
        // [150%]"; without a document the name part is omitted.
        super.setTitle(frameTitle
                + (documentName != null ? " - " + documentName : "")
                + " [" + (int)(zoomFactors[zoomIndex] * 100) + "%]");
    }

    public void show() {
        // The title is rebuilt each time the frame is shown, so it reflects the current document
        // and zoom.
        updateTitle();
        super.show();
    }

    public void close() {
        // Drops the document so a closed frame does not keep it or its name.
        document = null;
        documentName = null;
        super.close();
    }

    // Zoom .................................................................................

    public double setZoomFactor(double zoom) {
        // A negative factor is mirrored, so -2 behaves like 2.
        if (zoom < 0) zoom *= -1;
        int index = -1;
        double delta = -1;
        // Scanning from the largest factor with a strict comparison makes ties go to the larger
        // step. For example, 0.625 is 0.125 from both 0.75 and 0.5 and resolves to 0.75; 2.4
        // resolves to 2.0. The first pass always wins through the -1 sentinel.
        for (int i = zoomFactors.length - 1; i >= 0; i--) {
            double temp = Math.abs(zoomFactors[i] - zoom);
            if (delta == -1 || delta > temp) {
                delta = temp;
                index = i;
            }
        }
        setZoomIndex(index);
        // Returns the factor actually applied, not the one requested.
        return zoomFactors[index];
    }

    protected void zoomIn() {
        setZoomIndex(zoomIndex + 1);
    }

    protected void zoomOut() {
        setZoomIndex(zoomIndex - 1);
    }

    private void setZoomIndex(int index) {
        // Indexes outside zoomFactors are ignored, so zoomIn at 4.0 and zoomOut at 0.25 do
        // nothing.
        if (index >= 0 && index <= zoomFactors.length - 1) {
            zoomIndex = index;
            previewPane.updateScale();
            previewPane.revalidate();
            previewPane.repaint();

            action_zoomOut.setEnabled(zoomIndex > 0);
            action_zoomIn.setEnabled(zoomIndex < zoomFactors.length - 1);

            updateTitle();
        }
    }

    // Preview pane .................................................................................

    private class PreviewPane extends JComponent implements Scrollable {

        /**
         * Pixels per inch used to turn points into pixels.
         */
        private final int screenResolution;
        private double scale;
        private AffineTransform scaleTransform;
        private int scaled_pageWidth;
        private int scaled_pageHeight;

        PreviewPane() {
            int screenResolution;
            // A reported 120 dpi is treated as 96, so 100% zoom then draws 96/72 pixels per point.
            if ((screenResolution = getToolkit().getScreenResolution()) == 120) {
                screenResolution = 96;
            }
            this.screenResolution = screenResolution;
            setOpaque(true);
            // This runs while the outer fields are still being initialized. zoomIndex is declared
            // above previewPane, so it is already set, and the page size is still 0, which gives a
            // 0x0 page until a document is set.
            updateScale();
        }

        /**
         * The pane has no children, so there is nothing to lay out.
         */
        public void doLayout() {
        }

        public void paint(Graphics g) {
            Insets insets;
            int i;

            // With no document only the clipped area is filled with the background.
            if (document == null) {
                g.setColor(getBackground());
                Rectangle clip = g.getClipBounds();
                g.fillRect(clip.x,clip.y,clip.width,clip.height);
                return;
            }

            insets = getInsets();
            final Rectangle clip = g.getClipBounds();

            // clear the background around the page(s) unless the page covers the whole clip
            if (!new Rectangle(insets.left,insets.top,scaled_pageWidth,scaled_pageHeight).contains(clip)) {
                g.setColor(getBackground());
                // These four strips cover the areas above, left of, below and right of the first
                // page; in multi-page view the right strip is partly overpainted by the later
                // pages.
                g.fillRect(clip.x,0,clip.width,insets.top);
                g.fillRect(0,clip.y,insets.left,clip.height);
                g.fillRect(clip.x,scaled_pageHeight + insets.top,
                        clip.width,getHeight() - (scaled_pageHeight + insets.top));
                g.fillRect(scaled_pageWidth + insets.left,clip.y,
                        getWidth() - (scaled_pageWidth + insets.left),clip.height);

                // Fills each gap between pages 1 to maxPageIndex so stale pixels don't show
                // between pages.
                if (multiPage) {
                    i = 1;
                    int x = scaled_pageWidth + gap;
                    while (i <= maxPageIndex) {
                        g.fillRect(x,insets.top,gap,getHeight() - (insets.top + insets.bottom));
                        i++;
                        x += scaled_pageWidth + gap;
                    }
                }
            }

            Graphics pageG;
            try {
                document.getPageCount();
                if (multiPage) {
                    // Only pages that intersect the clip are printed. For example, a width of 816,
                    // a gap of 10 and a clip from x 1000 to 1500 give pages 1 to 1, since 1000/826
                    // and 1500/826 both truncate to 1.
                    int firstPage = clip.x/(scaled_pageWidth + gap);
                    int lastPage = (clip.x + clip.width)/(scaled_pageWidth + gap);
                    i = firstPage;

                    int x = firstPage * (scaled_pageWidth + gap);
                    while (i <= lastPage) {
                        // create translates the origin to the page corner and clips to the page,
                        // and the scale transform then maps the Printable's points to pixels.
                        pageG = g.create(x + insets.left,insets.top,scaled_pageWidth,scaled_pageHeight);
                        if (scaleTransform != null) {
                            ((Graphics2D)pageG).transform(scaleTransform);
                        }
                        document.getPrintable().print(pageG,pageFormat,i);
                        pageG.dispose();
                        i++;
                        x += scaled_pageWidth + gap;
                    }
                } else {
                    pageG = g.create(insets.left,insets.top,scaled_pageWidth,scaled_pageHeight);
                    if (scaleTransform != null) {
                        ((Graphics2D)pageG).transform(scaleTransform);
                    }
                    document.getPrintable().print(pageG,pageFormat,pageIndex);
                    pageG.dispose();
                }
            } catch (PrinterException ex) {
            }
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public Dimension getPreferredSize() {
            Insets insets = getInsets();
            // Multi-page width is n pages plus n-1 gaps. For example, 3 pages of 816 px give 826 *
            // 2 + 816 = 2468, plus the 8 px of the 4-pixel border.
            return new Dimension((multiPage ? (scaled_pageWidth + gap) * maxPageIndex + scaled_pageWidth : scaled_pageWidth) + insets.left + insets.right,
                    scaled_pageHeight + insets.top + insets.bottom);
        }

        public void updateScale() {
            // Combines zoom with screen dpi over the 72-point inch. At 96 dpi and 150% zoom, scale
            // is 1.5 * 96/72 = 2.0, so a 612x792-point page becomes 1224x1584 px.
            scale = zoomFactors[zoomIndex] * screenResolution/(double)72; // Dpi/Dpi
            // The transform is null only when scale is exactly 1, and paint then skips
            // transforming.
            scaleTransform = (scale == 1 ? null : AffineTransform.getScaleInstance(scale,scale));
            scaled_pageWidth  = (int)(unscaled_pageWidth * scale);
            scaled_pageHeight = (int)(unscaled_pageHeight * scale);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect,int orientation,int direction) {
            // Both orientations scroll 20 px per block, and getScrollableUnitIncrement returns the
            // same value.
            return orientation == SwingUtilities.VERTICAL ? 20 : 20;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect,int orientation,int direction) {
            return getScrollableBlockIncrement(visibleRect,orientation,direction);
        }

        /**
         * The pane never stretches to the viewport, so it keeps its preferred size and scroll bars
         * appear when it is larger.
         */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        public boolean getScrollableTracksViewportWidth() {
            return false;
        }
    }

    /**
     * Hover shows an open hand over a draggable pane, and dragging shows a closed hand. setCursor
     * inside MouseHandler sets the cursor on the whole frame.
     */
    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor HOVER_CURSOR = ResourceManager.getCursor("HAND");
    private static final Cursor DRAG_CURSOR = ResourceManager.getCursor("HAND-DRAG");

    /**
     * Pans the view by dragging with the left button. mouseMoved records an anchor (mouse point
     * and view position), mousePressed arms the drag, and mouseDragged offsets the anchored view
     * position by the mouse movement since the anchor.
     */
    private final class MouseHandler implements MouseListener, MouseMotionListener {

        private Point originalMousePos;
        private Point originalViewPos;
        private boolean canDrag = false;
        private boolean isLeftButtonPressed = false;

        public void mouseDragged(MouseEvent e) {
            if (canDrag && isLeftButtonPressed) {
                Point newMousePos = e.getPoint();
                Dimension viewportSize = viewport.getSize();
                // The view size is capped at the pane's maximum size before it is used as the
                // scroll limit.
                Dimension viewSize = PrintPreviewFrame.min(previewPane.getSize(),previewPane.getMaximumSize());
                // Moving the mouse right scrolls the view left. For example, an anchor at view x
                // 300 and a drag of 50 px right gives view x 250.
                Point newViewPos = new Point(originalViewPos.x - (newMousePos.x - originalMousePos.x),
                        originalViewPos.y - (newMousePos.y - originalMousePos.y));
                // Clamping to the far edge before clamping to 0 means a view smaller than the
                // viewport ends at 0, not at a negative position.
                newViewPos.x = Math.min(newViewPos.x,viewSize.width - viewportSize.width);
                newViewPos.x = Math.max(newViewPos.x,0);
                newViewPos.y = Math.min(newViewPos.y,viewSize.height - viewportSize.height);
                newViewPos.y = Math.max(newViewPos.y,0);
                viewport.setViewPosition(newViewPos);
                // originalMousePos is not updated here, because dragging raises no mouseMoved
                // events and every step stays relative to the anchor taken before the press.
                canDrag = canDrag(newMousePos);
                setCursor(canDrag ? DRAG_CURSOR : DEFAULT_CURSOR);
            }
        }

        public void mouseMoved(MouseEvent e) {
            originalMousePos = e.getPoint();
            originalViewPos = viewport.getViewPosition();
            canDrag = canDrag(originalMousePos);
            setCursor(canDrag ? HOVER_CURSOR : DEFAULT_CURSOR);
        }

        private boolean canDrag(Point mousePos) {
            // Before any mouseMoved the anchor is null, so dragging stays off.
            if (mousePos == null) return false;
            Point viewLocation = previewPane.getLocation();
            Dimension viewportSize = viewport.getSize();
            Dimension viewSize = previewPane.getSize();
            // A pane that fits in the viewport in both directions has nothing to scroll.
            if (viewSize.width <= viewportSize.width && viewSize.height <= viewportSize.height) return false;
            // Inside a viewport the pane's location is the negated view position, so these bounds
            // give where the pane lies in viewport coordinates, which is the space mouse points
            // use.
            Rectangle bounds = new Rectangle(viewLocation,PrintPreviewFrame.min(viewSize,previewPane.getMaximumSize()));
            return bounds.contains(mousePos);
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            // Only a left press over a draggable pane starts a drag; other buttons leave the state
            // unchanged.
            if (canDrag && SwingUtilities.isLeftMouseButton(e)) {
                isLeftButtonPressed = true;
                setCursor(DRAG_CURSOR);
            }
        }

        public void mouseReleased(MouseEvent e) {
            // Resets only a drag this handler started, and restores the hover cursor.
            if (canDrag && isLeftButtonPressed && SwingUtilities.isLeftMouseButton(e)) {
                isLeftButtonPressed = false;
                setCursor(HOVER_CURSOR);
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
            // Leaving the viewport resets the cursor but leaves isLeftButtonPressed as it was.
            setCursor(DEFAULT_CURSOR);
        }
    }

    /**
     * Takes the smaller width and the smaller height separately, so the result may match neither
     * argument.
     */
    private static Dimension min(Dimension a,Dimension b) {
        return new Dimension(Math.min(a.width,b.width),Math.min(a.height,b.height));
    }
}
