/*
 * Asks the user for the permissions that a PermissionInterface lists and reports the outcome back
 * through that same interface. requestPermissions checks which permissions are still missing and
 * either reports success at once or asks only for those. The activity must forward
 * onRequestPermissionsResult to requestPermissionsResult, which turns the grant results into a
 * single success or failure call.
 */
package com.qxcloud.imageprocess.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private final Activity mActivity;
    private final PermissionInterface mPermissionInterface;

    public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
        mActivity = activity;
        mPermissionInterface = permissionInterface;
    }

    /**
     * Reports success when every permission is granted, else asks for the missing ones.
     */
    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        // Permissions already granted are skipped, so the system dialog shows only the missing
        // ones.
        for (String permission : mPermissionInterface.getPermissions()) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When nothing is missing, success is reported straight away and no dialog is shown.
        if (missing.isEmpty()) {
            mPermissionInterface.requestPermissionsSuccess();
        } else {
            ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]),
                    mPermissionInterface.getPermissionsRequestCode());
        }
    }

    /**
     * The activity's onRequestPermissionsResult, handed on: success when all were granted, else failure.
     */
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying other request codes are ignored, so the activity can forward every
        // result here.
        if (requestCode != mPermissionInterface.getPermissionsRequestCode()) {
            return;
        }
        // An empty result array, which Android gives when the request was interrupted, counts as
        // failure. Each denial then clears the flag: for example, {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            mPermissionInterface.requestPermissionsSuccess();
        } else {
            mPermissionInterface.requestPermissionsFail();
        }
    }
}
