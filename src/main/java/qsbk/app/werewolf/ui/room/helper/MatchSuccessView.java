/*
 * Drives the screen shown once a match is found. Message 1025 records the room id and seat count
 * on the activity, fills a 4-column grid of seats, vibrates, starts pulsing the start button and
 * begins the start-game countdown. A tap on the button sends a prepare message, or reconnects the
 * socket if it is down. Message 1027 marks a user as ready, updates the grid and a "ready/total"
 * progress line, and disables the button once the local player is ready. Message 1009 only stores
 * a tip, which is shown at the next match success. The seat list and the ready map are shared by
 * reference with the adapter and changed in place.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.MatchPlayerAdapter;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.MatchPrepareMessage;
import qsbk.app.werewolf.model.MatchProgressMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import qsbk.app.werewolf.model.PrivateRoomPrepareMessage;
import qsbk.app.werewolf.model.PrivateRoomUser;
import qsbk.app.werewolf.model.Template;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.NotificationHelper;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.SpacingItemDecoration;

public class MatchSuccessView extends NetworkHelper {
    private TextView mTipsView;
    private RecyclerView mRecyclerView;
    private RecyclerView.ItemDecoration mItemDecoration;
    private TextView mProgressView;
    private TextView mCountDownView;
    private TextView mStartBtn;
    private MatchPlayerAdapter mAdapter;
    private Vibrator mVibrator;
    /**
     * One slot per seat, in server user order; slots with no user stay null.
     */
    private ArrayList<Player> mPlayers = new ArrayList<>();
    /**
     * Keyed by user id from prepare messages; its size is the ready count shown in the progress
     * line.
     */
    private Map<Long, Boolean> mReadyMap = new HashMap<>();
    private AnimatorSet mAnimatorSet;
    /**
     * Set by message 1009 and shown only when doGameReady next runs; if it is empty, the tips view
     * is made invisible but keeps its space.
     */
    private String mMatchTipString;
    /**
     * Start-game countdown length in seconds for the current match. The timer compares against it
     * to tell when 10 seconds have passed.
     */
    private int mStartGameCountDown;

    public MatchSuccessView(RoomIndexActivity activity) {
        super(activity);
    }

    @Override
    public void bindView(final View rootView) {
        super.bindView(rootView);
        mRootView.setVisibility(View.VISIBLE);
        mTipsView = $(R.id.match_success_tips);
        mRecyclerView = $(R.id.match_success_players);
        mProgressView = $(R.id.match_success_progress);
        mCountDownView = $(R.id.match_success_count_down);
        mStartBtn = $(R.id.match_success_btn);
        mNetworkStatusView = $(R.id.match_success_network_tip);
        mProgressView.setVisibility(View.GONE);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // mItemDecoration is set on the first bind, so binding again does not stack more spacing
        // decorations on the grid.
        if (mItemDecoration == null) {
            mItemDecoration = new SpacingItemDecoration(false);
            mRecyclerView.addItemDecoration(new SpacingItemDecoration(false));
        }
        // The button is reset on every bind, because a previous ready confirmation disables it and
        // clears its background.
        mStartBtn.setText("准备开始");
        mStartBtn.setEnabled(true);
        mStartBtn.setBackgroundResource(R.drawable.bg_btn_yellow);
        mStartBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                doMatchPrepare();
            }
        });

        initData();
    }

    private void doMatchPrepare() {
        if (LogicalSocketClient.getInstance().isConnected()) {
            //设置准备状态
            LogicalSocketClient.getInstance().sendMessage(MatchPrepareMessage.create(mActivity.getRoomId()));
        } else {
            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                //如果已经断开连接就尝试重连
                LogicalSocketClient.getInstance().disconnect();
                LogicalSocketClient.getInstance().connect();
                ToastUtils.show("正在拼命连接游戏，请稍候重试");
            } else {
                ToastUtils.show(R.string.net_state_error);
            }
        }
    }

    private void initData() {
        // The adapter gets the same list and map instances used here, plus the seat count that
        // fixes how many slots it expects.
        mAdapter = new MatchPlayerAdapter(mActivity, mPlayers, mReadyMap, mActivity.getPlayerCount());
        mRecyclerView.setAdapter(mAdapter);
        mVibrator = (Vibrator) mActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void handleMessage(BaseMessage message) {
        Logger.d("websocket", "match websocket handle message " + message.type);
        // Each message type is cast to a fixed model class: 1025 to PrivateRoomInfoMessage, 1027
        // to PrivateRoomPrepareMessage and 1009 to MatchProgressMessage.
        switch (message.type) {
            case 1025://匹配成功
                doGroupMatchSuccess(message);
                break;
            case 1027:
                doUpdateMatchPrepareOntime(message);
                break;
            case 1009:
                mMatchTipString = ((MatchProgressMessage) message).message;
                break;
        }
    }

    private void doGroupMatchSuccess(BaseMessage message) {
        PrivateRoomInfoMessage privateRoomInfoMessage = (PrivateRoomInfoMessage) message;
        // The seat count must be stored before the slot loop below, which reads it back through
        // getPlayerCount.
        mActivity.setRoomId(privateRoomInfoMessage.groupId);
        mActivity.setPlayerCount(privateRoomInfoMessage.size);

        if (AppHelper.isBackground(getContext())) {
            //匹配成功发送通知
            sendNotification();
        }

        // doGameReady runs before the seat list is rebuilt, so the vibration, button pulse and
        // countdown start at once, using the count field as seconds.
        doGameReady(privateRoomInfoMessage.count);
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.matchsuccess);

        // The collections are cleared rather than replaced when they exist, so the adapter's
        // references to them stay current.
        if (mPlayers == null) {
            mPlayers = new ArrayList<>();
        } else {
            mPlayers.clear();
        }

        if (mReadyMap == null) {
            mReadyMap = new HashMap<>();
        } else {
            mReadyMap.clear();
        }

        // Slots are pre-filled with nulls. For example, a size of 12 gives 12 empty seats, and
        // users then fill indexes 0, 1, 2 and so on in order. The users must not outnumber the
        // slots, since set on an index past the end throws.
        for (int i = 0; i < mActivity.getPlayerCount(); i++) {
            mPlayers.add(null);
        }

        Template template = privateRoomInfoMessage.template;
        String formatAvatarUrl = (template != null ? template.avatar : null);

        for (int i = 0, size = privateRoomInfoMessage.users.size(); i < size; i++) {
            PrivateRoomUser user = privateRoomInfoMessage.users.get(i);
            // The avatar is rewritten using the template's avatar format; with no template, null
            // is passed as the format.
            user.avatar = ImageLoader.formatAvatar(formatAvatarUrl, user.avatar);
            Player player = user.convert();
            mPlayers.set(i, player);
            // The local player is saved on the activity; doUpdateMatchPrepareOntime and isReady
            // later compare against it.
            if (player.isYou) {
                mActivity.setPlayerMe(player);
            }
        }
        mAdapter.setData(mPlayers, mReadyMap, mActivity.getPlayerCount());

    }

    private void doUpdateMatchPrepareOntime(BaseMessage message) {
        PrivateRoomPrepareMessage prepareMessage = (PrivateRoomPrepareMessage) message;
        // Writing true under the uid means a repeated prepare message for the same user does not
        // raise the ready count.
        mReadyMap.put(prepareMessage.uid, true);
        mAdapter.notifyDataSetChanged();
        // Only the local player's own prepare message locks the button and changes its text.
        if (mActivity.getPlayerMe() != null && mActivity.getPlayerMe().getUserId() == prepareMessage.uid) {
            mStartBtn.setText("游戏即将开始");
            mStartBtn.setEnabled(false);
            mStartBtn.setBackgroundResource(R.drawable.bg_null);
        }
        // For example, 3 entries in the ready map and 12 seats give the text "3/12" inside the
        // progress string.
        setMatchProgress(mReadyMap.size(), mActivity.getPlayerCount());
    }

    private void setMatchProgress(int ready, int total) {
        Resources resources = JsonUtils.getInstance().getAppContext().getResources();
        String number = String.valueOf(ready + "/" + total);
        String progress = String.format(resources.getString(R.string.start_game_progress), number);
        //匹配进度数字大号
        int start = progress.indexOf(number);
        int end = start + number.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(progress);
        // 24 is in density-independent units, scaled to pixels. For example, a density of 3 gives
        // a 72-pixel text size.
        AbsoluteSizeSpan countDownNumberSizeSpan = new AbsoluteSizeSpan((int) (24 * resources.getDisplayMetrics().density));
        builder.setSpan(countDownNumberSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        mProgressView.setText(builder);

        if (mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 房间满人，进入准备阶段
     */
    private void doGameReady(int countdownTime) {
        // Order: vibrate, start the button pulse, show or hide the stored tip, then start the
        // countdown from the given seconds.
        vibrate();
        setAnimatorSet();

        if (!TextUtils.isEmpty(mMatchTipString)) {
            mTipsView.setText(mMatchTipString);
            mTipsView.setVisibility(View.VISIBLE);
        } else {
            mTipsView.setVisibility(View.INVISIBLE);
        }

        // Stored so the running timer's reminder check can measure how much time has passed.
        mStartGameCountDown = countdownTime;

        startCountDown(mStartGameCountDown);
    }

    public boolean isReady() {
        Player playerMe = mActivity.getPlayerMe();
        // Counts as ready if the map has true under either the player's seat number or their user
        // id; prepare messages themselves write user ids.
        return playerMe != null && ((mReadyMap.containsKey((long) playerMe.number) && mReadyMap.get((long) playerMe.number)) || (mReadyMap.containsKey(playerMe.getUserId()) && mReadyMap.get(playerMe.getUserId())));
    }

    private void startCountDown(final long totalTime) {
        doCancelCountDownTimer();

        // Same extra 500 ms as elsewhere. For example, 15 seconds gives 15500 ms, and the first
        // tick shows 15.
        mCountDownTimer = new CountDownTimer(totalTime * 1000 + 500, 500) {
            private boolean mReminded;

            @Override
            public void onTick(long millisUntilFinished) {
                long remainTime = millisUntilFinished / 1000;
                // Fires when remaining seconds equal the start value minus 10. For example, with a
                // start of 15 it fires at 5, and only if the local player has not prepared.
                // mReminded stops the two half-second ticks that share a second from vibrating
                // twice.
                if (!mReminded && mStartGameCountDown == remainTime + 10 && mActivity.getPlayerMe() != null && !mActivity.getPlayerMe().isPrepared()) {
                    mReminded = true;
                    vibrate();
                }
                setCountDownNumber(remainTime);
            }

            @Override
            public void onFinish() {
            }
        };

        mCountDownTimer.start();
    }

    private void setCountDownNumber(long remainTime) {
        Resources resources = JsonUtils.getInstance().getAppContext().getResources();
        // Negative remaining time is shown as 0.
        String number = String.valueOf(remainTime > 0 ? remainTime : 0);
        String countDown = String.format(resources.getString(R.string.start_game_count_down), number);
        //倒计时数字加大
        int start = countDown.indexOf(number);
        int end = start + number.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(countDown);
        // The number is colored and enlarged over the same range, found with the same
        // first-occurrence search as the progress line.
        ForegroundColorSpan countDownNumberColorSpan = new ForegroundColorSpan(resources.getColor(R.color.count_down_number_color));
        builder.setSpan(countDownNumberColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan countDownNumberSizeSpan = new AbsoluteSizeSpan((int) (24 * resources.getDisplayMetrics().density));
        builder.setSpan(countDownNumberSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        mCountDownView.setText(builder);
    }

    protected void vibrate() {
        if (mVibrator != null) {
            // A repeat index of -1 plays the vibration pattern once, without looping.
            mVibrator.vibrate(GameRoleAreaUtils.VIBRATE_PATTERN, -1);
        }
    }

    /**
     * 按钮缩放动画
     */
    private void setAnimatorSet() {
        // Each axis goes 1 to 1.1 and back to 1 over 1000 ms, then repeats in reverse forever
        // until the set is cancelled.
        ObjectAnimator scaleBtnX = ObjectAnimator.ofFloat(mStartBtn, "scaleX", 1f, 1.1f, 1f);
        ObjectAnimator scaleBtnY = ObjectAnimator.ofFloat(mStartBtn, "scaleY", 1f, 1.1f, 1f);
        scaleBtnX.setDuration(1000);
        scaleBtnX.setRepeatMode(ValueAnimator.REVERSE);
        scaleBtnX.setRepeatCount(ValueAnimator.INFINITE);
        scaleBtnY.setDuration(1000);
        scaleBtnY.setRepeatMode(ValueAnimator.REVERSE);
        scaleBtnY.setRepeatCount(ValueAnimator.INFINITE);

        // Cancels the pulse from an earlier match, so a new match does not run two animations on
        // the button at once.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(scaleBtnX).with(scaleBtnY);
        mAnimatorSet.start();
    }

    private void sendNotification() {
        Intent msgIntent = new Intent(getContext(), RoomIndexActivity.class);
        msgIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The intent brings the existing room activity to the front. The fixed id 12001 makes a
        // new match notification replace the previous one instead of adding another.
        NotificationHelper.notification(JsonUtils.getInstance().getAppContext(), msgIntent, "匹配成功", "匹配成功啦，点击立即准备", 12001);
    }

    /**
     * Cancels the start-game or other running countdown and clears the shared field; nothing
     * happens if no timer exists.
     */
    public void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

}
