package torn.report;

/** A simple HTML report, written line by line between open and close.
  */
public class Report {
  
  private final StringBuffer text = new StringBuffer();
  
  /** Starts the document; the title is both its title and its heading.
    */
  public void open(String title) {
    writeln("<html><head><title>" + title + "</title></head>");
    writeln("<body><h1>" + title + "</h1>");
  }
  
  /** Appends a line of HTML.
    */
  public void writeln(String html) {
    text.append(html).append('\n');
  }
  
  public void close() {
    writeln("</body></html>");
  }
  
  /** Returns the HTML text written so far.
    */
  public String getText() {
    return text.toString();
  }
}
