/*
 * Runs the matchmaking search screen: binding fills in the area title and a shuffled, scrolling
 * list of waiting tips, starts the looping wolf frame animation and shows the root view. Message
 * type 1028 from the socket supplies an estimated wait in seconds, which is shown and then counted
 * down on screen. When a countdown runs out, the estimate grows by 10 and a new countdown starts,
 * so the timer keeps going until cancelMatch stops it. cancelMatch also stops the animation and
 * the tips and hides the layout.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.SoundClickListener;

public class MatchSearchView extends NetworkHelper {
    private TextView mSearchArea;
    private FrameAnimationView mSearchAnim;
    private TextView mSearchWaitingTime;
    private TextView mSearchCancelBtn;
    private MarqueeTextSwitcher mSearchMarqueeText;
    /**
     * Wait estimate in seconds. It is overwritten by each 1028 message and grows by 10 each time a
     * countdown expires, and startCountDown resumes from it.
     */
    private int mLastPossibleRemainMatchTime;    //最后一次预匹配剩余时间

    public MatchSearchView(RoomIndexActivity activity) {
        super(activity);
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        mSearchArea = $(R.id.search_area);
        mSearchAnim = $(R.id.search_anim);
        mSearchWaitingTime = $(R.id.search_waiting_time);
        mSearchCancelBtn = $(R.id.search_cancel_btn);
        mSearchMarqueeText = $(R.id.search_marqueeText);
        mNetworkStatusView = $(R.id.network_tip);
        // Must run after the lookups above, because initData writes into these views and attaches
        // the cancel listener.
        initData();
        showMatchLayout();
    }

    private void initData() {
        String area = mActivity.getArea();
        HomeGameItem item = GameConfigCache.getInstance().findItemByArea(area); //动态返回的相关场次说明信息
        // A non-empty name from the cached game item wins; otherwise the name comes from
        // GameRoleAreaUtils for the same area key.
        String areaName = (item != null && !TextUtils.isEmpty(item.name)) ? item.name : GameRoleAreaUtils.getAreaName(area);
        mSearchArea.setText(areaName);

        String[] tips = mActivity.getApplicationContext().getResources().getStringArray(R.array.waiting_tips);
        List<String> list = Arrays.asList(tips);
        // The list from Arrays.asList is fixed-size but allows element swaps, so shuffling it in
        // place works and gives a new tip order each time the view is bound.
        Collections.shuffle(list);
        mSearchMarqueeText.setData(list);
        mSearchMarqueeText.startNow();

        mSearchCancelBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mActivity != null) {
                    // In the "ranking" state, cancel tells the socket server and closes the whole
                    // activity; in any other state the activity's own cancelMatch(true) handles
                    // it.
                    if (TextUtils.equals(mActivity.getState(), "ranking")) {
                        LogicalSocketClient.getInstance().cancelMatch();
                        mActivity.finish();
                    } else {
                        mActivity.cancelMatch(true);
                    }
                }
            }
        });

    }

    @Override
    public void handleMessage(BaseMessage message) {
        Logger.d("websocket", "match websocket handle message " + message.type);
        switch (message.type) {
            case 1028:
                //预计匹配等待时间
                mLastPossibleRemainMatchTime = ((CountDownMessage) message).count;
                mSearchWaitingTime.setText(mActivity.getString(R.string.match_waiting_time, mLastPossibleRemainMatchTime));
                startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);
                break;
        }
    }

    public void startCountDown() {
        // If no 1028 message has arrived yet, this starts from 0: the timer lasts 500 ms, then
        // onFinish raises the estimate to 10 and starts again.
        startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);
    }

    private void startPossibleRemainMatchTime(long totalTime) {
        doCancelCountDownTimer();
        // The extra 500 ms makes the first tick show the full value. For example, 30 gives 30500
        // ms, the first tick reads 30500 / 1000 = 30, and later half-second ticks step down to 0.
        mCountDownTimer = new CountDownTimer(totalTime * 1000 + 500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                long remainTime = millisUntilFinished / 1000;
                mSearchWaitingTime.setText(ThemeResources.getRealResStr(R.string.match_waiting_time, (int)(remainTime)));
            }

            @Override
            public void onFinish() {
                // Instead of stopping at zero, the estimate is extended. For example, 30 becomes
                // 40, and a fresh 40-second countdown starts, replacing this timer through
                // doCancelCountDownTimer.
                mLastPossibleRemainMatchTime += 10;
                startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);
            }

        };
        mCountDownTimer.start();
    }

    private void showMatchLayout() {
        startWolfAnim();
        mRootView.setVisibility(View.VISIBLE);
    }

    public void cancelMatch() {
        doCancelCountDownTimer();
        mSearchAnim.stop();
        mSearchMarqueeText.stop();

        mRootView.setVisibility(View.GONE);
    }

    public void startWolfAnim() {
        //设置帧动画
        if (!mSearchAnim.isPlaying()) {
            mSearchAnim.loopDelay(200);
            mSearchAnim.setFramesInAssets("wolf_anim");
            mSearchAnim.play();
        }
    }

    public void stopWolfAnim() {
        if (mSearchAnim != null) {
            mSearchAnim.stop();
        }
    }
}
