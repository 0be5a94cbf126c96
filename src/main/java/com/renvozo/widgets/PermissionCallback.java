/*
 * Subclasses must handle grant and denial. The other hooks default to showing the settings dialog,
 * ignoring the raw result and leaving the activity open.
 */
package com.renvozo.widgets;

/**
 * Callback of PermissionCompatActivity.requestPermissions.
 */
public abstract class PermissionCallback {

    public abstract void onPermissionsGranted(String[] permissions);

    public abstract void onPermissionsDenied(String[] permissions);

    /**
     * @return true to show the dialog that leads to the app's settings
     */
    public boolean onPermissionsNeverAskAgain(String[] permissions) {
        // Returning false skips the settings dialog altogether.
        return true;
    }

    /**
     * The raw result of the system request.
     */
    public void onPermissionsResult(String[] permissions, int[] grantResults) {
    }

    /**
     * @return true when the settings dialog's buttons finish the activity
     */
    public boolean shouldFinishActivity() {
        return false;
    }
}
