/*
 * Robolectric tests of the recording screen: start-up texts and the permission request, camera
 * open and release across pause and resume, overlay bitmaps, score taps, the record toggle with
 * its timer and encoder surface, settings that persist across a restart, the overlay MVP
 * arithmetic, ignored player ids and the timer format. GL callbacks are called directly on the
 * test thread in place of the GL thread. The main looper is idled after each click or dialog
 * answer so that posted work, such as the overlay capture, runs before the assertions.
 */
package d2dee.app.android.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private static CameraActivity start() {
        // setup drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private static String text(CameraActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(CameraActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the capture that showAnnotation posts, so the overlay bitmaps are current
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(String value) {
        // The latest dialog is the one that the menu item just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsBoardAsksCameraAndPreviewsThroughRenderer() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        assertEquals(SettingManager.getInstance().getPlayerName(2), text(activity, R.id.player_name2));
        assertEquals("0", text(activity, R.id.player_point1));
        // The activity is expected to have asked for the camera during onCreate.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Since the test runs on the main thread, the runOnUiThread block runs at once and opens
        // the camera onto the new texture.
        activity.onSurfaceCreated(null, null);
        Camera camera = activity.mCamera;
        assertTrue(shadowOf(camera).isPreviewing());
        // Pausing must release the camera, and resuming must open a new one, because the texture
        // manager is still there.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(shadowOf(activity.mCamera).isPreviewing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayBitmapsForGlFollowBoardText() {
        CameraActivity activity = start();
        Bitmap board = SurfaceTextureRender.mScoreBoardBitmap;
        // Each captured bitmap is expected to be as wide as its view.
        assertEquals(activity.findViewById(R.id.score_board).getWidth(), board.getWidth());
        assertEquals(activity.findViewById(R.id.logo).getWidth(), SurfaceTextureRender.mLogoBitmap.getWidth());
        click(activity, R.id.player_point1);
        // A new point must produce a bitmap that differs in its pixels.
        assertFalse(SurfaceTextureRender.mScoreBoardBitmap.sameAs(board));
    }

    @Test
    public void tappingPointsKeepsScore() {
        CameraActivity activity = start();
        click(activity, R.id.player_point1);
        click(activity, R.id.player_point1);
        click(activity, R.id.player_point2);
        assertEquals("2", text(activity, R.id.player_point1));
        assertEquals("1", text(activity, R.id.player_point2));
        // The shared SetPointManager instance is expected to hold the same counts that the views
        // show.
        assertEquals(2, SetPointManager.getInstance().getPoint(1));
        assertEquals(1, SetPointManager.getInstance().getPoint(2));
    }

    @Test
    public void recordButtonRecordsRendererFramesWithTimer() {
        CameraActivity activity = start();
        // onDrawFrame below needs the SurfaceTextureManager that this call creates.
        activity.onSurfaceCreated(null, null);
        TimeDynamic timer = activity.findViewById(R.id.time_dynamic);

        click(activity, R.id.button_record);
        ShadowMediaRecorder recorder = shadowOf(activity.mMediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The file name is expected to be digits only, as the start time in milliseconds gives.
        assertTrue(recorder.getOutputPath().matches(activity.getExternalFilesDir("Movies") + "/\\d+\\.mp4"));
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Drawing the timer once lets it compute its text, which starts at 00:00.
        timer.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals("00:00", timer.getText().toString());
        shadowOf(timer).clearWasInvalidated();
        // One second of looper time must run the tick at least once and invalidate the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(timer).wasInvalidated());
        activity.onDrawFrame(null);
        // A frame drawn while recording creates the encoder surface.
        assertNotNull(activity.mEncoderSurface);

        click(activity, R.id.button_record);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(View.GONE, timer.getVisibility());
        activity.onDrawFrame(null);
        // The first frame after stopping destroys the encoder surface again.
        assertNull(activity.mEncoderSurface);
    }

    @Test
    public void settingsFromMenuShowAtOnceAndAfterRestart() {
        CameraActivity activity = start();
        String logoPath = activity.getFilesDir() + "/logo.png";
        shadowOf(activity).clickMenuItem(R.id.menu_player_name1);
        answer("Kim");
        assertEquals("Kim", text(activity, R.id.player_name1));
        shadowOf(activity).clickMenuItem(R.id.menu_logo_path);
        answer(logoPath);
        shadowOf(activity).clickMenuItem(R.id.menu_show_logo);
        shadowOf(activity).clickMenuItem(R.id.menu_show_score_board);
        // The logo toggle hides the logo at once, without a restart.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logo).getVisibility());

        // A fresh activity must read back the stored name, both toggles and the logo path.
        CameraActivity restarted = start();
        assertEquals("Kim", text(restarted, R.id.player_name1));
        assertEquals(View.INVISIBLE, restarted.findViewById(R.id.logo).getVisibility());
        assertEquals(View.INVISIBLE, restarted.findViewById(R.id.wrapper_score_board).getVisibility());
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) restarted.findViewById(R.id.logo)).getDrawable();
        // The restarted logo must be decoded from the stored path.
        assertEquals(logoPath, shadowOf(logo.getBitmap()).getCreatedFromPath());
    }

    // Where the MVP puts the point (x, y) of the -1..1 quad, in clip space.
    private static void assertClip(float clipX, float clipY, float[] mvp, float x, float y) {
        float[] out = new float[4];
        // Multiplies (x, y, 0, 1) by the MVP and compares only clip x and y, within 1e-5.
        Matrix.multiplyMV(out, 0, mvp, 0, new float[]{x, y, 0, 1}, 0);
        assertArrayEquals(new float[]{clipX, clipY}, new float[]{out[0], out[1]}, 1e-5f);
    }

    @Test
    public void annotationMatricesPutQuadsWhereViewsStand() {
        Context context = RuntimeEnvironment.getApplication();
        AnnotationManager annotation = new AnnotationManager();
        FrameLayout frame = new FrameLayout(context);
        ImageView logo = new ImageView(context);
        LinearLayout wrapper = new LinearLayout(context);
        LinearLayout board = new LinearLayout(context);
        annotation.setFrameAnnotation(frame);
        annotation.setLogo(logo);
        annotation.setWrapperScoreBoard(wrapper);
        annotation.setScoreBoard(board);
        // In a 1000 by 500 frame, pixel (px, py) maps to clip (px / 500 - 1, 1 - py / 250), e.g.
        // (100, 50) maps to (-0.8, 0.8).
        frame.layout(0, 0, 1000, 500);
        logo.layout(100, 50, 300, 150);
        wrapper.layout(600, 20, 920, 100);
        board.layout(10, 10, 310, 70);

        // The logo's corners land on its pixels (100, 50) and (300, 150).
        assertClip(-0.8f, 0.8f, annotation.getLogoMVPMatrix(), -1, 1);
        assertClip(-0.4f, 0.4f, annotation.getLogoMVPMatrix(), 1, -1);
        // The board's centre is its pixel (760, 60); its height is 0.08 and its width keeps 300:60.
        assertClip(0.52f, 0.76f, annotation.getScoreBoardMVPMatrix(), 0, 0);
        // One unit from the centre moves 0.2 in x and 0.08 in y, i.e. 100 by 20 pixels, so the
        // quad is drawn 200 by 40 pixels: the 5:1 ratio of 300 by 60.
        assertClip(0.72f, 0.84f, annotation.getScoreBoardMVPMatrix(), 1, 1);
    }

    @Test
    public void unknownPlayerIdsAreIgnored() {
        // Only create, which sets CameraActivity.mInstance for the SettingManagers below.
        Robolectric.buildActivity(CameraActivity.class).create();
        SettingManager setting = new SettingManager();
        setting.setPlayerName(3, "Park");
        // A name for id 3 is not stored, and reading id 3 gives an empty string.
        assertEquals("", setting.getPlayerName(3));
        assertEquals("player name", new SettingManager().getPlayerName(1));

        SetPointManager points = new SetPointManager();
        points.addPoint(3, 5);
        // A sum of 0 shows that the 5 points landed on neither player 1 nor player 2, and that id
        // 3 holds none.
        assertEquals(0, points.getPoint(1) + points.getPoint(2) + points.getPoint(3));
    }

    @Test
    public void timeDynamicShowsPaddedMinutesAndSeconds() {
        TimeDynamic time = new TimeDynamic(RuntimeEnvironment.getApplication(), null);
        // 754,000 ms is 754 s, i.e. 12 minutes 34 seconds.
        time.setmStart(System.currentTimeMillis() - 754_000);
        assertEquals("12:34", time.getTextTime());
        time.setmStart(System.currentTimeMillis() - 65_000);
        // 65 s is 1 minute 5 seconds, and both fields are padded to two digits.
        assertEquals("01:05", time.getTextTime());
    }
}
