/*
 * Holds the C2D_MESSAGE permission name as a constant for code in this package.
 */
package testing.fcm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "testing.fcm.permission.C2D_MESSAGE";
    }
}
