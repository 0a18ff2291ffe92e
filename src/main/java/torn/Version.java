package torn;

public final class Version {

    private static final String librarySpecification;
    private static final String libraryBuildNumber;

    static {
        //
        // Library name is the same as the library package
        //
        Package thePackage = Package.getPackage("torn");
        librarySpecification = thePackage.getSpecificationVersion();
        libraryBuildNumber = thePackage.getImplementationVersion();
        System.out.println(thePackage.getSpecificationTitle() + " version " + librarySpecification + "/" + libraryBuildNumber);
    }

    private static int getCompatibilityVersion(int buildNumber) {
        if (buildNumber <= 15)
            return 1;
        if (buildNumber <= 43)
            return 2;
        if (buildNumber <= 62)
            return 3;
        if (buildNumber <= 93)
            return 4;
        if (buildNumber <= 145)
            return 5;
        if (buildNumber <= 149)
            return 6;
        return 7;
    }

    /**
     * Checks if the library version is compatibile with the application that uses it.
     * The application should have knowledge about it's build number at the time of compilation.
     *
     * @param requiredBuildNumber the build number the application was compiled with (if different then the current build number, some methods
     *                            of the library API may have changed so incompatibility is possible)
     * @return true iff a current build number is >= than requiredBuildNumber and current and requiredBuildNumber has the same
     *         library version specification
     */
    public static boolean isCompatibleWith(int requiredBuildNumber) {
        try {
            int currentBuildNumber = Integer.parseInt(libraryBuildNumber);
            if (currentBuildNumber < requiredBuildNumber)
                return false;
            int currentSpecification = getCompatibilityVersion(Integer.parseInt(libraryBuildNumber));
            int requiredSpecification = getCompatibilityVersion(requiredBuildNumber);
            if (currentSpecification == requiredSpecification)
                return true;
            else
                return false;
        } catch (NumberFormatException ex) {
            System.out.println("library build number currupt");
            return false;
        } catch (IndexOutOfBoundsException ex) {
            System.out.println("library specification currupt");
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
