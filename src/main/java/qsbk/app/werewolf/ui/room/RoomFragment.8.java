package qsbk.app.werewolf.ui.room;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.youme.voiceengine.YouMeCallBackInterface;
import com.youme.voiceengine.api;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.dialog2.BasePlayerInfoDialog;
import qsbk.app.werewolf.dialog2.DayKilledDialog;
import qsbk.app.werewolf.dialog2.DeadPlayerDialog;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.GameOverMessage;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.ui.room.animhelper.GameOverAnimView;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.LoadingBar;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.WaveformView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.ye.videotools.render.FaceUnityRenderer;
import qsbk.app.ye.videotools.camera.CameraRenderer;

public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {
    protected String mArea;
    private GameOverAnimView mGameOverAnimView;
    private LoadingBar mLoadingBar;
    private boolean isGameOver;
    private int mRoomId;
    private VideoCallHelper mPullAndPushHelper;

    private void setVoiceChatListener() {
        // The callback is registered before the mic-level, volume and region settings below.
        api.SetCallback(new YouMeCallBackInterface() {

            @Override
            public void onInitEvent(int i, int i1) {
                if (i == 0) {
                    Logger.d("YoumeAndroid", "初始化成功");
                } else {
                    Logger.e("YoumeAndroid", "初始化失败, error code:" + i1);
                }
            }

            @Override
            public void onCallEvent(int i, int i1) {
                // Event 3 means joined and 6 means join failed. Any event type not handled here
                // also clears mVoiceInRoom, so the next push-to-talk press tries to rejoin.
                if (i == 3) {
                    Logger.d("YoumeAndroid", "进入房间成功");
                    mVoiceInRoom = true;
                } else if (i == 6) {
                    Logger.e("YoumeAndroid", "进入房间失败, error code:" + i1);
                    mVoiceInRoom = false;
                    ToastUtils.show("语音引擎初始化失败！");
                } else if (i == 5) {
                    Logger.d("YoumeAndroid", "离开房间成功, error code:" + i1);
                    mVoiceInRoom = false;
                } else if (i == 8) {
                    Logger.d("YoumeAndroid", "背景音乐播放结束, error code:" + i1);
                } else {
                    Logger.e("YoumeAndroid", "其他事件类型" + i + ", error code:" + i1);
                    mVoiceInRoom = false;
                }
            }

            @Override
            public void OnCommonEventStatus(int status, String s, int mickStatus) {
                switch (status) {
                    case 0:
                        Logger.d("YoumeAndroid", s + ":麦克风 " + (mickStatus == 0 ? "开" : "关"));
                        showPlayerVoiceSpeaking(s, mickStatus == 0);
                        break;
                    case 1:
                        Logger.d("YoumeAndroid", s + ":扬声器 " + (mickStatus == 0 ? "开" : "关"));
                        break;
                    case 2:
                        Logger.d("YoumeAndroid", "我被" + s + (mickStatus == 0 ? "开" : "关") + "麦克风");
                        break;
                    case 3:
                        Logger.d("YoumeAndroid", "我被" + s + (mickStatus == 0 ? "开" : "关") + "扬声器");
                        break;
                    case 4:
                        Logger.d("YoumeAndroid", "我被" + s + (mickStatus == 0 ? "取消" : "") + "屏蔽 ");
                        break;
                    case 5:
                        Logger.d("YoumeAndroid", s + ":麦克风 others " + (mickStatus == 0 ? "开" : "关"));
                        break;
                    case 6:
                        Logger.d("YoumeAndroid", s + ":麦克风 音量" + mickStatus);
                        // The view update goes through postDelayed rather than running directly
                        // inside the voice-engine callback.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mVoiceEffect!=null) {
                                    // Scales the reported level to the waveform amplitude, e.g.
                                    // level 60 gives 60 * 1.5 / 100 = 0.9, and level 100 gives
                                    // 1.5.
                                    mVoiceEffect.updateAmplitude(mickStatus*1.5f / 100);
                                }
                            }
                        });
                        break;
                }
            }

            @Override
            public void OnMemberChangeMsg(String[] members) {
                Logger.d("YoumeAndroid", "会议成员有：");
                for (int i = 0; i < members.length; i++) {
                    Logger.d("YoumeAndroid", members[i]);
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerSeatMap != null) {
                            // binarySearch below only works on a sorted array, so the member list
                            // is sorted in place first.
                            Arrays.sort(members);
                            for (String userId : mPlayerSeatMap.keySet()) {
                                Integer seat = mPlayerSeatMap.get(userId);
                                // This only ever clears the speaking flag, and only for seated
                                // players (seat above 0) currently shown as speaking who are no
                                // longer in the member list; it never sets a flag to true.
                                if (seat > 0 && mPlayersMap.containsKey(seat) && mPlayersMap.get(seat).voiceSpeaking) {
                                    mPlayersMap.get(seat).voiceSpeaking = Arrays.binarySearch(members, userId) >= 0;
                                }
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void OnRequestRestApi(String s) {
            }

        });
        api.setMicLevelCallback(100);
        api.setVolume(100);
        api.setServerRegion(0);
    }

    private boolean isWatchUser() {
        // A null mPlayerMe means a spectator. Branches guarded by !isWatchUser() rely on mPlayerMe
        // being non-null.
        return mPlayerMe == null;
    }

    private void joinVoiceChat() {
        if (btnDone!=null) {
            // Spectators get no push-to-talk button but still join the conference below with the
            // mic muted.
            if (!isWatchUser()) {
                btnDone.showAndBindEventType("voice", R.drawable.btn_room_voice);
                btnDone.addOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction()==MotionEvent.ACTION_DOWN) {
                            // If the voice room was never joined, the press retries the join
                            // instead of unmuting.
                            if (mVoiceInRoom) {
                                api.setMicrophoneMute(false);
                                showPlayerVoiceSpeaking(""+mPlayerMe.getUserId(),true);
                                onVoiceStart();
                            } else {
                                ToastUtils.show("语音引擎初始化失败，请稍候重试...");
                                joinVoiceChat();
                            }
                        } else if (event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) {
                            btnDone.setEnabled(false);
                            // Muting is held back 500 ms after release. The button stays disabled
                            // for that window so a quick re-press can't unmute and then be muted
                            // again by the pending runnable.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    api.setMicrophoneMute(true);
                                    btnDone.setEnabled(true);
                                }
                            },500);
                            showPlayerVoiceSpeaking(""+mPlayerMe.getUserId(),false);
                            onVoiceDone();
                        }
                        // Every event is consumed so that UP and CANCEL reach this listener and
                        // the mic always gets re-muted.
                        return true;
                    }
                });
            }
            Activity activity = getActivity();
            // The mic is muted before joining so nobody is heard until the button is pressed. The
            // join is skipped when the activity is finishing.
            if (activity!=null && !activity.isFinishing()) {
                api.setMicrophoneMute(true);
                api.joinConference2("" + AccountManager.getInstance().getUserId(),
                        ""+WerewolfSocketClient.getInstance().getRoomId(), true, true, true, true);
            }
        }
    }

    /**
     * isOpen is passed straight in as the mute flag, so true joins with the microphone muted.
     */
    private void joinVoiceChat(boolean isOpen) {
        api.setMicrophoneMute(isOpen);
        api.joinConference2("" + AccountManager.getInstance().getUserId(),
                ""+WerewolfSocketClient.getInstance().getRoomId(), true, true, true, true);
    }

    private void leaveVoiceChat() {
        api.setMicrophoneMute(true);
        api.leaveConference(""+WerewolfSocketClient.getInstance().getRoomId());
    }

    private MultiEventAnimateButton btnSheriff;

    private void showAgain() {
        // Only seated players get the replay button. The target screen depends on the area, and
        // for other areas on whether the game came from a group match.
        if (!isWatchUser()) {
            btnSheriff.addEvent("again",
                    GameRoleAreaUtils.isPrivateArea(mArea) ? "返回私房" : "再来一局",
                    new SoundClickListener() {
                        @Override
                        public void onClicked(View v) {
                            RoomActivity at = (RoomActivity) getActivity();
                            if (at == null || at.isFinishing()) {
                                return;
                            }
                            if (GameRoleAreaUtils.isRankingArea(mArea)) {
                                RoomIndexActivity.launch(getContext(), mArea, "ranking");
                            } else if (GameRoleAreaUtils.isPrivateArea(mArea)) {
                                RoomIndexActivity.launch(getContext(), mArea, "private", 0, mRoomId);
                            } else {
                                if (at.isFromGroupMatch()) {
                                    RoomIndexActivity.launch(getContext(), mArea, "group");
                                } else {
                                    RoomIndexActivity.launch(getContext(), mArea, "single");
                                }
                            }
                            normalQuit();
                        }
                    });
            btnSheriff.setBackgroundResource(R.drawable.bg_btn_blue);
            btnSheriff.showAndBindEventType("again");
        }
    }

    protected void showGameOverStatus(GameOverMessage gameOverMessage, MusicPlayer.OnPlayCompleteListener listener, boolean canPlay) {
        // The flag is set first, then the normal status is hidden before the game-over animation
        // is shown.
        isGameOver = true;
        hideStatus();
        mGameOverAnimView.setVisibility(View.VISIBLE);
        int musicResId = 0;
        if (!isWatchUser()) {
            boolean meWin = false;
            boolean meFail = false;
            boolean meNormalOrQuit = false;
            // For myWin -2, each result row holds the seat number at index 0 and the outcome at
            // index 4 (-1, 0 or 1). Integer.valueOf throws if either is not numeric.
            if (gameOverMessage.myWin == -2) {//myWin为-2时从result中查找自己的胜负
                if (gameOverMessage.result != null) {
                    for (int j = 0; j < gameOverMessage.result.size(); j++) {
                        List<String> result = gameOverMessage.result.get(j);
                        if (result != null && result.size() >= 1) {
                            int number = Integer.valueOf(result.get(0));
                            if (mPlayerMe != null && mPlayerMe.number == number) {//自己
                                if (result.size() >= 5) {
                                    meNormalOrQuit = Integer.valueOf(result.get(4)) == -1;
                                    meFail = Integer.valueOf(result.get(4)) == 0;
                                    meWin = Integer.valueOf(result.get(4)) == 1;
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                meNormalOrQuit = gameOverMessage.myWin == -1;
                meFail = gameOverMessage.myWin == 0;
                meWin = gameOverMessage.myWin == 1;
            }
            // If no row matched this player, the outcome is worked out from the winning side and
            // this player's role instead.
            if (meWin || meFail || meNormalOrQuit) {
                if (meWin) {
                    mGameOverAnimView.showWin(canPlay);
                    musicResId = R.raw.bg_win;
                } else if (meFail) {
                    mGameOverAnimView.showFail();
                    musicResId = R.raw.bg_lost;
                } else {
                    mGameOverAnimView.showDrawn();
                    musicResId = R.raw.bg_draw;
                }
            } else {
                if (gameOverMessage.isGoodGroupWin()) {
                    if (isMeWolf()) {
                        mGameOverAnimView.showFail();
                        musicResId = R.raw.bg_lost;
                    } else {
                        mGameOverAnimView.showWin(canPlay);
                        musicResId = R.raw.bg_win;
                    }
                } else if (gameOverMessage.isWolfGroupWin()) {
                    if (isMeWolf()) {
                        mGameOverAnimView.showWin(canPlay);
                        musicResId = R.raw.bg_win;
                    } else {
                        mGameOverAnimView.showFail();
                        musicResId = R.raw.bg_lost;
                    }
                } else if (gameOverMessage.isLoversWin()) {
                    // Cupid counts as a winner through either the assigned role or roleChoosed,
                    // even when not a lover.
                    if (mPlayerMe.isLover() || GameRoleAreaUtils.isCupid(mPlayerMe.role) || GameRoleAreaUtils.isCupid(mPlayerMe.roleChoosed)) {
                        mGameOverAnimView.showWin(canPlay);
                        musicResId = R.raw.bg_win;
                    } else {
                        mGameOverAnimView.showFail();
                        musicResId = R.raw.bg_lost;
                    }
                } else if (gameOverMessage.isDraw()) {
                    mGameOverAnimView.showDrawn();
                    musicResId = R.raw.bg_draw;
                }
            }
        } else {
            // Spectators see a draw for win 2 and the winning side otherwise, always with the win
            // music.
            if (gameOverMessage.win == 2) {
                mGameOverAnimView.showDrawn();
                musicResId=R.raw.bg_draw;
            } else {
                mGameOverAnimView.showWatcherWin(canPlay, gameOverMessage.win);
                musicResId = R.raw.bg_win;
            }
        }
        // The listener is called exactly once, after the music or right away. This includes the
        // case where no branch chose a track and musicResId is still 0.
        if (musicResId > 0 && listener != null) {
            playBgMusic(musicResId, listener);
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    protected View llExp;
    protected TextView tvExp;
    protected ImageView ivExp;
    protected View bgExp;

    protected void showIncreaseExpAnim(final int i, final boolean canWin) {
        // INVISIBLE rather than GONE keeps llExp in layout, so getWidth() below returns its real
        // width when the bar animates.
        llExp.setVisibility(View.INVISIBLE);
        // Timeline: the background bar widens from 0 to the row's width over 160 ms starting at
        // 120 ms, and the number counts up over 400 ms starting at 200 ms.
        bgExp.postDelayed(new Runnable() {
            @Override
            public void run() {
                llExp.setVisibility(View.VISIBLE);
                tvExp.setTypeface(FontCache.getMFTongXinFont());
                ValueAnimator anim = ValueAnimator.ofInt(0, llExp.getWidth());
                final ViewGroup.LayoutParams layoutParams = bgExp.getLayoutParams();
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int curValue = (int) animation.getAnimatedValue();
                        layoutParams.width = curValue;
                        bgExp.setLayoutParams(layoutParams);
                        bgExp.requestLayout();
                    }
                });
                anim.setDuration(160);
                anim.start();
            }
        }, 120);
        tvExp.postDelayed(new Runnable() {
            @Override
            public void run() {
                llExp.setVisibility(View.VISIBLE);
                // A negative value without a win is a reason code: -1 means the daily cap was
                // reached, -3 means an idle penalty, and any other negative value shows no text.
                if (!canWin && i < 0) {
                    ivExp.setVisibility(View.GONE);
                    tvExp.setText(i == -1 ? "今日经验已达上限" : i == -3 ? "挂机惩罚不加经验" : "");
                } else {
                    ivExp.setVisibility(View.VISIBLE);
                    if (canWin) {
                        ivExp.setImageResource(R.drawable.ic_cup);
                    } else {
                        ivExp.setImageResource(R.drawable.room_exp);
                    }
                    // With canWin and a negative i this counts down, e.g. -5 shows +0, -1 ... -5.
                    ValueAnimator anim = ValueAnimator.ofInt(0, i);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final int curValue = (int) animation.getAnimatedValue();
                            if (curValue >= 0) {
                                tvExp.setText(String.format("+%s", curValue));
                            } else {
                                tvExp.setText(String.valueOf(curValue));
                            }
                        }
                    });
                    anim.setDuration(400);
                    anim.start();
                }
            }
        }, 200);
    }

    @Override
    protected void showNetworkNotWell() {
        // Re-checks after 2 s so short disconnects never show the warning. The loading bar is
        // hidden first so the two indicators don't stack.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!WerewolfSocketClient.getInstance().isConnected() && !isGameOver()) {
                    if (mLoadingBar.getVisibility()==View.VISIBLE) {
                        mLoadingBar.hide();
                    }
                    RoomFragment.super.showNetworkNotWell();
                } else {
                    hideNetworkNotWell();
                }
            }
        }, 2000);
    }

    private void updateDeadPlayers(DayMessage dayMessage) {
        // A null or empty killed list means a peaceful night. The silent status shows for 3 s
        // instead of a death dialog.
        if (dayMessage == null || dayMessage.killed == null || dayMessage.killed.size() <= 0) {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_peace_eve);
            showStatus(R.drawable.ic_status_night_silent);
            hideStatus(3000);
        } else {
            // Each player is marked without a refresh, and the adapters are refreshed once after
            // the loop.
            for (int i = 0; i < dayMessage.killed.size(); i++) {
                updateDeadPlayer(dayMessage.killed.get(i), false);
            }
            notifyDataSetChanged();
            //播放死亡音乐
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_death_dialog);
            onInfoConfirm(dayMessage, DayKilledDialog.class);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeInfoConfirmDialog();
                    // The status stays up while any hunter, by role or extraRole, lies dead. This
                    // check covers every dead player, not only this night's.
                    if (!isGameOver() && !isHunterDead()) {
                        hideStatus();
                    }
                }

                private boolean isHunterDead() {
                    for (Integer key : mPlayersMap.keySet()) {
                        Player p = mPlayersMap.get(key);
                        if (p != null && p.isDead() &&
                                (GameRoleAreaUtils.isHunter(p.role) || (!TextUtils.isEmpty(p.extraRole)&&GameRoleAreaUtils.isHunter(p.extraRole)))) {
                            return true;
                        }
                    }
                    return false;
                }
            }, 3000);
        }
    }

    private void notifyDataSetChanged() {
        if (mPlayersLeftAdapter != null) {
            mPlayersLeftAdapter.notifyDataSetChanged();
        }
        if (mPlayersRightAdapter != null) {
            mPlayersRightAdapter.notifyDataSetChanged();
        }
    }

    private void updateDeadPlayer(CountDownMessage message) {
        updateDeadPlayer(message.number, true);
        // Type 69 shows the plain player-info dialog and plays no death music.
        if (message.type == 69) {
            onInfoConfirm(message, BasePlayerInfoDialog.class);
        } else {
            //播放死亡音乐
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_death_dialog);
            onInfoConfirm(message, DeadPlayerDialog.class);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                closeInfoConfirmDialog();
            }
        }, 3000);
    }

    /**
     * Marks a seat dead and drops any sheriff candidacy. An unknown seat changes nothing, but the
     * adapters are still refreshed when notify is set.
     */
    private void updateDeadPlayer(int number, boolean notify) {
        if (mPlayersMap.containsKey(number)) {
            Player p = mPlayersMap.get(number);
            if (p != null) {
                p.clearRunForSheriff();
                p.dead = true;
            }
            if (isMe(number)) {
                // mPlayerMe is updated on its own as well, and this player is taken out of the
                // in-game state.
                mPlayerMe.dead = true;
                AccountManager.getInstance().setInGame(false);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void doUpdateVoteOntime(VoteMessage message) {
        // Keyed by voter, so a later vote from the same player replaces the earlier one.
        mVoteMap.put(message.from, message.number);
        notifyDataSetChanged();
    }

    private NightMessage mNightMessage;

    private void doNight(NightMessage msg) {
        mNightMessage = msg;
        // Records when the night message was shown, then leaves the video call room for the night.
        mNightMessage.showTime = System.currentTimeMillis();
        doNight(msg.day, msg.count);
        if (mPullAndPushHelper!=null) {
            mPullAndPushHelper.leaveRoom();
        }
    }

    private Map<String,Integer> mPlayerSeatMap;
    private Map<Integer,Player> mPlayersMap;
    private Map<Integer,Integer> mVoteMap;
    private PlayerSeatAdapter mPlayersLeftAdapter;
    private PlayerSeatAdapter mPlayersRightAdapter;
    private WaveformView mVoiceEffect;
    private boolean mVoiceInRoom;

    protected MultiEventAnimateButton btnDone;
}
