/*
 * Runs the runtime-permission flow that all screens share. onPostCreate calls the subclass's
 * checkPermissions, which normally passes a group to _checkAllPermissions. That method asks only
 * for the permissions not yet granted, under one request code. onRequestPermissionsResult ignores
 * other request codes and calls onPermissionDenied once for each refused permission.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. checkPermissions runs once the screen is created; each permission the
 * user refuses is reported through onPermissionDenied.
 */
public abstract class AmberActivity extends AppCompatActivity {

    /**
     * Results that carry any other request code are passed over by onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    public abstract void checkPermissions();

    public abstract void onPermissionDenied(String permission);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the subclass's onCreate has finished, so its views exist, and it runs
        // again each time the screen is recreated.
        checkPermissions();
    }

    /**
     * Requests the permissions of the group that are not granted yet. The view is not used.
     */
    protected void _checkAllPermissions(Activity activity, View view, DangerousPermissionGroup group) {
        List<String> missing = new ArrayList<String>();
        for (String permission : group.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, no request is made, so neither a dialog nor
        // onRequestPermissionsResult follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]),
                    PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests that a subclass makes with its own codes only reach super.
        if (requestCode != PERMISSIONS_REQUEST) {
            return;
        }
        // The two arrays are read in parallel. For example, permissions [FINE, COARSE] with
        // results [GRANTED, DENIED] give one call, onPermissionDenied(COARSE). Empty arrays, as
        // when a request is cancelled, give no calls.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied(permissions[i]);
            }
        }
    }
}
