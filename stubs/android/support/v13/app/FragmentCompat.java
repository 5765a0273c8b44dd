// Stand-in for the Android support library's FragmentCompat, which Maven Central does not serve:
// only the callback interface that RequestPermission implements.
package android.support.v13.app;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
