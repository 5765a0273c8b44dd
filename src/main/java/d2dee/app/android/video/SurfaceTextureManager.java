package d2dee.app.android.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

// 이 클래스는 SurfaceTexture를 가지고 OpenGL 에 렌더링 하도록 설정하는 클래스를 관리하는 클래스
public class SurfaceTextureManager {
    private SurfaceTexture mSurfaceTexture;
    private SurfaceTextureRender mTextureRender;


    private static final String TAG = SurfaceTextureManager.class.getSimpleName();


    //SurfaceTexture 생성함수
    public SurfaceTextureManager() {

        // surfaceCreated runs before getTextureId, since the SurfaceTexture is tied to that
        // texture name.
        mTextureRender = new SurfaceTextureRender();
        mTextureRender.surfaceCreated();

        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());

    }


    /**
     * GL thread: frees the SurfaceTexture's buffers and its GL texture.
     * Any later updateTexImage or drawImage call dereferences null.
     */
    public void release() {
        mSurfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[]{mTextureRender.getTextureId()}, 0);
        mTextureRender = null;
        mSurfaceTexture = null;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void updateTexImage(){
        // updateTexImage must run on the thread whose GL context owns that texture.
        mSurfaceTexture.updateTexImage();
    }
    public void drawImage(){
        mTextureRender.drawFrame(mSurfaceTexture);
    }
}
