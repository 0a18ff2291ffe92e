package torn.gui.print;

import java.awt.print.PageFormat;
import java.awt.print.Printable;

public interface PrintableDocument {

    public void paginate(PageFormat pageFormat);

    public int getPageCount();

    /**
      * You may use this print method to implement your own thread(s).
      */

    public Printable getPrintable();
}
