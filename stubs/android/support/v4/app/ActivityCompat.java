// Stand-in for the support library's ActivityCompat: runtime permission requests, which exist
// from API 23 (M). Before M permissions are granted at install, so checkSelfPermission already
// answers granted and nothing needs asking.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before M nothing happens here, unlike the library, which posts
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
