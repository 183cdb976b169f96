package uk.co.beldanor.lib.activities.patterns;

/**
 * Runtime permissions the screens ask for, grouped. The manifest declares each of them.
 */
public enum DangerousPermissionGroup {

    ALL(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION);

    private final String[] mPermissions;

    DangerousPermissionGroup(String... permissions) {
        mPermissions = permissions;
    }

    public String[] getPermissions() {
        return mPermissions;
    }
}
