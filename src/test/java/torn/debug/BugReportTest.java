/*
 * Checks the HTML bug report built from an exception. It checks that the deepest cause is found
 * through wrapping exceptions and is listed before its wrappers, that extra text appears in a pre
 * block, and that the message is HTML-escaped.
 */
package torn.debug;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

class BugReportTest {
    @Test
    void reportShowsTheDeepestCauseFirstAndTheExtraInformation() {
        IllegalStateException source = new IllegalStateException("source");
        // The source sits two links deep, behind an InvocationTargetException, so getSourceCause
        // has to follow both.
        RuntimeException ex = new RuntimeException("outer", new InvocationTargetException(source));
        assertSame(source, BugReport.getSourceCause(ex));

        String html = BugReport.createBugReport(ex, "java 17").getText();
        assertTrue(html.startsWith("<html>"), html);
        assertTrue(html.trim().endsWith("</html>"), html);
        assertTrue(html.contains("<pre>\njava 17\n</pre>"), html);
        // A position above 0, not just at or above 0, is required because the text begins with the
        // html tag.
        int sourceAt = html.indexOf("java.lang.IllegalStateException: source");
        int outerAt = html.indexOf("CAUSED BY: java.lang.RuntimeException: outer");
        assertTrue(sourceAt > 0 && outerAt > sourceAt, html);
    }

    @Test
    void reportShowsTheStackTraceAsText() {
        String html = BugReport.createBugReport(new IllegalStateException("size < 0")).getText();
        // The < in the message must come out as &lt;.
        assertTrue(html.contains("java.lang.IllegalStateException: size &lt; 0"), html);
    }
}
