/*
 * Draws one frame with OpenGL ES 2.0: the camera's external OES texture stretched over the whole
 * viewport, then the logo and scoreboard bitmaps blended on top where AnnotationManager's MVP
 * matrices place them. surfaceCreated must run first on the GL thread to build the two shader
 * programs and the three textures. drawFrame then reads the SurfaceTexture's transform for the
 * camera texture. Overlay bitmaps arrive through two static volatile fields set on the UI thread,
 * and a frame uploads a bitmap object only when it differs from the last one uploaded for that
 * texture.
 */
package d2dee.app.android.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * SurfaceTextureRender: 카메라 영상과 그 위의 로고, 스코어보드를 OpenGL ES 2.0 으로 그린다.
 */
public class SurfaceTextureRender {

    // The -1..1 quad: X, Y, U, V.
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    /**
     * Shared by both programs: uMVP places the quad, and uST transforms the texture coordinates,
     * with the camera's matrix for the preview and FLIP_Y for the bitmaps.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uMVP; uniform mat4 uST;"
            + " attribute vec4 aPosition; attribute vec4 aCoord; varying vec2 vCoord;"
            + " void main() { gl_Position = uMVP * aPosition; vCoord = (uST * aCoord).xy; }";
    /**
     * SAMPLER is replaced per program with the external or the 2D sampler type.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vCoord;"
            + " uniform SAMPLER sTexture; void main() { gl_FragColor = texture2D(sTexture, vCoord); }";

    // Overlays drawn from the views on the UI thread; the GL thread uploads each new one.
    static volatile Bitmap mLogoBitmap;
    static volatile Bitmap mScoreBoardBitmap;

    /**
     * A direct buffer in native order, 16 floats of 4 bytes each, i.e. 64 bytes; put leaves the
     * position at 16, and drawQuad sets it again before each use.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final int[] mTextures = new int[3];             // camera, logo, scoreboard
    /**
     * The last bitmap uploaded to each texture index, compared by identity in upload.
     */
    private final Bitmap[] mUploaded = new Bitmap[3];
    private int mProgramOES;
    private int mProgram2D;

    private final float[] mSTMatrix = new float[16];
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Stored column-major, so the translation of 1 sits in the last column; e.g. v = 0 maps to 1
     * and v = 1 maps to 0.
     */
    private static final float[] FLIP_Y = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};  // v -> 1 - v: bitmap rows run top down

    // GL thread: the textures and the shader programs.
    public void surfaceCreated() {
        // A preprocessor directive needs its own line, hence the newline before the one-line
        // shader.
        mProgramOES = createProgram("#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT_SHADER.replace("SAMPLER", "samplerExternalOES"));
        mProgram2D = createProgram(FRAGMENT_SHADER.replace("SAMPLER", "sampler2D"));

        GLES20.glGenTextures(3, mTextures, 0);
        for (int i = 0; i < 3; i++) {
            // Index 0 is the camera's external texture and the others are 2D; clamping stops edge
            // texels from wrapping around.
            int target = (i == 0) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
            GLES20.glBindTexture(target, mTextures[i]);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    public int getTextureId() {
        // Still 0 before surfaceCreated, since the array starts zeroed.
        return mTextures[0];
    }

    // The camera picture over the whole frame, then the logo and the scoreboard while they are on.
    public void drawFrame(SurfaceTexture st) {
        // Read on every frame, because the transform belongs to the frame last latched.
        st.getTransformMatrix(mSTMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The IDENTITY MVP leaves the quad at -1..1 in clip space, i.e. the whole viewport.
        drawQuad(mProgramOES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextures[0], IDENTITY, mSTMatrix);

        AnnotationManager annotation = AnnotationManager.getInstance();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);     // premultiplied bitmaps
        // The setting is checked first, so a disabled overlay is neither uploaded nor drawn.
        if (SettingManager.getInstance().isEnableLogo() && upload(1, mLogoBitmap)) {
            drawQuad(mProgram2D, GLES20.GL_TEXTURE_2D, mTextures[1], annotation.getLogoMVPMatrix(), FLIP_Y);
        }
        if (SettingManager.getInstance().isEnableScore() && upload(2, mScoreBoardBitmap)) {
            drawQuad(mProgram2D, GLES20.GL_TEXTURE_2D, mTextures[2], annotation.getScoreBoardMVPMatrix(), FLIP_Y);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    // Uploads the bitmap if it is new; false while there is none yet.
    private boolean upload(int index, Bitmap bitmap) {
        // Each capture from the UI thread brings new bitmap objects and so a new upload, while a
        // frame with the same object skips the upload.
        if (bitmap != null && bitmap != mUploaded[index]) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            mUploaded[index] = bitmap;
        }
        // True whenever a bitmap exists, even if it was uploaded on an earlier frame.
        return bitmap != null;
    }

    private void drawQuad(int program, int target, int texture, float[] mvpMatrix, float[] stMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(target, texture);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aCoord");
        mQuad.position(0);
        // Both attributes read the same interleaved buffer with a 16-byte stride: XY starts at
        // float 0 and UV at float 2, e.g. the second vertex gives position (1, -1) and coordinate
        // (1, 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uST"), 1, false, stMatrix, 0);
        // Four strip vertices form the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        // Both programs share the one vertex shader and differ only in their fragment shader.
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
