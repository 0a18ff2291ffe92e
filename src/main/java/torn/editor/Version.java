/*
 * Reads the specification and implementation versions of the torn.editor package once at class
 * load and prints them. It then checks whether a caller's required build number can run against
 * this build, using a build-number order plus a coarse compatibility generation.
 */
package torn.editor;

public final class Version {

    private static final String librarySpecification;
    private static final String libraryBuildNumber;

    static {
        Package thePackage = Package.getPackage("torn.editor");
        librarySpecification = thePackage.getSpecificationVersion();
        libraryBuildNumber = thePackage.getImplementationVersion();
        System.out.println(thePackage.getSpecificationTitle() + " version " + librarySpecification + "/" + libraryBuildNumber);
    }

    /**
     * Builds up to 64 fall in generation 0 and later builds in generation 1; for example, 64 maps
     * to 0 and 65 maps to 1.
     */
    private static int getCompatibilityVersion(int buildVersion) {
        if (buildVersion <= 64) return 0;
        return 1;
    }

    /**
     * Compatible only when the current build is at least the required one and both share a
     * generation; current 70 with required 60 fails because 70 is generation 1 and 60 is
     * generation 0.
     */
    public static boolean isCompatibleWith(final int requiredBuildNumber) {
        try {
            int currentBuildNumber = Integer.parseInt(libraryBuildNumber);
            if (currentBuildNumber < requiredBuildNumber) {
                return false;
            } else {
                if (getCompatibilityVersion(currentBuildNumber) ==
                    getCompatibilityVersion(requiredBuildNumber)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NumberFormatException ex) {
            // A missing or non-numeric build number counts as incompatible.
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
