/*
 * Runs the recording screen: a GLSurfaceView, with this activity as its renderer, draws the camera
 * preview and the logo and scoreboard overlays, and while recording it draws each frame a second
 * time into a MediaRecorder's input surface. The UI thread owns the camera, the recorder, the menu
 * and the score views. The GL thread creates the SurfaceTextureManager in onSurfaceCreated and
 * draws in onDrawFrame. The camera opens only once the CAMERA permission is granted and the GL
 * texture exists, so openCamera is tried from onResume, from the permission result and from
 * onSurfaceCreated, and whichever comes last succeeds. Starting, stopping and the per-frame
 * encoder draw are synchronized, because the first two run on the UI thread and the third on the
 * GL thread.
 */
package d2dee.app.android.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * CameraActivity: 카메라 영상과 오버레이를 그리고 녹화하는 시작 화면
 */
public class CameraActivity extends Activity implements GLSurfaceView.Renderer {

    // SettingManager opens the preferences through this.
    public static CameraActivity mInstance = null;

    private static final String TAG = CameraActivity.class.getSimpleName();

    private GLSurfaceView mGLSurfaceView;
    private ImageView mLogo;
    private LinearLayout mWrapperScoreBoard;
    private TimeDynamic mTimeDynamic;
    private Button mButtonRecord;

    private SettingManager mSettingManager;
    private SetPointManager mSetPointManager;

    /**
     * Read on the UI thread by openCamera, hence volatile; while it is still null, openCamera
     * returns without opening anything.
     */
    private volatile SurfaceTextureManager mSurfaceTextureManager;   // made on the GL thread
    /**
     * Package-visible, like the recorder and encoder surface, so the tests can inspect it; it is
     * non-null only between a successful open and releaseCamera.
     */
    Camera mCamera;

    /**
     * Non-null exactly while recording; the record button, onPause and drawToRecorder all branch
     * on it.
     */
    MediaRecorder mMediaRecorder;
    /**
     * Created and destroyed only on the GL thread in drawToRecorder, on the first frame after
     * recording starts and on the first frame after it stops.
     */
    EGLSurface mEncoderSurface;
    /**
     * Kept so that stopRecording can delete the file when nothing was recorded.
     */
    private File mVideoFile;

    /**
     * One stored Runnable, because each evaluation of a method reference makes a new object, and
     * removeCallbacks in stopRecording removes only the instance that was posted.
     */
    private final Runnable mTick = this::tick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the SettingManager below is built, since it reaches the preferences through
        // this field.
        mInstance = this;
        setContentView(R.layout.activity_camera);

        mGLSurfaceView = findViewById(R.id.gl_surface);
        mLogo = findViewById(R.id.logo);
        mWrapperScoreBoard = findViewById(R.id.wrapper_score_board);
        mTimeDynamic = findViewById(R.id.time_dynamic);
        mButtonRecord = findViewById(R.id.button_record);

        // Hands the overlay views to an AnnotationManager; showAnnotation and SurfaceTextureRender
        // later fetch the overlay bitmaps and MVP matrices through
        // AnnotationManager.getInstance().
        AnnotationManager annotation = new AnnotationManager();
        annotation.setFrameAnnotation(findViewById(R.id.frame_annotation));
        annotation.setLogo(mLogo);
        annotation.setScoreBoard(findViewById(R.id.score_board));
        annotation.setWrapperScoreBoard(mWrapperScoreBoard);

        mSettingManager = new SettingManager();
        mSetPointManager = new SetPointManager();
        mSetPointManager.init();

        findViewById(R.id.player_point1).setOnClickListener(v -> addPoint(1));
        findViewById(R.id.player_point2).setOnClickListener(v -> addPoint(2));
        // One button toggles recording, and whether mMediaRecorder is null is the only recording
        // state.
        mButtonRecord.setOnClickListener(v -> {
            if (mMediaRecorder == null) startRecording();
            else stopRecording();
        });

        // A GLES 2.0 context matches the shaders; preserving the context on pause lets the texture
        // survive where the device allows, and WHEN_DIRTY draws only on requestRender, which comes
        // from the camera frame listener or after the overlays change.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setPreserveEGLContextOnPause(true);
        mGLSurfaceView.setRenderer(this);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The logo image is set before showAnnotation posts the capture of the overlays into
        // bitmaps.
        showLogo();
        showAnnotation();

