/*
 * Stand-in for androidx.core's ActivityCompat, which no registry here serves.
 * Runtime permissions exist on every API level this app supports, so it asks the activity directly.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always calls the API 23 method, unlike androidx, which on older levels delivers a result
        // itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
