package d2dee.app.android.video;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SettingManager: 어플리케이션의 설정값을 가지는 클래스
 */
public class SettingManager {

    // 싱글톤 패턴
    private static SettingManager mInstance = null;

    /**
     * These strings name the preferences file and its keys. Changing any of them makes earlier
     * stored values unreachable, and the defaults are read instead.
     */
    private String mInfoFile = "askdfhcvnrthwe4jtiuasmcofmiadfjkascgnbfasgndfkjasdghj_mInfoFile";                             // 어플리케이션 설정 값들을 가지고 있는 XML 파일 이름.
    private String mStringKeyFilePath = "askdfhcvnrthwe4jtiuasmcofmiadfjkascgnbfasgndfkjasdghj_mStringKeyFilePath";           // 로고 파일 Path 값을 가지고 있는 Key
    private String mStringKeyPlayer1 = "askdfhcvnrthwe4jtiuasmcofmiadfjkascgnbfasgndfkjasdghj_mStringKeyPlayer1";             // Player 1 의 이름 값을 가지고 있는 Key
    private String mStringKeyPlayer2 = "askdfhcvnrthwe4jtiuasmcofmiadfjkascgnbfasgndfkjasdghj_mStringKeyPlayer2";             // Player 2 의 이름 값을 가지고 있는 Key
    private String mBooleanKeyLogo = "askdfhcvnrthwe4jtiuasmcofmiadfjkascgnbfasgndfkjasdghj_mBooleanKeyLogo";                 // 해당 앱이 로고 화면을 출력해줄지 정하는 값을 가지고 있는 Key
    private String mBooleanKeyScore = "askdfhcvnrthwe4jtiuasmcofmiadfjkascgnbfasgndfkjasdghj_mBooleanKeyScore";               // 해당 앱이 스코어보드를 출력해줄지 정하는 값을 가지고 있는 Key

    private String mLogoPath = "";                                                                 // 로고의 Path 값
    private String mPlayerName1;                                                                   // Player 1 의 이름 값
    private String mPlayerName2;                                                                   // Player 2 의 이름 값
    private boolean mUseLogo;                                                                      // 해당 앱이 로고 화면을 출력해줄지 정하는 값
    private boolean mUseScoreBoard;                                                                // 해당 앱이 스코어보드를 출력해줄지 정하는 값

    private SharedPreferences mSharedPref;                                                         // 값을 저장해주는 XML Utility
    private SharedPreferences.Editor mSharedPrefEditor;                                            // 값을 저장해주는 XML Editor Utility

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public SettingManager() {
        // This may only run after CameraActivity.mInstance is set, because the preferences are
        // opened through it.
        mInstance = this;

        // 초기화 작업을 진행한다. 초기화 진행순서는, 먼저 XML Utility를 가져와서 Key 값을 가지고 해당 앱의 설정값들을 가져온다.
        mSharedPref = CameraActivity.mInstance.getSharedPreferences(mInfoFile, Context.MODE_PRIVATE);
        // One editor is kept and reused for every write. Each setter commits immediately.
        mSharedPrefEditor = mSharedPref.edit();

        // 초기화: key 값을 이용하여 XML 에서 해당 앱의 설정 값들을 얻어온다.
        mUseLogo = mSharedPref.getBoolean(mBooleanKeyLogo, true);
        mUseScoreBoard = mSharedPref.getBoolean(mBooleanKeyScore, true);

        mPlayerName1 = mSharedPref.getString(mStringKeyPlayer1, "player name");
        mPlayerName2 = mSharedPref.getString(mStringKeyPlayer2, "player name");

        mLogoPath = mSharedPref.getString(mStringKeyFilePath, "");
    }

    // Util Function
    // 싱글톤 패턴
    public static SettingManager getInstance() {
        return (mInstance == null ? new SettingManager() : mInstance);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // 설정값을 지정해주는 함수.
    // 변경된 값을 XML 에 업데이트시킨다.

    // 로고 이미지의 Path 값을 설정해준다.
    public void setLogoPath(String imagePath) {
        // Logo Path
        mLogoPath = imagePath;
        mSharedPrefEditor.putString(mStringKeyFilePath, mLogoPath);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        mSharedPrefEditor.commit();
    }

    // 로고 이미지의 Path 값을 얻어온다.
    public String getLogoPath() {
        return mLogoPath;
    }


    // Player 의 이름을 설정 값에 저장해준다. playerID 를 구분해서 저장한다.
    public void setPlayerName(int playerID, String playerName) {
        // Player name
        if (playerID == 1) {
            // IDs other than 1 or 2 store nothing, but commit still runs.
            mSharedPrefEditor.putString(mStringKeyPlayer1, playerName);
            mPlayerName1 = playerName;
        }
        else if (playerID == 2) {
            mSharedPrefEditor.putString(mStringKeyPlayer2, playerName);
            mPlayerName2 = playerName;
        }

        mSharedPrefEditor.commit();
    }

    // player ID로 선수의 이름을 얻어온다.
    public String getPlayerName(int playerID) {
        // Unknown IDs return an empty string.
        String playerName = "";

        if (playerID == 1) {
            playerName = mPlayerName1;
        }
        else if (playerID == 2) {
            playerName = mPlayerName2;
        }

        return playerName;
    }


    // EnableScore: 스코어보드를 사용할지 말지 설정한다.
    public void setEnableScore(boolean enable) {
        mUseScoreBoard = enable;
        mSharedPrefEditor.putBoolean(mBooleanKeyScore, mUseScoreBoard);
        mSharedPrefEditor.commit();
    }

    // Logo: 로고를 사용할지 말지 설정한다.
    public void setEnableLogo(boolean enable) {
        mUseLogo = enable;
        mSharedPrefEditor.putBoolean(mBooleanKeyLogo, mUseLogo);
        mSharedPrefEditor.commit();
    }

    // 스코어보드 / 로고의 사용 여부를 반환한다.
    public boolean isEnableScore() {
        return mUseScoreBoard;
    }

    public boolean isEnableLogo() {
        return mUseLogo;
    }
}
