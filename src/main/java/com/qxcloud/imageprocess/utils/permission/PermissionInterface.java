package com.qxcloud.imageprocess.utils.permission;

public interface PermissionInterface {
    /** The permissions to ask for. */
    String[] getPermissions();

    /** The request code that the permission request and its result carry. */
    int getPermissionsRequestCode();

    /** Every permission is granted. */
    void requestPermissionsSuccess();

    /** At least one permission was refused. */
    void requestPermissionsFail();
}
