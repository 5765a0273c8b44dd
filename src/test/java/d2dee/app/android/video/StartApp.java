/*
 * Runs the screen once under Robolectric in landscape with native graphics, acting for both the
 * user and the GL thread, then saves the window as target/start.png and prints its path.
 */
package d2dee.app.android.video;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app: `mvn -q test -Dtest=StartApp`, playing the GL thread's part once, and saves a screenshot.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartApp {

    @Test
    public void start() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The user allows the camera when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 matches the one onCreate uses, and 0 equals PERMISSION_GRANTED; the
        // callback then opens the camera.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});

        View window = activity.getWindow().getDecorView();
        // The surface callbacks are called in the order GLSurfaceView uses, sized to the window;
        // idling afterwards runs posted work such as the overlay capture.
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, window.getWidth(), window.getHeight());
        activity.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument does not change the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + System.getProperty("user.dir") + "/target/start.png");
    }
}