        // Request code 1; until the answer arrives, openCamera in onResume returns early.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        new RequestPermission().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // openCamera checks the permission again itself, so a denial leaves the camera closed.
        openCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
        // Reopens the camera that onPause released, provided the GL texture already exists.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Recording stops while the camera and GL view still run; the camera is always released
        // here and reopened in onResume.
        if (mMediaRecorder != null) stopRecording();
        releaseCamera();
        mGLSurfaceView.onPause();
        super.onPause();
    }

    // Shows the settings and the points in the overlays.
    private void showAnnotation() {
        ((TextView) findViewById(R.id.player_name1)).setText(mSettingManager.getPlayerName(1));
        ((TextView) findViewById(R.id.player_name2)).setText(mSettingManager.getPlayerName(2));
        ((TextView) findViewById(R.id.player_point1)).setText(String.valueOf(mSetPointManager.getPoint(1)));
        ((TextView) findViewById(R.id.player_point2)).setText(String.valueOf(mSetPointManager.getPoint(2)));
        // Hidden views stay laid out, so their bitmaps and MVPs can still be made.
        mLogo.setVisibility(mSettingManager.isEnableLogo() ? View.VISIBLE : View.INVISIBLE);
        mWrapperScoreBoard.setVisibility(mSettingManager.isEnableScore() ? View.VISIBLE : View.INVISIBLE);
        // Runs after the layout: the overlays are drawn into bitmaps for GL.
        mLogo.post(() -> {
            AnnotationManager annotation = AnnotationManager.getInstance();
            // Assigning the volatile static fields hands the bitmaps to the GL thread, which
            // uploads each new object; requestRender makes it draw even when no camera frame
            // arrives.
            SurfaceTextureRender.mLogoBitmap = annotation.getLogoBitmap();
            SurfaceTextureRender.mScoreBoardBitmap = annotation.getScoreBoardBitmap();
            mGLSurfaceView.requestRender();
        });
    }

    // The logo file, or the placeholder while there is none.
    private void showLogo() {
        String path = mSettingManager.getLogoPath();
        // An empty path skips decoding, and decodeFile gives null for a missing or unreadable
        // file; both cases fall back to the placeholder.
        Bitmap logo = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (logo != null) mLogo.setImageBitmap(logo);
        else mLogo.setImageResource(R.drawable.logo_placeholder);
        // Runs after every logo change, both at start-up and after a new path is entered in the
        // menu.
        AnnotationManager.getInstance().resetLogoMVP();
    }

    private void addPoint(int playerID) {
        // Adds one point, then refreshes the texts and overlay bitmaps, so the screen and any
        // recording show the new score.
        mSetPointManager.addPoint(playerID, 1);
        showAnnotation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera, menu);
        // The checkboxes mirror the stored toggles each time the menu is built.
        menu.findItem(R.id.menu_show_logo).setChecked(mSettingManager.isEnableLogo());
        menu.findItem(R.id.menu_show_score_board).setChecked(mSettingManager.isEnableScore());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Computed before the branch: any id other than menu_player_name1 gives 2, which matters
        // only for menu_player_name2.
        int playerID = (id == R.id.menu_player_name1) ? 1 : 2;
        if (id == R.id.menu_player_name1 || id == R.id.menu_player_name2) {
            showEditDialog(item.getTitle(), mSettingManager.getPlayerName(playerID),
                    name -> mSettingManager.setPlayerName(playerID, name));
            // Dialog items return here without toggling a checkbox; their OK handler refreshes the
            // overlays.
            return true;
        } else if (id == R.id.menu_logo_path) {
            showEditDialog(item.getTitle(), mSettingManager.getLogoPath(), path -> {
                mSettingManager.setLogoPath(path);
                showLogo();
            });
            return true;
        } else if (id == R.id.menu_show_logo) {
            // The toggles flip the stored setting, then fall through to the shared tail below.
            mSettingManager.setEnableLogo(!mSettingManager.isEnableLogo());
        } else if (id == R.id.menu_show_score_board) {
            mSettingManager.setEnableScore(!mSettingManager.isEnableScore());
        } else {
            return super.onOptionsItemSelected(item);
        }
        // The checkbox flips to match the setting just toggled, and showAnnotation then hides or
        // shows the view; the renderer also checks the same settings before drawing each overlay.
        item.setChecked(!item.isChecked());
        showAnnotation();
        return true;
    }

    // OK stores the edited value and shows it.
    private void showEditDialog(CharSequence title, String value, Consumer<String> store) {
        // Prefilled with the current value; Cancel has no listener, so nothing is stored.
        EditText edit = new EditText(this);
        edit.setText(value);
        new AlertDialog.Builder(this).setTitle(title).setView(edit)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    // For the logo path, store has already reloaded the logo before showAnnotation
                    // redraws.
                    store.accept(edit.getText().toString());
                    showAnnotation();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    // Once both the permission and the GL texture exist.
    private void openCamera() {
        // For example, onResume before the first onSurfaceCreated does nothing, and the call from
        // onSurfaceCreated then opens the camera.
        if (mCamera != null || mSurfaceTextureManager == null
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            mCamera = Camera.open();
            // Preview frames go into the GL texture, whose frame listener then triggers a render.
            mCamera.setPreviewTexture(mSurfaceTextureManager.getSurfaceTexture());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A failure in open or preview setup is logged and mCamera is cleared, so a later call
            // can try again.
            Log.e(TAG, "Camera could not start", e);
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the field lets openCamera open the camera again.
            mCamera = null;
        }
    }

    // GL thread: the camera texture, redrawn on each new camera frame.
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Each new GL context gets a new SurfaceTextureManager, and the listener turns each camera
        // frame into one requestRender.
        mSurfaceTextureManager = new SurfaceTextureManager();
        mSurfaceTextureManager.getSurfaceTexture().setOnFrameAvailableListener(t -> mGLSurfaceView.requestRender());
        runOnUiThread(() -> {
            // On the UI thread, a camera still bound to the previous texture is released and
            // reopened onto the new one; with no camera open, releaseCamera does nothing.
            releaseCamera();
            openCamera();
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quads span -1..1, so they fill whatever size the viewport is given.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The frame is latched and drawn to the screen, then drawn again for the recorder, so both
        // outputs show the same frame.
        mSurfaceTextureManager.updateTexImage();
        mSurfaceTextureManager.drawImage();
        drawToRecorder();
    }

    // H.264 in an .mp4 named by the start time, the GL view's size, no audio.
    private synchronized void startRecording() {
        // The file goes in the app's own Movies directory, named by the start time in
        // milliseconds.
        mVideoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), System.currentTimeMillis() + ".mp4");
        MediaRecorder recorder = new MediaRecorder();
        // A SURFACE source takes its frames through getSurface, which drawToRecorder renders into.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Clearing bit 0 rounds an odd size down, e.g. a width of 1081 becomes 1080, while 1080
        // stays.
        recorder.setVideoSize(mGLSurfaceView.getWidth() & ~1, mGLSurfaceView.getHeight() & ~1);   // even sizes
        recorder.setVideoFrameRate(30);
        // 6,000,000 bit/s, i.e. 6 Mbit/s.
        recorder.setVideoEncodingBitRate(6000000);
        recorder.setOutputFile(mVideoFile.getPath());
        try {
            // prepare must come before start, and before drawToRecorder can ask for getSurface.
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "MediaRecorder could not prepare", e);
            // After a failure, mMediaRecorder stays null, so the button still offers to start.
            recorder.release();
            return;
        }
        recorder.start();
        // Only a started recorder is published to drawToRecorder.
        mMediaRecorder = recorder;

        mTimeDynamic.setmStart(System.currentTimeMillis());
        mTimeDynamic.setVisibility(View.VISIBLE);
        // Starts the tick loop that keeps the elapsed time shown.
        mTimeDynamic.post(mTick);
        mButtonRecord.setText(R.string.record_stop);
    }

    // While recording the timer is redrawn, so that its text ticks.
    private void tick() {
        mTimeDynamic.invalidate();
        // Re-posts itself every 500 ms, two redraws per second, until stopRecording removes it.
        mTimeDynamic.postDelayed(mTick, 500);
    }

    private synchronized void stopRecording() {
        try {
            // stop throws a RuntimeException when no frame reached the encoder, e.g. when stopping
            // before drawToRecorder has run once; the file is then deleted.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "No frame was recorded", e);
            mVideoFile.delete();
        }
        // Released in both cases, and the null field lets drawToRecorder destroy the encoder
        // surface.
        mMediaRecorder.release();
        mMediaRecorder = null;

        mTimeDynamic.removeCallbacks(mTick);
        mTimeDynamic.setVisibility(View.GONE);
        mButtonRecord.setText(R.string.record_start);
    }

    // GL thread: while recording, draws the frame again into the recorder's surface.
    private synchronized void drawToRecorder() {
        // Runs inside onDrawFrame, so GLSurfaceView's display, surfaces and context are current.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        if (mMediaRecorder == null) {
            // After stopRecording, the first frame destroys the encoder surface here, on the GL
            // thread whose display owns it.
            if (mEncoderSurface != null) EGL14.eglDestroySurface(display, mEncoderSurface);
            mEncoderSurface = null;
            return;
        }
        EGLContext context = EGL14.eglGetCurrentContext();
        if (mEncoderSurface == null) {
            // The EGL config that GLSurfaceView chose for its context.
            int[] values = new int[2];
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            // values[0] receives the context's config id, which eglChooseConfig matches exactly;
            // the count of matching configs is written into values[1], and configs[0] is the one
            // used.
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, values, 0);
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, values[0], EGL14.EGL_NONE}, 0,
                    configs, 0, 1, values, 1);
            // The window surface wraps the recorder's input surface, so each swap hands one frame
            // to the encoder.
            mEncoderSurface = EGL14.eglCreateWindowSurface(display, configs[0], mMediaRecorder.getSurface(),
                    new int[]{EGL14.EGL_NONE}, 0);
        }
        // The view's own surfaces are saved and later restored, so that GLSurfaceView's swap after
        // onDrawFrame still goes to the screen.
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        // The same context is kept, so the same textures and shader programs serve both outputs.
        EGL14.eglMakeCurrent(display, mEncoderSurface, mEncoderSurface, context);
        mSurfaceTextureManager.drawImage();
        // The camera frame's SurfaceTexture timestamp (nanoseconds) stamps the video frame, so
        // video timing follows the camera rather than drawing time.
        EGLExt.eglPresentationTimeANDROID(display, mEncoderSurface,
                mSurfaceTextureManager.getSurfaceTexture().getTimestamp());
        EGL14.eglSwapBuffers(display, mEncoderSurface);
        EGL14.eglMakeCurrent(display, draw, read, context);
    }
}
