/*
 * Button callbacks for the progress dialog; both get an empty string and null.
 */
package com.android.its.student.view;

public interface AlertDialogInterface {
    public void onLeftClickListener(String positionStr, Object object);
    public void onRightClickListener(String positionStr, Object object);
}
