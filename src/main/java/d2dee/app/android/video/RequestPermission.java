/*
 * Implements the compat fragment permission-result callback with an empty body, so permission
 * results are ignored.
 */
package d2dee.app.android.video;

import android.support.v13.app.FragmentCompat;

/**
 * RequestPermission: Android 런타임 권한에 대한 콜백
 */
public class RequestPermission implements FragmentCompat.OnRequestPermissionsResultCallback {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
