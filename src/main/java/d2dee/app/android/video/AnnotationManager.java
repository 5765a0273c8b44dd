package d2dee.app.android.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * AnnotationManager: 화면에 표시될 데이터들을 OpenGL로 연결시키는 클래스
 */
public class AnnotationManager {

    // 싱글톤 패턴
    private static AnnotationManager mInstance = null;

    private FrameLayout mFrameAnnotation;   // Annotation 뷰의 타겟, OpenGL로 연결시켜서 화면에 렌더링할때 화면의 크기를 얻기위해 사용된다.

    // 화면에 오버레이될 컴포넌트들.
    private ImageView mLogo;
    private LinearLayout mScoreBoard;
    private LinearLayout mWrapperScoreBoard;

    // OpenGL 쉐이더 Matrix
    private float[] mLogoMVPMatrix = new float[16];
    private boolean isInitLogoMVP = false;
    private float[] mScoreBoardMVPMatrix = new float[16];
    private boolean isInitScoreBoardMVP = false;

    private static final String TAG = AnnotationManager.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public AnnotationManager() {
        // Each construction replaces the shared instance.
        mInstance = this;
    }

    // 싱글톤 Util
    public static AnnotationManager getInstance() {
        return (mInstance == null ? new AnnotationManager() : mInstance);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void init() {
    }

    public void setFrameAnnotation(FrameLayout frame) {
        mFrameAnnotation = frame;
    }

    public void setLogo(ImageView logo) {
        mLogo = logo;
    }

    public void setScoreBoard(LinearLayout scoreBoard) {
        mScoreBoard = scoreBoard;
    }

    public void setWrapperScoreBoard(LinearLayout view) {
        mWrapperScoreBoard = view;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Logo.
     */
    // 로고컴포넌트에서 Bitmap 을 추출한다.
    public Bitmap getLogoBitmap() {
        // createBitmap throws if width or height is 0, so the logo must already be laid out.
        Bitmap b = Bitmap.createBitmap(mLogo.getWidth(), mLogo.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Re-applies the current bounds and draws into a bitmap of the view's own size. Later
        // content changes need another call.
        mLogo.layout(mLogo.getLeft(), mLogo.getTop(), mLogo.getRight(), mLogo.getBottom());
        mLogo.draw(c);

        return b;
    }

    // 다음 getLogoMVPMatrix 호출 때 MVP를 다시 계산하도록 한다.
    public void resetLogoMVP(){
        isInitLogoMVP = false;
    }

    /*
     * 로고의 MVP를 설정해준다.
     * M:
     *   - 화면의 크기를 기준으로 로고가 위치하는 X, Y 좌표를 맞게 정해준다.
     *   - X : 0.0 ~ 화면 크기, Y : 0.0 ~ 화면 크기
     * V:
     *   - 필요 없음.
     * P:
     *   - 필요 없음 (M 에서 설정해줌)
     */
    public void initLogoMVPMatrix() {
        // Sizes are read when this runs, so it must run after layout. A zero frame size yields
        // Infinity/NaN entries, not an exception.
        float frameW = mFrameAnnotation.getWidth();
        float frameH = mFrameAnnotation.getHeight();

        float viewW = mLogo.getWidth();
        float viewH = mLogo.getHeight();

        float viewCenterX = mLogo.getX() + (viewW/2);
        float viewCenterY = mLogo.getY() + (viewH/2);

        // Maps pixel centres to GL clip space -1..1. Example: x 0 -> -1, 540 of 1080 -> 0, 1080 ->
        // +1. Y is flipped because view Y grows down and GL Y grows up.
        float viewNewCenterX = ((2.0f * viewCenterX) / frameW) - 1.0f;
        float viewNewCenterY = 1.0f - ((2.0f * viewCenterY) / frameH);

        Matrix.setIdentityM(mLogoMVPMatrix, 0);                             // 단위 행렬로 초기화한다.
        // translateM then scaleM multiplies on the right, so vertices are scaled first and then
        // moved. Swapping the calls would also scale the centre offset.
        Matrix.translateM(mLogoMVPMatrix, 0, viewNewCenterX, viewNewCenterY, 0);    // 로고의 위치로 좌표를 만들어준다.
        // The scale is the view's fraction of the frame. Example: a 270 px logo in a 1080 px frame
        // gives 0.25.
        Matrix.scaleM(mLogoMVPMatrix, 0, (viewW/frameW), (viewH/frameH), 1.0f);     // 로고의 크기에 맞게 스케일을 정해준다.
    }

    // MVP 가 초기화되지 않은 경우 초기화를 수행하고, 초기화된 경우 초기화 한 뒤의 MVP 를 반환해준다.
    public float[] getLogoMVPMatrix() {
        // The matrix is computed once and cached. Later moves of the logo are ignored until
        // resetLogoMVP is called.
        if(!isInitLogoMVP) {
            initLogoMVPMatrix();
            isInitLogoMVP = true;
        }

        return mLogoMVPMatrix;
    }

    //============================================================================

    /**
     * ScoreBoard.
     */
    public Bitmap getScoreBoardBitmap() {
        Bitmap b = Bitmap.createBitmap(mScoreBoard.getWidth(), mScoreBoard.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        mScoreBoard.layout(mScoreBoard.getLeft(), mScoreBoard.getTop(), mScoreBoard.getRight(), mScoreBoard.getBottom());
        mScoreBoard.draw(c);

        return b;
    }

    /*
     * 스코어보드의 MVP를 설정해준다.
     * M:
     *   - 화면의 크기를 기준으로 스코어보드가 위치하는 X, Y 좌표를 맞게 정해준다.
     *   - X : 0.0 ~ 화면 크기, Y : 0.0 ~ 화면 크기, 단 높이 스케일은 0.08 로 고정하고 너비는 스코어보드의 비율에 맞춰준다.
     * V:
     *   - 필요 없음.
     * P:
     *   - 필요 없음 (M 에서 설정해줌)
     */
    public void initScoreBoardMVPMatrix() {
        // 화면의 크기를 기준으로 스코어보드가 위치할 위치를 정해준다.
        float frameW = mFrameAnnotation.getWidth();
        float frameH = mFrameAnnotation.getHeight();

        float viewW = mScoreBoard.getWidth();
        float viewH = mScoreBoard.getHeight();

        // getX/getY of the scoreboard are relative to its wrapper, so the wrapper's offset is
        // added to get frame coordinates.
        float viewCenterX = mWrapperScoreBoard.getX() + mScoreBoard.getX() + (viewW/2);
        float viewCenterY = mWrapperScoreBoard.getY() + mScoreBoard.getY() + (viewH/2);

        // 스코어보드의 위치를 정해준다.
        float viewNewCenterX = ((2.0f * viewCenterX) / frameW) - 1.0f;
        float viewNewCenterY = 1.0f - ((2.0f * viewCenterY) / frameH);


        Matrix.setIdentityM(mScoreBoardMVPMatrix, 0);                               // 단위 행렬로 초기화한다.
        Matrix.translateM(mScoreBoardMVPMatrix, 0, viewNewCenterX, viewNewCenterY, 0);  // 스코어보드의 위치로 좌표를 만들어준다.

        // Height is fixed at 0.08 and the width keeps the board's pixel aspect ratio. Example: a
        // 400x100 board in a 1920x1080 frame gives width 0.2083*0.08*10.8 = 0.18, so it draws
        // 345.6x86.4 px, still 4:1.
        Matrix.scaleM(mScoreBoardMVPMatrix, 0, (viewW/frameW)*0.08f*(frameH/viewH), 0.08f, 1.0f);  // 스코어보드의 크기에 맞게 스케일을 정해준다.
    }

    // MVP 가 초기화되지 않은 경우 초기화를 수행하고, 초기화된 경우 초기화 한 뒤의 MVP 를 반환해준다.
    public float[] getScoreBoardMVPMatrix() {
        // Once computed, this matrix is kept. Nothing in this class clears isInitScoreBoardMVP.
        if(!isInitScoreBoardMVP) {
            initScoreBoardMVPMatrix();
            isInitScoreBoardMVP = true;
        }

        return mScoreBoardMVPMatrix;
    }
}
