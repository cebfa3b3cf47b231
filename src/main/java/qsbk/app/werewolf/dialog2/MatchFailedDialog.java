/*
 * Reuses IKnowDialog's content and button in a different layout and adds a mm:ss ticker driven by
 * the countdown. The finish hook sets a flag, and the next confirm press calls the registered
 * listener only if that flag is set. A press before the countdown ends just gets the parent's
 * handling.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import qsbk.app.werewolf.R;

public class MatchFailedDialog extends IKnowDialog {
    private TextView tvTicker;

    private final String FORMAT = "mm:ss";
    /**
     * The formatter and Date are created once and reused on every tick.
     */
    private final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(FORMAT);
    private final Date sDate = new Date();

    /**
     * Set only by onCountDownFinish and never cleared, so once the countdown ends every later
     * confirm notifies the listener.
     */
    private boolean mCountDownFinish = false;   // 计时器结束

    public interface CountDownFinishListener {
        void onCountDownFinish();
    }

    private CountDownFinishListener mCountDownFinishListener;

    public MatchFailedDialog(Context context) {
        // The context constructor always uses the fullscreen dialog style.
        super(context, R.style.SimpleDialog_Fullscreen);
    }

    public MatchFailedDialog(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected void initView() {
        super.initView();
        tvTicker = (TextView) findViewById(R.id.ticker);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_forbidden;
    }

    @Override
    public String getMessage() {
        return "匹配失败";
    }

    @Override
    protected void onConfirmBtnClicked() {
        // Both conditions are needed: the listener is optional, and it must not fire while the
        // countdown is still running.
        if (mCountDownFinish && null != mCountDownFinishListener) {
            mCountDownFinishListener.onCountDownFinish();
        }
        super.onConfirmBtnClicked();
    }

    public void setCountDownFinishListener(CountDownFinishListener countDownFinishListener) {
        mCountDownFinishListener = countDownFinishListener;
    }

    @Override
    protected void onCountDownTick(long millisUntilFinished) {
        // The remaining milliseconds are treated as a timestamp so the minute and second fields
        // show the time left. For example, 90000 ms shows "01:30". Hours are not shown, so
        // 3,700,000 ms shows "01:40".
        sDate.setTime(millisUntilFinished);
        tvTicker.setText(sSimpleDateFormat.format(sDate));
    }

    @Override
    protected boolean onCountDownFinish() {
        // Records the finish so that the next confirm notifies the listener; the dialog stays
        // open for that confirm.
        mCountDownFinish = true;
        return true;
    }
}
