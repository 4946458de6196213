/*
 * Holds one permission name string, nested under Manifest.permission, for code lookup.
 */
package virus.fake.fakevirus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "virus.fake.fakevirus.permission.C2D_MESSAGE";
    }
}
