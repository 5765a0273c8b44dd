package d2dee.app.android.video;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * 녹화 경과 시간을 갱신해 표시하는 TextView
 */
public class TimeDynamic  extends TextView {
    // Start 변수는 녹화 시작 시각(Milli Second) 값을 가지고 있는다.
    private long mStart;

    public TimeDynamic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 그려질 때마다, TextView 의 Text 값을 업데이트 시켜준다.
    @Override
    public void onDraw(Canvas c) {
        // The text refreshes only when the view is redrawn.
        setText(getTextTime());     // 경과 시간값으로 설정해줌.
        super.onDraw(c);
    }

    // Start 변수의 값을 설정한다: Current Milli Second
    public void setmStart(long time) {
        // This must be a System.currentTimeMillis value, because getTextTime subtracts it from the
        // current time.
        mStart = time;
    }

    // 녹화된 시간의 현재 값을 Text 형태로 반환해준다.
    public String getTextTime() {
        long timeNow = System.currentTimeMillis();

        // Example: 754,000 ms elapsed -> 754 s -> "12:34". Minutes are not capped at 59, so 75
        // minutes shows "75:00".
        int minutes = (int) ((timeNow - mStart) / 1000) / 60;
        int second = (int) ((timeNow - mStart) / 1000) % 60;

        String min;
        String sec;

        // Pads to at least two digits.
        if (minutes < 10) {
            min = "0" + String.valueOf(minutes);
        }
        else {
            min = String.valueOf(minutes);
        }

        if (second < 10) {
            sec = "0" + String.valueOf(second);
        }
        else {
            sec = String.valueOf(second);
        }

        return min + ":" + sec;
    }
}
