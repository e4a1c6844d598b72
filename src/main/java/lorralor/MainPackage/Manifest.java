package lorralor.MainPackage;

/**
 * Permission name built on the package name lorralor.MainPackage.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="lorralor.MainPackage.permission.C2D_MESSAGE"
;
    }
}
