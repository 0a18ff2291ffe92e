/*
 * Loads three Version classes straight from the built jar through a separate class loader. It then
 * checks the specification, the build number and the compatibility answers that each class
 * reports.
 */
package torn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/** Runs the Version classes from the built jar, in a loader of their own, so that
  * their packages are defined from the jar's manifest. */
class VersionIT {
    /**
     * Calls a public static method by reflection: with no arguments it looks up the no-argument
     * method, otherwise a method with one int parameter, so each call here passes at most one int.
     */
    static Object call(ClassLoader loader, String className, String method, Object... args) throws Exception {
        Class type = Class.forName(className, true, loader);
        Method m = args.length == 0 ? type.getMethod(method) : type.getMethod(method, int.class);
        return m.invoke(null, args);
    }

    @Test
    void theThreeVersionClassesReportAndCheckTheJarsVersion() throws Exception {
        // The code source of Version must be a jar, as the assertion below requires; classes from
        // a plain directory would not carry the jar manifest that the package data comes from.
        URL jar = Version.class.getProtectionDomain().getCodeSource().getLocation();
        assertEquals(true, jar.getPath().endsWith(".jar"), jar.toString());
        // With a null parent, the loader defines its own copies of the classes from the jar
        // instead of reusing those already loaded by the test.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar }, null)) {
            assertEquals("7.0", call(loader, "torn.Version", "getLibrarySpecification"));
            assertEquals("150", call(loader, "torn.Version", "getLibraryBuildNumber"));
            // torn.Version accepts exactly 150: both 149 and 151 are refused.
            assertEquals(true, call(loader, "torn.Version", "isCompatibleWith", 150));
            assertEquals(false, call(loader, "torn.Version", "isCompatibleWith", 149));
            assertEquals(false, call(loader, "torn.Version", "isCompatibleWith", 151));

            assertEquals("150", call(loader, "torn.editor.Version", "getLibraryBuildNumber"));
            // The editor and prefs classes answer differently: the editor accepts 65 but not 64,
            // and prefs accepts 1 but not 151.
            assertEquals(true, call(loader, "torn.editor.Version", "isCompatibleWith", 65));
            assertEquals(false, call(loader, "torn.editor.Version", "isCompatibleWith", 64));

            assertEquals("7.0", call(loader, "torn.prefs.Version", "getLibrarySpecification"));
            assertEquals(true, call(loader, "torn.prefs.Version", "isCompatibleWith", 1));
            assertEquals(false, call(loader, "torn.prefs.Version", "isCompatibleWith", 151));
        }
    }
}
