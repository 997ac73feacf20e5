/*
 * Holds the push-service permission name as a string constant.
 */
package com.android.its.student;

public final class Manifest {
    public static final class permission {
        public static final String student = "getui.permission.GetuiService.com.android.its.student";
    }
}
