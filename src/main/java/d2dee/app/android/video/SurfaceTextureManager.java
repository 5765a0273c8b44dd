package d2dee.app.android.video;

import android.graphics.SurfaceTexture;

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
     * This only drops references. Any later updateTexImage or drawImage call dereferences null.
     */
    public void release() {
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
