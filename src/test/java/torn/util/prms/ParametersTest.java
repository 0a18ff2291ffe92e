/*
 * Registers system-property loaders with Parameters, each row holding a name, a type and either a
 * default or REQUIRED. It then checks the typed getters, defaults, and the exceptions for wrong
 * type, unknown name, unparsable text and a missing required value.
 */
package torn.util.prms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ParametersTest {

    @Test
    void systemParametersWithDefaultsAndTypes() {
        System.setProperty("prms.test.count", "12");
        // The loader's Boolean conversion is expected to read "YES" as true.
        System.setProperty("prms.test.flag", "YES");
        Parameters.registerParameterLoader(ParameterLoaders.systemParameterLoader(new Object[][] {
            {"prms.test.count", Integer.class, ParameterLoaders.REQUIRED},
            {"prms.test.flag", Boolean.class, Boolean.FALSE},
            {"prms.test.name", String.class, "none"},
        }));
        assertEquals(12, Parameters.getIntParameter("prms.test.count"));
        assertEquals(true, Parameters.getBooleanParameter("prms.test.flag"));
        // The property is unset, so the row's default "none" is returned.
        assertEquals("none", Parameters.getStringParameter("prms.test.name"));
        // A String getter on an Integer parameter is a bad request, and so is a name no loader
        // registered.
        assertThrows(BadParameterRequestException.class, () -> Parameters.getStringParameter("prms.test.count"));
        assertThrows(BadParameterRequestException.class, () -> Parameters.getParameter("prms.test.unknown"));
    }

    @Test
    void missingRequiredParameterAndWrongType() {
        // Properties and loaders stay registered across tests, so each test uses its own names.
        System.setProperty("prms.bad.count", "twelve");
        Parameters.registerParameterLoader(ParameterLoaders.systemParameterLoader(new Object[][] {
            {"prms.bad.count", Integer.class, null}}));
        // Text that cannot become an Integer fails with InvalidParameterException when the
        // parameter is read.
        assertThrows(InvalidParameterException.class, () -> Parameters.getParameter("prms.bad.count"));
        Parameters.registerParameterLoader(ParameterLoaders.systemParameterLoader(new Object[][] {
            {"prms.bad.required", String.class, ParameterLoaders.REQUIRED}}));
        // REQUIRED with no property set fails with MissingParameterException.
        assertThrows(MissingParameterException.class, () -> Parameters.getParameter("prms.bad.required"));
    }
}
