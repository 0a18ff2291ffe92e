/*
 * Reads the torn.prefs package's specification and implementation versions once at class load,
 * prints them, and exposes them for display and checks. isCompatibleWith treats the implementation
 * version as an integer build number and tests it against a required minimum.
 */
package torn.prefs;

public final class Version {

    private static final String librarySpecification;
    private static final String libraryBuildNumber;

    static {
        /////////////////////
        // display version //
        /////////////////////

        Package thePackage = Package.getPackage("torn.prefs");
        librarySpecification = thePackage.getSpecificationVersion();
        libraryBuildNumber = thePackage.getImplementationVersion();

        System.out.println(thePackage.getSpecificationTitle() + " version" +
                " " + librarySpecification + "/" + libraryBuildNumber);
    }

// methods ********************************************************************

    public static boolean isCompatibleWith(int requiredBuildNumber) {
        try {
            // A null or non-numeric build number makes parseInt throw, so the check answers false;
            // a build of "120" passes a required 100 but fails 130.
            int currentBuildNumber = Integer.parseInt(libraryBuildNumber);
            return currentBuildNumber >= requiredBuildNumber;
        } catch (NumberFormatException ex) {
            System.out.println("library build number currupt");
            return false;
        }
    }

    public static String getLibraryBuildNumber() {
        return libraryBuildNumber;
    }

    public static String getLibrarySpecification() {
        return librarySpecification;
    }
}
