/*
 * Builds HTML bug reports from exceptions by unwrapping nested causes. getSourceCause and
 * printStackTrace look for a cause the same way: by reflection they try getNestedException,
 * getTargetException and getException in that order, accepting a result only if it is a Throwable,
 * and then fall back to getCause. getStackTrace turns the whole chain into text, and
 * createBugReport escapes that text into a Report's preformatted section.
 */
package torn.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import torn.dynamic.Dynamic;
import torn.report.Report;

/** Generation of bug reports.
  */
public class BugReport {
  
  /** Returns deepest Throwable (tries getNestedException, getTargetException, getException and getCause).
    */
  public static Throwable getSourceCause(Throwable ex) {
    Throwable cause = (Throwable)Dynamic.tryInvoke(ex, "getNestedException", Throwable.class);
    if (cause == null) cause = (Throwable)Dynamic.tryInvoke(ex, "getTargetException", Throwable.class);
    if (cause == null) cause = (Throwable)Dynamic.tryInvoke(ex, "getException", Throwable.class);
    if (cause == null) cause = ex.getCause();
    // Recurses until no cause is found or an exception reports itself, so A wrapping B wrapping C
    // returns C.
    return (cause != null && cause != ex) ? getSourceCause(cause) : ex;
  }
  
  private static void printStackTrace(Throwable ex, PrintWriter out) {
    Throwable cause = (Throwable)Dynamic.tryInvoke(ex, "getNestedException", Throwable.class);
    if (cause == null) cause = (Throwable)Dynamic.tryInvoke(ex, "getTargetException", Throwable.class);
    if (cause == null) cause = (Throwable)Dynamic.tryInvoke(ex, "getException", Throwable.class);
    if (cause == null) cause = ex.getCause();
    // Recursing before printing puts the innermost trace first: for A wrapping B, B's full trace
    // appears, then "CAUSED BY: " and A's toString.
    if (cause != null && cause != ex) {
      printStackTrace(cause, out);
      out.println("CAUSED BY: " + ex.toString() + '\n');
    }
    else ex.printStackTrace(out);
  }
  
  /** Returns stack trace from Throwable as a string.
    * In case that theThrowable is a "wrapping" exception,
    * traverses all nestings.
    */
  public static String getStackTrace(Throwable ex) {
    StringWriter catcher = new StringWriter(1000);
    PrintWriter out = new PrintWriter(catcher);
    printStackTrace(ex, out);
    // Flushing pushes any buffered text into the StringWriter before its buffer is read.
    out.flush();
    return catcher.getBuffer().toString();
  }
  
  /** Returns simple HTML report.
    * Parameter <code>extraInfo</code> may contain some extra information to be printed in the summary,
    * for example environment, etc.
    */
  public static Report createBugReport(Throwable ex) {
    // A null extraInfo leaves out the extra-information section.
    return createBugReport(ex, null);
  }
  
  public static Report createBugReport(Throwable ex, String extraInfo) {
    Report report = new Report();
    report.open("Bug report, generated " + new Date());
    if (extraInfo != null) {
      report.writeln("<p><strong>Extra information</strong>");
      report.writeln("<p><pre>");
      report.writeln(escapeHtml(extraInfo));
      report.writeln("</pre>");
    }
    report.writeln("<p>");
    report.writeln("<strong>Stack trace</strong> :<br><br><pre>");
    // Escaping keeps characters such as < in exception messages from being read as markup.
    report.writeln(escapeHtml(getStackTrace(ex)));
    report.writeln("</pre>");
    report.close();
    return report;
  }  
  
  private static String escapeHtml(String s) {
    // The input must be non-null; "a<b" becomes "a&lt;b".
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
}
