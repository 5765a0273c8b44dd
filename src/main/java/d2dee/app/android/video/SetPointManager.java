/*
 * Keeps running scores for players 1 and 2 in one shared instance; callers zero or seed totals,
 * add points, then read them.
 */
package d2dee.app.android.video;

/**
 * SetPointManager :득점정보 관리 (setPoint)
 */

public class SetPointManager {
    // 싱글톤 패턴
    private static SetPointManager mInstance = null;

    private int mPoint1;  //선수1 득점
    private int mPoint2;  //선수2 득점


    /**
     * The constructor registers itself, so the first call creates and stores the shared instance.
     */
    public static SetPointManager getInstance(){
        return (mInstance==null?new SetPointManager() : mInstance);
    }

    public SetPointManager(){
        mInstance = this;
    }

    public void init(){
        // 득점 변수들을 초기화 한다.(0으로)

        mPoint1 = 0;
        mPoint2 = 0;
    }

    public void setStartPoint(int point1, int point2){
        // 득점시작

        mPoint1 = point1;
        mPoint2 = point2;

    }

    public void addPoint(int playerID, int score){

        // Other player IDs change nothing here, and getPoint returns 0 for them.
        if(playerID == 1) mPoint1 += score;
        else if(playerID == 2) mPoint2 += score;

    }

    public int getPoint(int playerID){

        if(playerID == 1) return mPoint1;
        else if(playerID == 2) return mPoint2;
        else return 0;
    }

}
